/*
 * Supplies an empty detail view by inflating the dummy layout.
 */
package es.bralevan.controledificaciones.vcs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.bralevan.controledificaciones.R;

/**
 * Empty detail placeholder of SplitFrameAC.
 */
public class DummyF extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.dummy, container, false);
    }
}
