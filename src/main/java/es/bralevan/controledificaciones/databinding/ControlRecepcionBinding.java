/*
 * Binds the control_recepcion layout, rooted in a GSFrameLayout, to two buttons, an image button,
 * a SegmentedGroup and four RadioButtons. bind looks up the eight children one by one in the order
 * listed and throws with the name of the first missing one. Only a complete set reaches the
 * private constructor. The binding holds nothing but references to the views the layout created,
 * so it has no state of its own.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

public final class ControlRecepcionBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final Button btnCapitulo;

  @NonNull
  public final Button btnSeguimiento;

  @NonNull
  public final RadioButton calidad;

  @NonNull
  public final RadioButton ensayos;

  @NonNull
  public final ImageButton imgDiscard;

  @NonNull
  public final RadioButton obraacabada;

  @NonNull
  public final SegmentedGroup sgOrdering;

  @NonNull
  public final RadioButton suministros;

  private ControlRecepcionBinding(@NonNull GSFrameLayout rootView, @NonNull Button btnCapitulo,
      @NonNull Button btnSeguimiento, @NonNull RadioButton calidad, @NonNull RadioButton ensayos,
      @NonNull ImageButton imgDiscard, @NonNull RadioButton obraacabada,
      @NonNull SegmentedGroup sgOrdering, @NonNull RadioButton suministros) {
    this.rootView = rootView;
    this.btnCapitulo = btnCapitulo;
    this.btnSeguimiento = btnSeguimiento;
    this.calidad = calidad;
    this.ensayos = ensayos;
    this.imgDiscard = imgDiscard;
    this.obraacabada = obraacabada;
    this.sgOrdering = sgOrdering;
    this.suministros = suministros;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlRecepcionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlRecepcionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters for the root even when attachToParent is false. With a
    // null parent, the root's layout_ attributes are not turned into layout parameters.
    View root = inflater.inflate(R.layout.control_recepcion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlRecepcionBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup sets id first. Breaking out skips the remaining checks and the constructor, and
    // jumps to the throw with that id.
    missingId: {
      id = R.id.btnCapitulo;
      Button btnCapitulo = ViewBindings.findChildViewById(rootView, id);
      if (btnCapitulo == null) {
        break missingId;
      }

      id = R.id.btnSeguimiento;
      Button btnSeguimiento = ViewBindings.findChildViewById(rootView, id);
      if (btnSeguimiento == null) {
        break missingId;
      }

      id = R.id.calidad;
      RadioButton calidad = ViewBindings.findChildViewById(rootView, id);
      if (calidad == null) {
        break missingId;
      }

      id = R.id.ensayos;
      RadioButton ensayos = ViewBindings.findChildViewById(rootView, id);
      if (ensayos == null) {
        break missingId;
      }

      id = R.id.imgDiscard;
      ImageButton imgDiscard = ViewBindings.findChildViewById(rootView, id);
      if (imgDiscard == null) {
        break missingId;
      }

      id = R.id.obraacabada;
      RadioButton obraacabada = ViewBindings.findChildViewById(rootView, id);
      if (obraacabada == null) {
        break missingId;
      }

      id = R.id.sgOrdering;
      SegmentedGroup sgOrdering = ViewBindings.findChildViewById(rootView, id);
      if (sgOrdering == null) {
        break missingId;
      }

      id = R.id.suministros;
      RadioButton suministros = ViewBindings.findChildViewById(rootView, id);
      if (suministros == null) {
        break missingId;
      }

      // Reached only after all eight lookups returned non-null. The root must be a GSFrameLayout
      // or this cast throws ClassCastException.
      return new ControlRecepcionBinding((GSFrameLayout) rootView, btnCapitulo, btnSeguimiento,
          calidad, ensayos, imgDiscard, obraacabada, sgOrdering, suministros);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout with every view except imgDiscard fails at the fifth check and reports
    // the name for R.id.imgDiscard. It never checks obraacabada, sgOrdering or suministros.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
