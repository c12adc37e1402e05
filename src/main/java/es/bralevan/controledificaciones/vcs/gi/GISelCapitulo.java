/*
 * Lists the tbCapitulo rows ordered by orden and showing titulo, then returns the chosen row's id
 * to the previous screen through FrameAC. The action bar title and the tab index to report back
 * come from the arguments. Without arguments the title stays empty and tab 0 is used.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

public class GISelCapitulo extends EditableLF
{
    int currentTab=0;
    String title="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater,container,savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            this.title = bundle.getString("title");
            this.currentTab = bundle.getInt("tab");
        }
        headerText="Seleccione capítulo";
        // Needs the activity to have an action bar. A bundle that lacks "title" sets title to null
        // before this call.
        getActivity().getActionBar().setTitle(title);
        View v=inflater.inflate(R.layout.list_bauerca, container, false);

        // The adapter reads tbCapitulo through the inherited dbm, sorts by orden and shows titulo
        // in each row.
        adp=new DAOAdapter(mActivity,dbm,dbm.getTableDef("tbCapitulo"), null, "orden", "titulo", null, 0, "");
        setAdapter(adp,v);
        getActivity().invalidateOptionsMenu();
        return v;
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l,v,position,id);
        // Position 0 returns nothing, so only rows from position 1 onward produce a result.
        if(position-1<0) return;
        FrameAC fac = (FrameAC) getActivity();
        // Pops this screen and passes the row id as a string together with the tab index from the
        // arguments; the activity must be a FrameAC.
        fac.popAndReturResult(currentTab,""+id);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
