/*
 * Holds typed references into one inflated full layout: a LinearLayout root, two spacer ImageViews
 * and a ConstraintLayout. Both inflate overloads build the tree and pass it to bind, which can
 * also be called on a tree inflated elsewhere. bind resolves the three children by id, then casts
 * the root, and only then calls the private constructor.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;

public final class FullBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView footerSpace;

  @NonNull
  public final ConstraintLayout fragmentContainer;

  @NonNull
  public final ImageView headerSpacer;

  @NonNull
  public final LinearLayout layoutBase;

  private FullBinding(@NonNull LinearLayout rootView, @NonNull ImageView footerSpace,
      @NonNull ConstraintLayout fragmentContainer, @NonNull ImageView headerSpacer,
      @NonNull LinearLayout layoutBase) {
    this.rootView = rootView;
    this.footerSpace = footerSpace;
    this.fragmentContainer = fragmentContainer;
    this.headerSpacer = headerSpacer;
    this.layoutBase = layoutBase;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a container and is not attached to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is told not to attach, so a parent only supplies layout params. The addView
    // below does the attaching instead, so attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.full, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.footerSpace;
      ImageView footerSpace = ViewBindings.findChildViewById(rootView, id);
      if (footerSpace == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      ConstraintLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.headerSpacer;
      ImageView headerSpacer = ViewBindings.findChildViewById(rootView, id);
      if (headerSpacer == null) {
        break missingId;
      }

      // layoutBase is the root itself, not a child, so it and rootView are one object. A root that
      // is not a LinearLayout throws ClassCastException, but only after all three lookups have
      // passed.
      LinearLayout layoutBase = (LinearLayout) rootView;

      return new FullBinding((LinearLayout) rootView, footerSpace, fragmentContainer, headerSpacer,
          layoutBase);
    }
    // Example: with only fragment_container absent, id still holds R.id.fragment_container, so the
    // message ends with "id/fragment_container".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
