/*
 * Binds the list_with_pbar layout, a GSFrameLayout holding a DragSortListView and a ProgressBar.
 * The inflate overloads build the tree and defer to bind, which looks up both children before
 * casting the root and creating the holder.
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

import com.mobeta.android.dslv.DragSortListView;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.GSFrameLayout;

public final class ListWithPbarBinding implements ViewBinding {
  @NonNull
  private final GSFrameLayout rootView;

  @NonNull
  public final DragSortListView list;

  @NonNull
  public final ProgressBar pbProgress;

  private ListWithPbarBinding(@NonNull GSFrameLayout rootView, @NonNull DragSortListView list,
      @NonNull ProgressBar pbProgress) {
    this.rootView = rootView;
    this.list = list;
    this.pbProgress = pbProgress;
  }

  @Override
  @NonNull
  public GSFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListWithPbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListWithPbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, if given, only supplies layout params here. Attaching is left to the addView
    // below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.list_with_pbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListWithPbarBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // The list uses the framework id android.R.id.list, not an app id. A missing list is
      // therefore reported through getResourceName as "android:id/list" rather than under this
      // app's package.
      id = android.R.id.list;
      DragSortListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.pbProgress;
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      // The root cast runs only after both children are found, so a missing child is reported
      // before a wrong root type would be.
      return new ListWithPbarBinding((GSFrameLayout) rootView, list, pbProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
