/*
 * Wraps the obra_location layout, giving typed access to its imgCross ImageView and its Google
 * Maps MapView under a RelativeLayout root. inflate builds the tree and passes the root to bind,
 * which requires both children and throws a NullPointerException naming the first one missing.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;

import es.bralevan.controledificaciones.R;

public final class ObraLocationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgCross;

  /**
   * Only a reference: this class forwards none of the MapView lifecycle calls, so whoever owns the
   * binding has to drive them.
   */
  @NonNull
  public final MapView mapView;

  private ObraLocationBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgCross,
      @NonNull MapView mapView) {
    this.rootView = rootView;
    this.imgCross = imgCross;
    this.mapView = mapView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ObraLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ObraLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout's root even when a parent is
    // given.
    View root = inflater.inflate(R.layout.obra_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ObraLocationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imgCross;
      ImageView imgCross = ViewBindings.findChildViewById(rootView, id);
      if (imgCross == null) {
        break missingId;
      }

      // Looked up second, so if both views are absent the message names imgCross.
      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails here with ClassCastException.
      return new ObraLocationBinding((RelativeLayout) rootView, imgCross, mapView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
