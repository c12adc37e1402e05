/*
 * Inflates the ac_legal layout, or wraps one that is already inflated, and holds typed references
 * to its button, PDF viewer and progress bar. Both inflate overloads end in bind. bind looks up
 * each required child by ID, then either builds the binding through the private constructor or
 * throws naming the first view it could not find. After construction the fields never change, so
 * callers read them straight after inflate or bind.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class AcLegalBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final Button btnAceptar;

  @NonNull
  public final PDFView pdfview;

  @NonNull
  public final ProgressBar progress;

  private AcLegalBinding(@NonNull GSFrameLayout rootView, @NonNull Button btnAceptar,
      @NonNull PDFView pdfview, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.btnAceptar = btnAceptar;
    this.pdfview = pdfview;
    this.progress = progress;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcLegalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AcLegalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the root gets layout parameters from it. Attaching is done
    // below by hand, and a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.ac_legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcLegalBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this block leaves id
    // naming exactly the view that was missing.
    missingId: {
      id = R.id.btnAceptar;
      Button btnAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btnAceptar == null) {
        break missingId;
      }

      id = R.id.pdfview;
      PDFView pdfview = ViewBindings.findChildViewById(rootView, id);
      if (pdfview == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      return new AcLegalBinding((GSFrameLayout) rootView, btnAceptar, pdfview, progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
