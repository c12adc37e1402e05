/*
 * Gives typed access to the views of the recibido_info layout: three buttons, two text inputs,
 * three labels, a SegmentedGroup and four radio buttons, under a GSFrameLayout root. inflate turns
 * the layout into a view tree and hands its root to bind. bind looks up every required view by id,
 * in field order, and throws a NullPointerException naming the first one missing. Only when all
 * are found does it build the binding through the private constructor, so every field of an
 * instance is non-null.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

import info.hoang8f.android.segmented.SegmentedGroup;

public final class RecibidoInfoBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final Button btnAceptar;

  @NonNull
  public final Button btnCancelar;

  @NonNull
  public final Button btnCapitulo;

  /**
   * calidad, ensayos, obraacabada and suministros are separate fields; nothing in this class ties
   * them to sgOrdering or to each other, so any grouping comes from the layout.
   */
  @NonNull
  public final RadioButton calidad;

  @NonNull
  public final RadioButton ensayos;

  @NonNull
  public final EditText etNotas;

  @NonNull
  public final EditText etTitulo;

  @NonNull
  public final RadioButton obraacabada;

  @NonNull
  public final SegmentedGroup sgOrdering;

  @NonNull
  public final RadioButton suministros;

  @NonNull
  public final TextView tvNotas;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvType;

  /**
   * Called only from bind after every lookup has succeeded, so no field is ever null.
   */
  private RecibidoInfoBinding(@NonNull GSFrameLayout rootView, @NonNull Button btnAceptar,
      @NonNull Button btnCancelar, @NonNull Button btnCapitulo, @NonNull RadioButton calidad,
      @NonNull RadioButton ensayos, @NonNull EditText etNotas, @NonNull EditText etTitulo,
      @NonNull RadioButton obraacabada, @NonNull SegmentedGroup sgOrdering,
      @NonNull RadioButton suministros, @NonNull TextView tvNotas, @NonNull TextView tvTitle,
      @NonNull TextView tvType) {
    this.rootView = rootView;
    this.btnAceptar = btnAceptar;
    this.btnCancelar = btnCancelar;
    this.btnCapitulo = btnCapitulo;
    this.calidad = calidad;
    this.ensayos = ensayos;
    this.etNotas = etNotas;
    this.etTitulo = etTitulo;
    this.obraacabada = obraacabada;
    this.sgOrdering = sgOrdering;
    this.suministros = suministros;
    this.tvNotas = tvNotas;
    this.tvTitle = tvTitle;
    this.tvType = tvType;
  }

  /**
   * Narrows the ViewBinding return type to GSFrameLayout, the type bind cast the root to.
   */
  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root's layout_ attributes are not resolved, and the new view is attached
   * nowhere.
   */
  @NonNull
  public static RecibidoInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecibidoInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root itself; with attachToParent
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.recibido_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing view throws with root already in parent.
    return bind(root);
  }

  @NonNull
  public static RecibidoInfoBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so a failure can report which view was absent.
    int id;
    // Labelled block: a failed lookup breaks out to the throw below, while success returns from
    // inside, so the throw is reached only for a missing view.
    missingId: {
      // Order matters for the message: if btnAceptar and tvType were both absent, only btnAceptar
      // would be named.
      id = R.id.btnAceptar;
      Button btnAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btnAceptar == null) {
        break missingId;
      }

      id = R.id.btnCancelar;
      Button btnCancelar = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelar == null) {
        break missingId;
      }

      id = R.id.btnCapitulo;
      Button btnCapitulo = ViewBindings.findChildViewById(rootView, id);
      if (btnCapitulo == null) {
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

      id = R.id.etNotas;
      EditText etNotas = ViewBindings.findChildViewById(rootView, id);
      if (etNotas == null) {
        break missingId;
      }

      id = R.id.etTitulo;
      EditText etTitulo = ViewBindings.findChildViewById(rootView, id);
      if (etTitulo == null) {
        break missingId;
      }

      id = R.id.obraacabada;
      RadioButton obraacabada = ViewBindings.findChildViewById(rootView, id);
      if (obraacabada == null) {
        break missingId;
      }

      id = R.id.sgOrdering;
      // findChildViewById returns its result without a type check, so if the view with this id is
      // not a SegmentedGroup this assignment throws ClassCastException.
      SegmentedGroup sgOrdering = ViewBindings.findChildViewById(rootView, id);
      if (sgOrdering == null) {
        break missingId;
      }

      id = R.id.suministros;
      RadioButton suministros = ViewBindings.findChildViewById(rootView, id);
      if (suministros == null) {
        break missingId;
      }

      id = R.id.tvNotas;
      TextView tvNotas = ViewBindings.findChildViewById(rootView, id);
      if (tvNotas == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a GSFrameLayout.
      return new RecibidoInfoBinding((GSFrameLayout) rootView, btnAceptar, btnCancelar, btnCapitulo,
          calidad, ensayos, etNotas, etTitulo, obraacabada, sgOrdering, suministros, tvNotas,
          tvTitle, tvType);
    }
    // getResourceName maps the numeric id to its full resource name, package, type and entry, for
    // a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
