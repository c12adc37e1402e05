/*
 * Binds the activity_notifications layout, whose root must be a LinearLayout holding two
 * ImageViews found by ID. inflate with only an inflater creates a detached view, and the
 * three-argument form may add it to a parent. Either way, bind does the lookups and the root cast.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;

public final class ActivityNotificationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView footerSpace;

  @NonNull
  public final ImageView headerSpacer;

  private ActivityNotificationsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView footerSpace, @NonNull ImageView headerSpacer) {
    this.rootView = rootView;
    this.footerSpace = footerSpace;
    this.headerSpacer = headerSpacer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false makes inflate return the layout root itself rather than
    // the parent, which bind needs for its cast.
    View root = inflater.inflate(R.layout.activity_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNotificationsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.footerSpace;
      ImageView footerSpace = ViewBindings.findChildViewById(rootView, id);
      if (footerSpace == null) {
        break missingId;
      }

      id = R.id.headerSpacer;
      ImageView headerSpacer = ViewBindings.findChildViewById(rootView, id);
      if (headerSpacer == null) {
        break missingId;
      }

      return new ActivityNotificationsBinding((LinearLayout) rootView, footerSpace, headerSpacer);
    }
    // If headerSpacer is missing, for example, id still holds R.id.headerSpacer, and
    // getResourceName turns it into a package:id/headerSpacer string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
