/*
 * Binds the ficha_agente layout, with a GSFrameLayout root, to an import button, six EditTexts and
 * an ImageView. bind checks the eight IDs in a fixed order and leaves id on the first absent one,
 * so the thrown message names it. When all exist, it casts the root and passes everything to the
 * private constructor. The fields are final and public, so callers work with the views directly
 * but cannot swap them.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class FichaAgenteBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final Button btnImportar;

  /**
   * The six EditText fields are separate lookups, each needing its own ID in the layout; one
   * missing field aborts the whole bind.
   */
  @NonNull
  public final EditText edtCargo;

  @NonNull
  public final EditText edtEmail;

  @NonNull
  public final EditText edtEmpresa;

  @NonNull
  public final EditText edtNombre;

  @NonNull
  public final EditText edtNotas;

  @NonNull
  public final EditText edtTelefono;

  @NonNull
  public final ImageView imageView;

  private FichaAgenteBinding(@NonNull GSFrameLayout rootView, @NonNull Button btnImportar,
      @NonNull EditText edtCargo, @NonNull EditText edtEmail, @NonNull EditText edtEmpresa,
      @NonNull EditText edtNombre, @NonNull EditText edtNotas, @NonNull EditText edtTelefono,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.btnImportar = btnImportar;
    this.edtCargo = edtCargo;
    this.edtEmail = edtEmail;
    this.edtEmpresa = edtEmpresa;
    this.edtNombre = edtNombre;
    this.edtNotas = edtNotas;
    this.edtTelefono = edtTelefono;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FichaAgenteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FichaAgenteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView so the method can still hand the inflated root, not the
    // parent, to bind.
    View root = inflater.inflate(R.layout.ficha_agente, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FichaAgenteBinding bind(@NonNull View rootView) {
    int id;
    // Example: with edtNotas removed from the layout, the lookups for btnImportar through
    // edtNombre succeed, the sixth check breaks out, and the exception names R.id.edtNotas.
    missingId: {
      id = R.id.btnImportar;
      Button btnImportar = ViewBindings.findChildViewById(rootView, id);
      if (btnImportar == null) {
        break missingId;
      }

      id = R.id.edtCargo;
      EditText edtCargo = ViewBindings.findChildViewById(rootView, id);
      if (edtCargo == null) {
        break missingId;
      }

      id = R.id.edtEmail;
      EditText edtEmail = ViewBindings.findChildViewById(rootView, id);
      if (edtEmail == null) {
        break missingId;
      }

      id = R.id.edtEmpresa;
      EditText edtEmpresa = ViewBindings.findChildViewById(rootView, id);
      if (edtEmpresa == null) {
        break missingId;
      }

      id = R.id.edtNombre;
      EditText edtNombre = ViewBindings.findChildViewById(rootView, id);
      if (edtNombre == null) {
        break missingId;
      }

      id = R.id.edtNotas;
      EditText edtNotas = ViewBindings.findChildViewById(rootView, id);
      if (edtNotas == null) {
        break missingId;
      }

      id = R.id.edtTelefono;
      EditText edtTelefono = ViewBindings.findChildViewById(rootView, id);
      if (edtTelefono == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Needs a GSFrameLayout root; otherwise ClassCastException is thrown here after all the
      // lookups passed.
      return new FichaAgenteBinding((GSFrameLayout) rootView, btnImportar, edtCargo, edtEmail,
          edtEmpresa, edtNombre, edtNotas, edtTelefono, imageView);
    }
    // getResourceName throws its own Resources.NotFoundException if id is not a known resource,
    // before the NullPointerException is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
