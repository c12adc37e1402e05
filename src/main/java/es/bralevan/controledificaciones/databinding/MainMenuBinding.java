/*
 * Gives typed access to the main menu layout: eight menu Buttons, three ImageViews and a bottom
 * RelativeLayout under a LinearLayout root. inflate builds the tree from R.layout.main_menu and
 * passes it to bind. bind looks up the twelve ids in declaration order and creates the holder only
 * when every one is found, so no field is ever null. All fields are final and point into the
 * single tree that was bound.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;

public final class MainMenuBinding implements ViewBinding {
  /**
   * Typed LinearLayout. getRoot returns it with that type, and bind casts the inflated root to it
   * only after all twelve lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each of the eight Button fields requires the view at its id to be a Button or a subclass. Any
   * other type fails the cast inside bind with ClassCastException rather than a missing-view
   * message.
   */
  @NonNull
  public final Button btnAcercaDe;

  @NonNull
  public final Button btnBaseDatos;

  @NonNull
  public final Button btnCondiciones;

  @NonNull
  public final Button btnCuenta;

  @NonNull
  public final Button btnInformes;

  @NonNull
  public final Button btnNotificaciones;

  @NonNull
  public final Button btnObras;

  @NonNull
  public final Button btnTienda;

  /**
   * footerSpace and headerSpacer use the same R.id.footerSpace and R.id.headerSpacer ids as the
   * same-named fields in FullBinding and LoginBinding.
   */
  @NonNull
  public final ImageView footerSpace;

  @NonNull
  public final ImageView headerSpacer;

  @NonNull
  public final ImageView imgHead;

  @NonNull
  public final RelativeLayout rlBottom;

  /**
   * Reached only from bind, after every argument has been checked for null. Each parameter is
   * stored unchanged in its matching final field.
   */
  private MainMenuBinding(@NonNull LinearLayout rootView, @NonNull Button btnAcercaDe,
      @NonNull Button btnBaseDatos, @NonNull Button btnCondiciones, @NonNull Button btnCuenta,
      @NonNull Button btnInformes, @NonNull Button btnNotificaciones, @NonNull Button btnObras,
      @NonNull Button btnTienda, @NonNull ImageView footerSpace, @NonNull ImageView headerSpacer,
      @NonNull ImageView imgHead, @NonNull RelativeLayout rlBottom) {
    this.rootView = rootView;
    this.btnAcercaDe = btnAcercaDe;
    this.btnBaseDatos = btnBaseDatos;
    this.btnCondiciones = btnCondiciones;
    this.btnCuenta = btnCuenta;
    this.btnInformes = btnInformes;
    this.btnNotificaciones = btnNotificaciones;
    this.btnObras = btnObras;
    this.btnTienda = btnTienda;
    this.footerSpace = footerSpace;
    this.headerSpacer = headerSpacer;
    this.imgHead = imgHead;
    this.rlBottom = rlBottom;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no container layout params and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false for the inflater. When attachToParent is true, addView attaches the
    // root below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.main_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainMenuBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // The Buttons are looked up first, then the images, then rlBottom. This order decides which
      // id is reported when several are missing.
      id = R.id.btnAcercaDe;
      Button btnAcercaDe = ViewBindings.findChildViewById(rootView, id);
      if (btnAcercaDe == null) {
        break missingId;
      }

      id = R.id.btnBaseDatos;
      Button btnBaseDatos = ViewBindings.findChildViewById(rootView, id);
      if (btnBaseDatos == null) {
        break missingId;
      }

      id = R.id.btnCondiciones;
      Button btnCondiciones = ViewBindings.findChildViewById(rootView, id);
      if (btnCondiciones == null) {
        break missingId;
      }

      id = R.id.btnCuenta;
      Button btnCuenta = ViewBindings.findChildViewById(rootView, id);
      if (btnCuenta == null) {
        break missingId;
      }

      id = R.id.btnInformes;
      Button btnInformes = ViewBindings.findChildViewById(rootView, id);
      if (btnInformes == null) {
        break missingId;
      }

      id = R.id.btnNotificaciones;
      Button btnNotificaciones = ViewBindings.findChildViewById(rootView, id);
      if (btnNotificaciones == null) {
        break missingId;
      }

      id = R.id.btnObras;
      Button btnObras = ViewBindings.findChildViewById(rootView, id);
      if (btnObras == null) {
        break missingId;
      }

      id = R.id.btnTienda;
      Button btnTienda = ViewBindings.findChildViewById(rootView, id);
      if (btnTienda == null) {
        break missingId;
      }

      id = R.id.footerSpace;
      ImageView footerSpace = ViewBindings.findChildViewById(rootView, id);
      if (footerSpace == null) {
        break missingId;
      }

      id = R.id.headerSpacer;
      ImageView headerSpacer = ViewBindings.findChildViewById(rootView, id);
      if (headerSpacer == null) {
        break missingId;
      }

      id = R.id.imgHead;
      ImageView imgHead = ViewBindings.findChildViewById(rootView, id);
      if (imgHead == null) {
        break missingId;
      }

      // rlBottom is the last lookup, so a failure here means the eleven earlier ids were all
      // found.
      id = R.id.rlBottom;
      RelativeLayout rlBottom = ViewBindings.findChildViewById(rootView, id);
      if (rlBottom == null) {
        break missingId;
      }

      // The root cast happens only here, after every child was found, so a root that is not a
      // LinearLayout throws ClassCastException instead of the missing-view message.
      return new MainMenuBinding((LinearLayout) rootView, btnAcercaDe, btnBaseDatos, btnCondiciones,
          btnCuenta, btnInformes, btnNotificaciones, btnObras, btnTienda, footerSpace,
          headerSpacer, imgHead, rlBottom);
    }
    // Example: if btnTienda and rlBottom are both absent, the block breaks at btnTienda, rlBottom
    // is never searched, and the message ends with "id/btnTienda".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
