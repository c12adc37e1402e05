/*
 * Binds the legal layout. inflate builds the tree and hands it to bind, which finds btnAceptar and
 * the WebView below the root and wraps them with the root in one holder whose fields never change.
 * The root must be a GSLinearLayout.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSLinearLayout;

public final class LegalBinding implements ViewBinding {
  @NonNull
  private final GSLinearLayout rootView;

  @NonNull
  public final Button btnAceptar;

  @NonNull
  public final WebView webView;

  private LegalBinding(@NonNull GSLinearLayout rootView, @NonNull Button btnAceptar,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnAceptar = btnAceptar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public GSLinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LegalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LegalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attach is passed to the inflater as false. Attaching, when asked for, happens through
    // addView, so the same root reaches bind either way.
    View root = inflater.inflate(R.layout.legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LegalBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // Lookups run in field order, so when both views are absent only btnAceptar is named in the
      // message.
      id = R.id.btnAceptar;
      Button btnAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btnAceptar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The GSLinearLayout cast runs last, so a root of another type fails with ClassCastException
      // instead of the missing-view message.
      return new LegalBinding((GSLinearLayout) rootView, btnAceptar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
