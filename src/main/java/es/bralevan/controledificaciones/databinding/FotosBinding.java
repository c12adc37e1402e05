/*
 * Binds the fotos layout to its GSFrameLayout root and five required children: a delete button, a
 * text view in the btnForgot field, a ViewPager, a RelativeLayout and a CirclePageIndicator.
 * inflate builds the tree, and bind looks up and types each child, returning a binding only when
 * all five exist.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class FotosBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  /**
   * Declared as TextView despite the btn prefix, and bind casts the found view to TextView.
   */
  @NonNull
  public final TextView btnForgot;

  @NonNull
  public final ViewPager galFotos;

  @NonNull
  public final RelativeLayout lyNoHayFotos;

  /**
   * The titles field holds a CirclePageIndicator from an external library, not a text label.
   */
  @NonNull
  public final CirclePageIndicator titles;

  private FotosBinding(@NonNull GSFrameLayout rootView, @NonNull ImageButton btnDelete,
      @NonNull TextView btnForgot, @NonNull ViewPager galFotos,
      @NonNull RelativeLayout lyNoHayFotos, @NonNull CirclePageIndicator titles) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnForgot = btnForgot;
    this.galFotos = galFotos;
    this.lyNoHayFotos = lyNoHayFotos;
    this.titles = titles;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FotosBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FotosBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // False keeps the return value as this layout's root; attaching to parent happens next, and
    // only when requested.
    View root = inflater.inflate(R.layout.fotos, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FotosBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id and then looks it up; the first null breaks out. If galFotos is missing,
    // btnDelete and btnForgot pass, and id stays R.id.galFotos for the message.
    missingId: {
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnForgot;
      TextView btnForgot = ViewBindings.findChildViewById(rootView, id);
      if (btnForgot == null) {
        break missingId;
      }

      id = R.id.galFotos;
      ViewPager galFotos = ViewBindings.findChildViewById(rootView, id);
      if (galFotos == null) {
        break missingId;
      }

      id = R.id.lyNoHayFotos;
      RelativeLayout lyNoHayFotos = ViewBindings.findChildViewById(rootView, id);
      if (lyNoHayFotos == null) {
        break missingId;
      }

      id = R.id.titles;
      CirclePageIndicator titles = ViewBindings.findChildViewById(rootView, id);
      if (titles == null) {
        break missingId;
      }

      return new FotosBinding((GSFrameLayout) rootView, btnDelete, btnForgot, galFotos,
          lyNoHayFotos, titles);
    }
    // getResourceName maps the int ID to its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
