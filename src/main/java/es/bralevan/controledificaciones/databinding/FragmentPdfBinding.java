/*
 * Binds the fragment_pdf layout to its GSFrameLayout root, a PDFView and a ProgressBar. inflate
 * builds the tree, and bind returns a binding only when both children are found with those types.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class FragmentPdfBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final PDFView pdfview;

  @NonNull
  public final ProgressBar progress;

  private FragmentPdfBinding(@NonNull GSFrameLayout rootView, @NonNull PDFView pdfview,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.pdfview = pdfview;
    this.progress = progress;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPdfBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is returned detached, with no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the result is the layout root, then adds it to parent only on
    // request; a null parent with true throws.
    View root = inflater.inflate(R.layout.fragment_pdf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPdfBinding bind(@NonNull View rootView) {
    int id;
    // pdfview is checked before progress, so when both are absent id names pdfview.
    missingId: {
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

      // The cast throws ClassCastException unless the root is a GSFrameLayout.
      return new FragmentPdfBinding((GSFrameLayout) rootView, pdfview, progress);
    }
    // getResourceName turns the int ID into its readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
