/*
 * Gives typed access to the twenty id-bearing views of the login layout: two EditTexts, the action
 * controls, a ProgressBar, message TextViews, container LinearLayouts, images and plain Views. The
 * inflate overloads create the tree from R.layout.login and always end in bind. bind resolves
 * every id in a fixed order and stops at the first one that is absent. The private constructor
 * runs only when all twenty are found, so a LoginBinding never holds a null field, and every field
 * stays tied to the one tree it was bound from.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.bralevan.controledificaciones.R;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ImageView01;

  /**
   * Typed plain View, so whatever view class carries this id binds without a cast failure. The
   * same holds for view2 and view7.
   */
  @NonNull
  public final View View03;

  /**
   * Typed TextView rather than Button, like btnDropbox and btnRegister. The layout view at this id
   * must be a TextView or a subclass, or the cast in bind fails.
   */
  @NonNull
  public final TextView btnContinue;

  @NonNull
  public final TextView btnDropbox;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final TextView btnRegister;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final ImageView footerSpace;

  @NonNull
  public final ImageView headerSpacer;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout llBottonButtons;

  @NonNull
  public final LinearLayout llPlaceholder;

  @NonNull
  public final ProgressBar pbWorking;

  @NonNull
  public final TextView tvDropboxMsg;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final View view2;

  @NonNull
  public final View view7;

  private LoginBinding(@NonNull LinearLayout rootView, @NonNull ImageView ImageView01,
      @NonNull View View03, @NonNull TextView btnContinue, @NonNull TextView btnDropbox,
      @NonNull Button btnLogin, @NonNull TextView btnRegister, @NonNull LinearLayout content,
      @NonNull EditText etEmail, @NonNull EditText etPassword, @NonNull ImageView footerSpace,
      @NonNull ImageView headerSpacer, @NonNull ImageView imageView2, @NonNull ImageView ivLogo,
      @NonNull LinearLayout llBottonButtons, @NonNull LinearLayout llPlaceholder,
      @NonNull ProgressBar pbWorking, @NonNull TextView tvDropboxMsg, @NonNull TextView tvMsg,
      @NonNull View view2, @NonNull View view7) {
    this.rootView = rootView;
    this.ImageView01 = ImageView01;
    this.View03 = View03;
    this.btnContinue = btnContinue;
    this.btnDropbox = btnDropbox;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.content = content;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.footerSpace = footerSpace;
    this.headerSpacer = headerSpacer;
    this.imageView2 = imageView2;
    this.ivLogo = ivLogo;
    this.llBottonButtons = llBottonButtons;
    this.llPlaceholder = llPlaceholder;
    this.pbWorking = pbWorking;
    this.tvDropboxMsg = tvDropboxMsg;
    this.tvMsg = tvMsg;
    this.view2 = view2;
    this.view7 = view7;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root is inflated without container layout params and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches here; that is left to addView below, so the root passed to bind
    // is the inflated layout root in both cases. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // Lookups follow field declaration order, which is sorted with capitalised names first. When
      // several ids are missing, only the earliest in this order is reported; for example,
      // ImageView01 is named ahead of btnLogin.
      id = R.id.ImageView01;
      ImageView ImageView01 = ViewBindings.findChildViewById(rootView, id);
      if (ImageView01 == null) {
        break missingId;
      }

      id = R.id.View03;
      View View03 = ViewBindings.findChildViewById(rootView, id);
      if (View03 == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      TextView btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btnDropbox;
      TextView btnDropbox = ViewBindings.findChildViewById(rootView, id);
      if (btnDropbox == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      // Each lookup's result is cast to the declared type at this assignment, so a view at
      // btnLogin's id that is not a Button throws ClassCastException instead of the missing-view
      // message.
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      TextView btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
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

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llBottonButtons;
      LinearLayout llBottonButtons = ViewBindings.findChildViewById(rootView, id);
      if (llBottonButtons == null) {
        break missingId;
      }

      id = R.id.llPlaceholder;
      LinearLayout llPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (llPlaceholder == null) {
        break missingId;
      }

      id = R.id.pbWorking;
      ProgressBar pbWorking = ViewBindings.findChildViewById(rootView, id);
      if (pbWorking == null) {
        break missingId;
      }

      id = R.id.tvDropboxMsg;
      TextView tvDropboxMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvDropboxMsg == null) {
        break missingId;
      }

      id = R.id.tvMsg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.view2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = R.id.view7;
      View view7 = ViewBindings.findChildViewById(rootView, id);
      if (view7 == null) {
        break missingId;
      }

      // Every argument has passed its null check by now. The only remaining failure is the
      // LinearLayout cast of the root, which throws ClassCastException.
      return new LoginBinding((LinearLayout) rootView, ImageView01, View03, btnContinue, btnDropbox,
          btnLogin, btnRegister, content, etEmail, etPassword, footerSpace, headerSpacer, imageView2,
          ivLogo, llBottonButtons, llPlaceholder, pbWorking, tvDropboxMsg, tvMsg, view2, view7);
    }
    // id names the first absent view. Example: if only tvMsg is missing, the seventeen lookups
    // before it succeed, the block breaks at tvMsg, and the message ends with "id/tvMsg"; view2
    // and view7 are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
