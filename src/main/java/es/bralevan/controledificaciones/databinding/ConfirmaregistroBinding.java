/*
 * Binds the confirmaregistro layout: a LinearLayout root with an accept button, code and email
 * fields, header and footer images, four text views and a plain View. bind walks the ten IDs in
 * the order below and reports only the first one missing, so a layout lacking several views shows
 * one name per attempt. Both inflate overloads funnel into bind, and the constructor is private. A
 * binding therefore exists only when all ten children were found.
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

public final class ConfirmaregistroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btAceptar;

  @NonNull
  public final EditText etCode;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final ImageView footerSpace;

  @NonNull
  public final ImageView headerSpacer;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView tvMsg;

  /**
   * Typed as plain View, so any widget with this ID satisfies the lookup.
   */
  @NonNull
  public final View view1;

  private ConfirmaregistroBinding(@NonNull LinearLayout rootView, @NonNull Button btAceptar,
      @NonNull EditText etCode, @NonNull EditText etEmail, @NonNull ImageView footerSpace,
      @NonNull ImageView headerSpacer, @NonNull TextView textView1, @NonNull TextView textView2,
      @NonNull TextView textView3, @NonNull TextView tvMsg, @NonNull View view1) {
    this.rootView = rootView;
    this.btAceptar = btAceptar;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.footerSpace = footerSpace;
    this.headerSpacer = headerSpacer;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.tvMsg = tvMsg;
    this.view1 = view1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfirmaregistroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfirmaregistroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root is not attached yet. addView below attaches it only on request, which
    // leaves a detached view for the single-argument overload.
    View root = inflater.inflate(R.layout.confirmaregistro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfirmaregistroBinding bind(@NonNull View rootView) {
    int id;
    // Example: if etCode and etEmail exist but footerSpace does not, the block exits at the fourth
    // check with id equal to R.id.footerSpace. The later lookups, headerSpacer through view1,
    // never run.
    missingId: {
      id = R.id.btAceptar;
      Button btAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btAceptar == null) {
        break missingId;
      }

      id = R.id.etCode;
      EditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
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

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.view1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root. With another root type it throws ClassCastException
      // even though all ten lookups succeeded.
      return new ConfirmaregistroBinding((LinearLayout) rootView, btAceptar, etCode, etEmail,
          footerSpace, headerSpacer, textView1, textView2, textView3, tvMsg, view1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is signalled as a NullPointerException carrying the package:id/name string from
    // getResourceName.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
