/*
 * Holds typed references to the views of the menu_obra layout, so callers can reach each button,
 * image, label and plain view without looking it up by id. Either inflate overload turns the
 * layout resource into a view tree and hands its root to bind. bind finds every required child by
 * id and stops with a NullPointerException naming the first id it cannot find. Only bind calls the
 * private constructor, so every instance has all twenty-two child references set and its root
 * stored behind getRoot. The fields are final and assigned once, so a binding always points at the
 * one tree it was built from.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class MenuObraBinding implements ViewBinding {
  /**
   * The same object bind received, already cast to GSFrameLayout; it is private and reached only
   * through getRoot.
   */
  @NonNull
  private final GSFrameLayout rootView;

  /**
   * Public and final: callers read the views straight from these fields, and each reference stays
   * fixed for the life of the binding.
   */
  @NonNull
  public final Button btnAgentes;

  @NonNull
  public final Button btnChecks;

  @NonNull
  public final Button btnDocumentos;

  @NonNull
  public final Button btnNotificaciones;

  @NonNull
  public final Button btnRecepcion;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView ivAudios;

  @NonNull
  public final ImageView ivChecks;

  @NonNull
  public final ImageView ivFotos;

  @NonNull
  public final TextView nmAudios;

  @NonNull
  public final TextView nmChecks;

  @NonNull
  public final TextView nmFotos;

  @NonNull
  public final TextView tvObraAddress;

  @NonNull
  public final TextView tvObraInfo;

  @NonNull
  public final TextView tvObraTitle;

  @NonNull
  public final View vLine;

  /**
   * view, view3 and view5 to view8 are typed only as View, so callers get no widget-specific
   * methods on them without a cast.
   */
  @NonNull
  public final View view;

  @NonNull
  public final View view3;

  @NonNull
  public final View view5;

  @NonNull
  public final View view6;

  @NonNull
  public final View view7;

  @NonNull
  public final View view8;

  /**
   * Private, so an instance can only come from bind, directly or through inflate; bind passes in
   * views it has already checked for null.
   */
  private MenuObraBinding(@NonNull GSFrameLayout rootView, @NonNull Button btnAgentes,
      @NonNull Button btnChecks, @NonNull Button btnDocumentos, @NonNull Button btnNotificaciones,
      @NonNull Button btnRecepcion, @NonNull ImageView imageView, @NonNull ImageView ivAudios,
      @NonNull ImageView ivChecks, @NonNull ImageView ivFotos, @NonNull TextView nmAudios,
      @NonNull TextView nmChecks, @NonNull TextView nmFotos, @NonNull TextView tvObraAddress,
      @NonNull TextView tvObraInfo, @NonNull TextView tvObraTitle, @NonNull View vLine,
      @NonNull View view, @NonNull View view3, @NonNull View view5, @NonNull View view6,
      @NonNull View view7, @NonNull View view8) {
    this.rootView = rootView;
    this.btnAgentes = btnAgentes;
    this.btnChecks = btnChecks;
    this.btnDocumentos = btnDocumentos;
    this.btnNotificaciones = btnNotificaciones;
    this.btnRecepcion = btnRecepcion;
    this.imageView = imageView;
    this.ivAudios = ivAudios;
    this.ivChecks = ivChecks;
    this.ivFotos = ivFotos;
    this.nmAudios = nmAudios;
    this.nmChecks = nmChecks;
    this.nmFotos = nmFotos;
    this.tvObraAddress = tvObraAddress;
    this.tvObraInfo = tvObraInfo;
    this.tvObraTitle = tvObraTitle;
    this.vLine = vLine;
    this.view = view;
    this.view3 = view3;
    this.view5 = view5;
    this.view6 = view6;
    this.view7 = view7;
    this.view8 = view8;
  }

  /**
   * Returns the narrower GSFrameLayout rather than View; bind has already cast the root to that
   * type, so callers need no cast.
   */
  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are not resolved against any
   * container and the result is attached nowhere; the caller decides where it goes.
   */
  @NonNull
  public static MenuObraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuObraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent. When a parent is given it is still used to build layout params for the root, and
    // attaching happens separately below.
    View root = inflater.inflate(R.layout.menu_obra, parent, false);
    // Passing attachToParent as true needs a non-null parent; with a null parent the addView call
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static MenuObraBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so when a lookup fails it identifies the view that
    // was missing.
    int id;
    // Labelled block: each failed lookup breaks out of it, while the all-found path returns from
    // inside, so the code after the block runs only when a view is missing.
    missingId: {
      // Lookups run in a fixed order, and only the first missing view is reported. For example, if
      // both btnChecks and view8 are absent, the message names btnChecks and view8 is never looked
      // up.
      id = R.id.btnAgentes;
      Button btnAgentes = ViewBindings.findChildViewById(rootView, id);
      if (btnAgentes == null) {
        break missingId;
      }

      id = R.id.btnChecks;
      Button btnChecks = ViewBindings.findChildViewById(rootView, id);
      if (btnChecks == null) {
        break missingId;
      }

      id = R.id.btnDocumentos;
      Button btnDocumentos = ViewBindings.findChildViewById(rootView, id);
      if (btnDocumentos == null) {
        break missingId;
      }

      id = R.id.btnNotificaciones;
      Button btnNotificaciones = ViewBindings.findChildViewById(rootView, id);
      if (btnNotificaciones == null) {
        break missingId;
      }

      id = R.id.btnRecepcion;
      Button btnRecepcion = ViewBindings.findChildViewById(rootView, id);
      if (btnRecepcion == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.ivAudios;
      ImageView ivAudios = ViewBindings.findChildViewById(rootView, id);
      if (ivAudios == null) {
        break missingId;
      }

      id = R.id.ivChecks;
      ImageView ivChecks = ViewBindings.findChildViewById(rootView, id);
      if (ivChecks == null) {
        break missingId;
      }

      id = R.id.ivFotos;
      ImageView ivFotos = ViewBindings.findChildViewById(rootView, id);
      if (ivFotos == null) {
        break missingId;
      }

      id = R.id.nmAudios;
      TextView nmAudios = ViewBindings.findChildViewById(rootView, id);
      if (nmAudios == null) {
        break missingId;
      }

      id = R.id.nmChecks;
      TextView nmChecks = ViewBindings.findChildViewById(rootView, id);
      if (nmChecks == null) {
        break missingId;
      }

      id = R.id.nmFotos;
      TextView nmFotos = ViewBindings.findChildViewById(rootView, id);
      if (nmFotos == null) {
        break missingId;
      }

      id = R.id.tvObraAddress;
      TextView tvObraAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvObraAddress == null) {
        break missingId;
      }

      id = R.id.tvObraInfo;
      TextView tvObraInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvObraInfo == null) {
        break missingId;
      }

      id = R.id.tvObraTitle;
      TextView tvObraTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvObraTitle == null) {
        break missingId;
      }

      id = R.id.vLine;
      View vLine = ViewBindings.findChildViewById(rootView, id);
      if (vLine == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.view3;
      View view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = R.id.view5;
      View view5 = ViewBindings.findChildViewById(rootView, id);
      if (view5 == null) {
        break missingId;
      }

      id = R.id.view6;
      View view6 = ViewBindings.findChildViewById(rootView, id);
      if (view6 == null) {
        break missingId;
      }

      id = R.id.view7;
      View view7 = ViewBindings.findChildViewById(rootView, id);
      if (view7 == null) {
        break missingId;
      }

      id = R.id.view8;
      View view8 = ViewBindings.findChildViewById(rootView, id);
      if (view8 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a GSFrameLayout, so bind suits only
      // a root built from this layout.
      return new MenuObraBinding((GSFrameLayout) rootView, btnAgentes, btnChecks, btnDocumentos,
          btnNotificaciones, btnRecepcion, imageView, ivAudios, ivChecks, ivFotos, nmAudios,
          nmChecks, nmFotos, tvObraAddress, tvObraInfo, tvObraTitle, vLine, view, view3, view5,
          view6, view7, view8);
    }
    // getResourceName turns the numeric id back into its full resource name, with package, type
    // and entry, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a caller never receives a partly filled binding whose @NonNull fields
    // could be null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
