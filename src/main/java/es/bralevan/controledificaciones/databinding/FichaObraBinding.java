/*
 * Binds the ficha_obra layout to typed references for its GSFrameLayout root and six required
 * children. Both inflate overloads build the view tree and pass its root to bind. bind checks each
 * child in turn and either calls the private constructor or throws, so a returned binding never
 * holds a missing view. getRoot exposes the tree and the final fields expose the children.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class FichaObraBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final EditText edtDireccion;

  @NonNull
  public final EditText edtInfo;

  @NonNull
  public final EditText edtNombre;

  @NonNull
  public final ImageView ivArrow;

  @NonNull
  public final ImageButton locationButton;

  @NonNull
  public final TextView tvCoordenadas;

  private FichaObraBinding(@NonNull GSFrameLayout rootView, @NonNull EditText edtDireccion,
      @NonNull EditText edtInfo, @NonNull EditText edtNombre, @NonNull ImageView ivArrow,
      @NonNull ImageButton locationButton, @NonNull TextView tvCoordenadas) {
    this.rootView = rootView;
    this.edtDireccion = edtDireccion;
    this.edtInfo = edtInfo;
    this.edtNombre = edtNombre;
    this.ivArrow = ivArrow;
    this.locationButton = locationButton;
    this.tvCoordenadas = tvCoordenadas;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FichaObraBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout parameters and stays detached until the
    // caller adds getRoot to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FichaObraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because with true LayoutInflater returns parent rather
    // than the layout root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.ficha_obra, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here, before any
      // binding exists.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FichaObraBinding bind(@NonNull View rootView) {
    int id;
    // Each ID is stored in id before its lookup, so a break leaves id naming the first absent
    // view; if only edtInfo is missing, edtDireccion passes and id ends as R.id.edtInfo.
    missingId: {
      id = R.id.edtDireccion;
      EditText edtDireccion = ViewBindings.findChildViewById(rootView, id);
      if (edtDireccion == null) {
        break missingId;
      }

      id = R.id.edtInfo;
      EditText edtInfo = ViewBindings.findChildViewById(rootView, id);
      if (edtInfo == null) {
        break missingId;
      }

      id = R.id.edtNombre;
      EditText edtNombre = ViewBindings.findChildViewById(rootView, id);
      if (edtNombre == null) {
        break missingId;
      }

      id = R.id.ivArrow;
      ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.locationButton;
      ImageButton locationButton = ViewBindings.findChildViewById(rootView, id);
      if (locationButton == null) {
        break missingId;
      }

      id = R.id.tvCoordenadas;
      TextView tvCoordenadas = ViewBindings.findChildViewById(rootView, id);
      if (tvCoordenadas == null) {
        break missingId;
      }

      // Binding a root that is not a GSFrameLayout throws ClassCastException here, even when all
      // six children exist.
      return new FichaObraBinding((GSFrameLayout) rootView, edtDireccion, edtInfo, edtNombre,
          ivArrow, locationButton, tvCoordenadas);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
