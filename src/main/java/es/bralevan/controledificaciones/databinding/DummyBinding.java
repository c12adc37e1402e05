/*
 * Binds the dummy layout, a RelativeLayout root with one TextView under the btnForgot ID. bind
 * throws a NullPointerException naming that ID if the view is absent; otherwise it wraps the cast
 * root and the text view.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;

public final class DummyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as TextView, not Button, so the lookup succeeds for any TextView subclass carrying this
   * ID.
   */
  @NonNull
  public final TextView btnForgot;

  private DummyBinding(@NonNull RelativeLayout rootView, @NonNull TextView btnForgot) {
    this.rootView = rootView;
    this.btnForgot = btnForgot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DummyBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached view, so the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DummyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dummy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DummyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnForgot;
      TextView btnForgot = ViewBindings.findChildViewById(rootView, id);
      if (btnForgot == null) {
        break missingId;
      }

      return new DummyBinding((RelativeLayout) rootView, btnForgot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
