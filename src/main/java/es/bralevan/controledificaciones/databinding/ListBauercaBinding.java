/*
 * Wraps the list_bauerca layout, whose root is itself the DragSortListView. bind therefore does no
 * child lookup: it casts the root and stores the same object as both root and list.
 */
package es.bralevan.controledificaciones.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.mobeta.android.dslv.DragSortListView;

import es.bralevan.controledificaciones.R;

public final class ListBauercaBinding implements ViewBinding {
  @NonNull
  private final DragSortListView rootView;

  @NonNull
  public final DragSortListView list;

  private ListBauercaBinding(@NonNull DragSortListView rootView, @NonNull DragSortListView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public DragSortListView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListBauercaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListBauercaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_bauerca, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListBauercaBinding bind(@NonNull View rootView) {
    // With no lookup to dereference rootView, this explicit check is what turns a null argument
    // into an NPE whose message is "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // list and the root are one object. A root of any other class throws ClassCastException here.
    DragSortListView list = (DragSortListView) rootView;

    return new ListBauercaBinding((DragSortListView) rootView, list);
  }
}
