/*
 * Binds the ficha_check layout, rooted in a GSLinearLayout, to a toggle, two buttons, date and
 * notes fields and a title. inflate builds the view tree and hands its root to bind. bind finds
 * the six children by ID in order and throws with the name of the first missing ID; otherwise it
 * casts the root and builds the binding.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSLinearLayout;

public final class FichaCheckBinding implements ViewBinding {
  @NonNull
  private final GSLinearLayout rootView;

  /**
   * A ToggleButton, so it carries a checked state the caller can read, unlike the two plain Button
   * fields.
   */
  @NonNull
  public final ToggleButton btnAlerta;

  @NonNull
  public final Button btnFotos;

  @NonNull
  public final Button btnNotasVoz;

  @NonNull
  public final EditText edFecha;

  @NonNull
  public final EditText edNotas;

  @NonNull
  public final TextView tvTitle;

  private FichaCheckBinding(@NonNull GSLinearLayout rootView, @NonNull ToggleButton btnAlerta,
      @NonNull Button btnFotos, @NonNull Button btnNotasVoz, @NonNull EditText edFecha,
      @NonNull EditText edNotas, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAlerta = btnAlerta;
    this.btnFotos = btnFotos;
    this.btnNotasVoz = btnNotasVoz;
    this.edFecha = edFecha;
    this.edNotas = edNotas;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public GSLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FichaCheckBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root gets no parent-derived layout
    // parameters and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FichaCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ficha_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FichaCheckBinding bind(@NonNull View rootView) {
    int id;
    // The order of these checks decides which ID is reported when several are missing: if both
    // edFecha and tvTitle are absent, only edFecha is named.
    missingId: {
      id = R.id.btnAlerta;
      ToggleButton btnAlerta = ViewBindings.findChildViewById(rootView, id);
      if (btnAlerta == null) {
        break missingId;
      }

      id = R.id.btnFotos;
      Button btnFotos = ViewBindings.findChildViewById(rootView, id);
      if (btnFotos == null) {
        break missingId;
      }

      id = R.id.btnNotasVoz;
      Button btnNotasVoz = ViewBindings.findChildViewById(rootView, id);
      if (btnNotasVoz == null) {
        break missingId;
      }

      id = R.id.edFecha;
      EditText edFecha = ViewBindings.findChildViewById(rootView, id);
      if (edFecha == null) {
        break missingId;
      }

      id = R.id.edNotas;
      EditText edNotas = ViewBindings.findChildViewById(rootView, id);
      if (edNotas == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Unlike the lookups, the root cast is not checked first; a root other than a GSLinearLayout
      // throws ClassCastException here.
      return new FichaCheckBinding((GSLinearLayout) rootView, btnAlerta, btnFotos, btnNotasVoz,
          edFecha, edNotas, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix joined with the resource name; when btnFotos is missing, for
    // example, it ends in ":id/btnFotos".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
