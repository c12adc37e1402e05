/*
 * Gives typed access to the registro layout under a LinearLayout root: one accept button, six text
 * inputs, two ImageViews and a message TextView. inflate turns the layout into a view tree and
 * passes its root to bind. bind checks each required view in field order and throws a
 * NullPointerException naming the first id it cannot find. A binding that bind returns has every
 * field non-null and fixed for its lifetime.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;

public final class RegistroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btAceptar;

  @NonNull
  public final EditText etApellidos;

  @NonNull
  public final EditText etDNI;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etNombre;

  @NonNull
  public final EditText etPassword;

  /**
   * etPassword and etPassword2 are separate inputs; nothing here compares their contents, so any
   * match check is left to the caller.
   */
  @NonNull
  public final EditText etPassword2;

  /**
   * footerSpace and headerSpacer are typed as ImageView; because findChildViewById does not check
   * types, bind throws ClassCastException if the layout uses another view class for these ids.
   */
  @NonNull
  public final ImageView footerSpace;

  @NonNull
  public final ImageView headerSpacer;

  @NonNull
  public final TextView tvMsg;

  private RegistroBinding(@NonNull LinearLayout rootView, @NonNull Button btAceptar,
      @NonNull EditText etApellidos, @NonNull EditText etDNI, @NonNull EditText etEmail,
      @NonNull EditText etNombre, @NonNull EditText etPassword, @NonNull EditText etPassword2,
      @NonNull ImageView footerSpace, @NonNull ImageView headerSpacer, @NonNull TextView tvMsg) {
    this.rootView = rootView;
    this.btAceptar = btAceptar;
    this.etApellidos = etApellidos;
    this.etDNI = etDNI;
    this.etEmail = etEmail;
    this.etNombre = etNombre;
    this.etPassword = etPassword;
    this.etPassword2 = etPassword2;
    this.footerSpace = footerSpace;
    this.headerSpacer = headerSpacer;
    this.tvMsg = tvMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegistroBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the view is neither attached nor given layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegistroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root rather than parent, which is
    // what bind must receive.
    View root = inflater.inflate(R.layout.registro, parent, false);
    // A true flag needs a non-null parent, otherwise addView throws NullPointerException; the
    // attach happens before bind, so a missing view throws after root is already added.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegistroBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block: each null lookup breaks to the throw below, while the all-found path returns
    // from inside.
    missingId: {
      // The first missing view in this order is the one reported; with etEmail and tvMsg both
      // absent, the message names etEmail.
      id = R.id.btAceptar;
      Button btAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btAceptar == null) {
        break missingId;
      }

      id = R.id.etApellidos;
      EditText etApellidos = ViewBindings.findChildViewById(rootView, id);
      if (etApellidos == null) {
        break missingId;
      }

      id = R.id.etDNI;
      EditText etDNI = ViewBindings.findChildViewById(rootView, id);
      if (etDNI == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etNombre;
      EditText etNombre = ViewBindings.findChildViewById(rootView, id);
      if (etNombre == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etPassword2;
      EditText etPassword2 = ViewBindings.findChildViewById(rootView, id);
      if (etPassword2 == null) {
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

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      // ClassCastException here if the root is not a LinearLayout.
      return new RegistroBinding((LinearLayout) rootView, btAceptar, etApellidos, etDNI, etEmail,
          etNombre, etPassword, etPassword2, footerSpace, headerSpacer, tvMsg);
    }
    // id still holds the failed lookup's id; getResourceName turns it into the full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
