/*
 * Shows the list of works from tbObra that the current user may report on; when one is tapped, it
 * opens GIConfInformeF for that work, passing the work's id as the idObra argument.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

public class GIObrasF extends EditableLF {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        headerText = "Seleccione la Obra de la que quiera el informe";
        getActivity().getActionBar().setTitle("Informes");
        View v = inflater.inflate(R.layout.list_bauerca, container, false);

        // With a logged-in user, the filter shows works with no owner plus that user's works,
        // doubling single quotes in the name so it stays one SQL string literal; with no user,
        // only works with no owner appear.
        String owner = App.getInstance().usernameOrNull();

        adp = new DAOAdapter(
                mActivity,
                dbm,
                dbm.getTableDef("tbObra"),
                owner!=null?("owner is null or owner == '"+owner.replace("'", "''")+"'"):("owner is null"),
                "orden", "nombre", "direccion", 0, "") {

            @Override
            public int getRowLayout(int ndx) {
                return R.layout.row_with_subtitle;
            }
        };
        setAdapter(adp, v);
        // Asks the activity to rebuild its options menu for this screen.
        getActivity().invalidateOptionsMenu();

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 is not an adapter item, so list positions are shifted down by one, and
        // tapping position 0 does nothing.
        int itemIndex = position-1;
        if(itemIndex<0) return;
        GIConfInformeF el_fragmento = new GIConfInformeF();
        Bundle arguments = new Bundle();
        arguments.putLong("idObra", ((obra)adp.getItem(itemIndex)).id);
        el_fragmento.setArguments(arguments);
        ((FrameAC)getActivity()).performTransition(2, el_fragmento, this, null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



}
