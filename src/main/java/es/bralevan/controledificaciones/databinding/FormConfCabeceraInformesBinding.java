/*
 * Binds the form_conf_cabecera_informes layout to its GSFrameLayout root and thirteen required
 * children: two buttons, title and subtitle edit fields, three format images, a logo image, four
 * labels and a background view. inflate produces the tree, bind checks and types every child, and
 * the private constructor stores them in final fields, so a binding can only be built through
 * bind. A layout lacking any of these IDs fails at bind time, not when a field is first used.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class FormConfCabeceraInformesBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final Button btnAceptar;

  @NonNull
  public final Button btnImportar;

  @NonNull
  public final EditText etSubtitle;

  @NonNull
  public final EditText etTitulo;

  /**
   * The three format images map to layout IDs with an underscore, ivFormato_0 to ivFormato_2.
   */
  @NonNull
  public final ImageView ivFormato0;

  @NonNull
  public final ImageView ivFormato1;

  @NonNull
  public final ImageView ivFormato2;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView tvEstilo;

  @NonNull
  public final TextView tvLogo;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Typed as plain View, so any view class carrying the vwBkg ID passes bind.
   */
  @NonNull
  public final View vwBkg;

  private FormConfCabeceraInformesBinding(@NonNull GSFrameLayout rootView,
      @NonNull Button btnAceptar, @NonNull Button btnImportar, @NonNull EditText etSubtitle,
      @NonNull EditText etTitulo, @NonNull ImageView ivFormato0, @NonNull ImageView ivFormato1,
      @NonNull ImageView ivFormato2, @NonNull ImageView ivLogo, @NonNull TextView tvEstilo,
      @NonNull TextView tvLogo, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle,
      @NonNull View vwBkg) {
    this.rootView = rootView;
    this.btnAceptar = btnAceptar;
    this.btnImportar = btnImportar;
    this.etSubtitle = etSubtitle;
    this.etTitulo = etTitulo;
    this.ivFormato0 = ivFormato0;
    this.ivFormato1 = ivFormato1;
    this.ivFormato2 = ivFormato2;
    this.ivLogo = ivLogo;
    this.tvEstilo = tvEstilo;
    this.tvLogo = tvLogo;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.vwBkg = vwBkg;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormConfCabeceraInformesBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: nothing is attached and no container layout
    // parameters apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormConfCabeceraInformesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so that inflate returns this layout's root and not parent.
    View root = inflater.inflate(R.layout.form_conf_cabecera_informes, parent, false);
    if (attachToParent) {
      // Needs a non-null parent; attaching with none throws NullPointerException before any
      // binding is made.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormConfCabeceraInformesBinding bind(@NonNull View rootView) {
    int id;
    // Thirteen lookups run in a fixed order, and each writes its ID to id first; the first null
    // breaks out and skips the rest. Example: if ivFormato_1 is missing, the first five lookups
    // succeed, id holds R.id.ivFormato_1, and the message ends in id/ivFormato_1.
    missingId: {
      id = R.id.btnAceptar;
      // A view found under this ID but of another class makes the assignment throw
      // ClassCastException rather than break.
      Button btnAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btnAceptar == null) {
        break missingId;
      }

      id = R.id.btnImportar;
      Button btnImportar = ViewBindings.findChildViewById(rootView, id);
      if (btnImportar == null) {
        break missingId;
      }

      id = R.id.etSubtitle;
      EditText etSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (etSubtitle == null) {
        break missingId;
      }

      id = R.id.etTitulo;
      EditText etTitulo = ViewBindings.findChildViewById(rootView, id);
      if (etTitulo == null) {
        break missingId;
      }

      id = R.id.ivFormato_0;
      ImageView ivFormato0 = ViewBindings.findChildViewById(rootView, id);
      if (ivFormato0 == null) {
        break missingId;
      }

      id = R.id.ivFormato_1;
      ImageView ivFormato1 = ViewBindings.findChildViewById(rootView, id);
      if (ivFormato1 == null) {
        break missingId;
      }

      id = R.id.ivFormato_2;
      ImageView ivFormato2 = ViewBindings.findChildViewById(rootView, id);
      if (ivFormato2 == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.tvEstilo;
      TextView tvEstilo = ViewBindings.findChildViewById(rootView, id);
      if (tvEstilo == null) {
        break missingId;
      }

      id = R.id.tvLogo;
      TextView tvLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvLogo == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vwBkg;
      View vwBkg = ViewBindings.findChildViewById(rootView, id);
      if (vwBkg == null) {
        break missingId;
      }

      // Reached only when all thirteen children exist; the cast requires the root to be a
      // GSFrameLayout.
      return new FormConfCabeceraInformesBinding((GSFrameLayout) rootView, btnAceptar, btnImportar,
          etSubtitle, etTitulo, ivFormato0, ivFormato1, ivFormato2, ivLogo, tvEstilo, tvLogo,
          tvSubtitle, tvTitle, vwBkg);
    }
    // Only a break gets here, with id still set to the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
