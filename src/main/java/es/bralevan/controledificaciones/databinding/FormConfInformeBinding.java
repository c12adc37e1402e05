/*
 * Binds the form_conf_informe layout to its GSFrameLayout root and twenty-one required children: a
 * generate button, two radio buttons, a progress bar, a SegmentedGroup, five switches, ten text
 * labels and a background view. inflate creates the tree and passes its root to bind. bind looks
 * up all twenty-one children by ID and builds the binding through the private constructor only
 * when each one exists with its declared type; otherwise it throws. After that, the final fields
 * and getRoot give direct access without further lookups.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

public final class FormConfInformeBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final Button btnGenerarInforme;

  /**
   * Named no to match its layout ID, R.id.no; the field holds a RadioButton, not a flag.
   */
  @NonNull
  public final RadioButton no;

  @NonNull
  public final ProgressBar pbProgress;

  @NonNull
  public final RadioButton personalizado;

  /**
   * SegmentedGroup comes from an external library; bind accepts the view under sgEncabezados only
   * if it is that class or a subclass.
   */
  @NonNull
  public final SegmentedGroup sgEncabezados;

  /**
   * The five Switch fields use the platform android.widget.Switch, so bind throws
   * ClassCastException if the layout puts another class under these IDs.
   */
  @NonNull
  public final Switch swFotografias;

  @NonNull
  public final Switch swItemsSinChecks;

  @NonNull
  public final Switch swNotasDeTexto;

  @NonNull
  public final Switch swNotasDeVoz;

  @NonNull
  public final Switch swRecibidos;

  /**
   * textView1 is looked up like the other fields; if the textView1 ID is missing, the whole
   * binding fails.
   */
  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView tvDesde;

  @NonNull
  public final TextView tvEncabezamiento;

  @NonNull
  public final TextView tvHasta;

  @NonNull
  public final TextView tvItems;

  /**
   * tvItems, tvItems2 and tvItems3 are three distinct required IDs; removing any one of them from
   * the layout makes bind throw.
   */
  @NonNull
  public final TextView tvItems2;

  @NonNull
  public final TextView tvItems3;

  @NonNull
  public final TextView tvLabelDesde;

  @NonNull
  public final TextView tvLabelHasta;

  @NonNull
  public final TextView tvSelCapitulo;

  /**
   * Plain View type, so the vwBkg ID may sit on any view class.
   */
  @NonNull
  public final View vwBkg;

  private FormConfInformeBinding(@NonNull GSFrameLayout rootView, @NonNull Button btnGenerarInforme,
      @NonNull RadioButton no, @NonNull ProgressBar pbProgress, @NonNull RadioButton personalizado,
      @NonNull SegmentedGroup sgEncabezados, @NonNull Switch swFotografias,
      @NonNull Switch swItemsSinChecks, @NonNull Switch swNotasDeTexto,
      @NonNull Switch swNotasDeVoz, @NonNull Switch swRecibidos, @NonNull TextView textView1,
      @NonNull TextView tvDesde, @NonNull TextView tvEncabezamiento, @NonNull TextView tvHasta,
      @NonNull TextView tvItems, @NonNull TextView tvItems2, @NonNull TextView tvItems3,
      @NonNull TextView tvLabelDesde, @NonNull TextView tvLabelHasta,
      @NonNull TextView tvSelCapitulo, @NonNull View vwBkg) {
    // Stores the root separately from the children; getRoot returns it typed as GSFrameLayout.
    this.rootView = rootView;
    this.btnGenerarInforme = btnGenerarInforme;
    this.no = no;
    this.pbProgress = pbProgress;
    this.personalizado = personalizado;
    this.sgEncabezados = sgEncabezados;
    this.swFotografias = swFotografias;
    this.swItemsSinChecks = swItemsSinChecks;
    this.swNotasDeTexto = swNotasDeTexto;
    this.swNotasDeVoz = swNotasDeVoz;
    this.swRecibidos = swRecibidos;
    this.textView1 = textView1;
    this.tvDesde = tvDesde;
    this.tvEncabezamiento = tvEncabezamiento;
    this.tvHasta = tvHasta;
    this.tvItems = tvItems;
    this.tvItems2 = tvItems2;
    this.tvItems3 = tvItems3;
    this.tvLabelDesde = tvLabelDesde;
    this.tvLabelHasta = tvLabelHasta;
    this.tvSelCapitulo = tvSelCapitulo;
    this.vwBkg = vwBkg;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormConfInformeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the root is detached and has no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormConfInformeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when requested, because true would make inflate return parent and
    // bind would then check the wrong view.
    View root = inflater.inflate(R.layout.form_conf_informe, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormConfInformeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run from btnGenerarInforme to vwBkg; each sets id before searching, and the first
    // null breaks out, leaving id on that view's ID.
    missingId: {
      id = R.id.btnGenerarInforme;
      Button btnGenerarInforme = ViewBindings.findChildViewById(rootView, id);
      if (btnGenerarInforme == null) {
        break missingId;
      }

      // Example: if btnGenerarInforme is present and no is absent, the break happens here with id
      // equal to R.id.no, and none of the remaining nineteen lookups run.
      id = R.id.no;
      RadioButton no = ViewBindings.findChildViewById(rootView, id);
      if (no == null) {
        break missingId;
      }

      id = R.id.pbProgress;
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.personalizado;
      RadioButton personalizado = ViewBindings.findChildViewById(rootView, id);
      if (personalizado == null) {
        break missingId;
      }

      // Fetched as its own required view; the radio button lookups above do not depend on it.
      id = R.id.sgEncabezados;
      SegmentedGroup sgEncabezados = ViewBindings.findChildViewById(rootView, id);
      if (sgEncabezados == null) {
        break missingId;
      }

      id = R.id.swFotografias;
      Switch swFotografias = ViewBindings.findChildViewById(rootView, id);
      if (swFotografias == null) {
        break missingId;
      }

      id = R.id.swItemsSinChecks;
      Switch swItemsSinChecks = ViewBindings.findChildViewById(rootView, id);
      if (swItemsSinChecks == null) {
        break missingId;
      }

      id = R.id.swNotasDeTexto;
      Switch swNotasDeTexto = ViewBindings.findChildViewById(rootView, id);
      if (swNotasDeTexto == null) {
        break missingId;
      }

      id = R.id.swNotasDeVoz;
      Switch swNotasDeVoz = ViewBindings.findChildViewById(rootView, id);
      if (swNotasDeVoz == null) {
        break missingId;
      }

      id = R.id.swRecibidos;
      Switch swRecibidos = ViewBindings.findChildViewById(rootView, id);
      if (swRecibidos == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.tvDesde;
      TextView tvDesde = ViewBindings.findChildViewById(rootView, id);
      if (tvDesde == null) {
        break missingId;
      }

      id = R.id.tvEncabezamiento;
      TextView tvEncabezamiento = ViewBindings.findChildViewById(rootView, id);
      if (tvEncabezamiento == null) {
        break missingId;
      }

      id = R.id.tvHasta;
      TextView tvHasta = ViewBindings.findChildViewById(rootView, id);
      if (tvHasta == null) {
        break missingId;
      }

      id = R.id.tvItems;
      TextView tvItems = ViewBindings.findChildViewById(rootView, id);
      if (tvItems == null) {
        break missingId;
      }

      id = R.id.tvItems2;
      TextView tvItems2 = ViewBindings.findChildViewById(rootView, id);
      if (tvItems2 == null) {
        break missingId;
      }

      id = R.id.tvItems3;
      TextView tvItems3 = ViewBindings.findChildViewById(rootView, id);
      if (tvItems3 == null) {
        break missingId;
      }

      id = R.id.tvLabelDesde;
      TextView tvLabelDesde = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelDesde == null) {
        break missingId;
      }

      id = R.id.tvLabelHasta;
      TextView tvLabelHasta = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelHasta == null) {
        break missingId;
      }

      id = R.id.tvSelCapitulo;
      TextView tvSelCapitulo = ViewBindings.findChildViewById(rootView, id);
      if (tvSelCapitulo == null) {
        break missingId;
      }

      // This is the last lookup; passing it means all twenty-one children were found.
      id = R.id.vwBkg;
      View vwBkg = ViewBindings.findChildViewById(rootView, id);
      if (vwBkg == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list; swapping two views of the
      // same type, such as tvDesde and tvHasta, would still compile.
      return new FormConfInformeBinding((GSFrameLayout) rootView, btnGenerarInforme, no, pbProgress,
          personalizado, sgEncabezados, swFotografias, swItemsSinChecks, swNotasDeTexto,
          swNotasDeVoz, swRecibidos, textView1, tvDesde, tvEncabezamiento, tvHasta, tvItems,
          tvItems2, tvItems3, tvLabelDesde, tvLabelHasta, tvSelCapitulo, vwBkg);
    }
    // Only a break reaches here; getResourceName yields the package:type/entry form of the missing
    // ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
