/*
 * Binds the camera layout: a FrameLayout root with a login button, a bar, a preview surface and a
 * camera SurfaceView. bind checks the four child IDs in order and stops at the first one absent,
 * throwing with its resource name. Only when all four are found does it build the binding. The
 * root serves twice, as getRoot() and as the cameraGui field, so both refer to the same object.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cymelin.widgets.PreviewSurface;

import es.bralevan.controledificaciones.R;

public final class CameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnLogin;

  /**
   * Holds the same FrameLayout as rootView, not a separate child.
   */
  @NonNull
  public final FrameLayout cameraGui;

  @NonNull
  public final LinearLayout cameraGuiBar;

  @NonNull
  public final PreviewSurface previewFrame;

  @NonNull
  public final SurfaceView surfaceCamera;

  private CameraBinding(@NonNull FrameLayout rootView, @NonNull Button btnLogin,
      @NonNull FrameLayout cameraGui, @NonNull LinearLayout cameraGuiBar,
      @NonNull PreviewSurface previewFrame, @NonNull SurfaceView surfaceCamera) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cameraGui = cameraGui;
    this.cameraGuiBar = cameraGuiBar;
    this.previewFrame = previewFrame;
    this.surfaceCamera = surfaceCamera;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.camera, parent, false);
    // When this is true, parent must be non-null. The single-argument inflate always passes null
    // with false, so it never reaches addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // btnLogin is checked first, then the root is cast for cameraGui. So a wrong root type is
      // reported only after btnLogin has been found, and it surfaces as a ClassCastException
      // rather than the missing-view exception.
      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      // The root view itself is the camera GUI container
      FrameLayout cameraGui = (FrameLayout) rootView;

      id = R.id.camera_gui_bar;
      LinearLayout cameraGuiBar = ViewBindings.findChildViewById(rootView, id);
      if (cameraGuiBar == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      PreviewSurface previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.surface_camera;
      SurfaceView surfaceCamera = ViewBindings.findChildViewById(rootView, id);
      if (surfaceCamera == null) {
        break missingId;
      }

      // Reached only after all four lookups returned non-null.
      return new CameraBinding((FrameLayout) rootView, btnLogin, cameraGui, cameraGuiBar,
          previewFrame, surfaceCamera);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
