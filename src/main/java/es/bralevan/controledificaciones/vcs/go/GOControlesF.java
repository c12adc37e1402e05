/*
 * Lists the controls of one subcapitulo of an obra and opens the checks screen for the control
 * tapped. onCreateView reads idObra, idCapitulo and idSubcapitulo from the arguments and loads
 * those three records for the title and header. It then installs a DAOAdapter over tbControl,
 * filtered by idSubcapitulo and ordered by orden. Each row's accessory icon comes from that
 * control's check counts for the loaded obra. The list reloads on resume and when a child screen
 * closes, so the icons follow checks changed in GOChecksF.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

public class GOControlesF extends EditableLF {
    obra the_obra;
    /**
     * These ids are read once from the arguments, default to 0 when absent, and are passed on
     * unchanged to GOChecksF in onListItemClick.
     */
    long idCapitulo, idSubcapitulo, idObra;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.list_bauerca, container, false);


        idObra = getArguments().getLong("idObra",0);

        idCapitulo = getArguments().getLong("idCapitulo", 0);
        idSubcapitulo = getArguments().getLong("idSubcapitulo", 0);
        the_obra = (obra) basedao.load(App.getInstance().getDbManager(),
                dbm.getNewGenericTableAdapter("tbObra", false),
                idObra);
        capitulo cap = (capitulo) basedao.load(App.getInstance().getDbManager(),
                dbm.getNewGenericTableAdapter("tbCapitulo", false),
                idCapitulo);
        subcapitulo subs = (subcapitulo) basedao.load(App.getInstance().getDbManager(),
                dbm.getNewGenericTableAdapter("tbSubcapitulo", false),
                idSubcapitulo);

        getActivity().getActionBar().setTitle(the_obra.nombre);
        // The header shows both titles joined by a slash, for example a capitulo "A" and
        // subcapitulo "B" give "A/B".
        headerText =cap.titulo+"/"+subs.titulo;

        setAdapter(new DAOAdapter(getActivity(), dbm, dbm.getTableDef("tbControl"),
                "idSubcapitulo="+idSubcapitulo, "orden", "descripcion",
                null, DAOAdapter.EDITABLE_NO_EDITABLE, "nope"){
            @Override
            public View getView (final int position, View convertView, final ViewGroup parent){

                View v = super.getView(position, convertView, parent);
                // Positions outside the loaded items get the base view untouched, since there is
                // no control to read counts from.
                if (position<0 || position>=items.size()) return v;
                control c = (control)items.get(position);
                final ViewHolder holder = (ViewHolder)v.getTag();
                // A positive count with false shows the icon, and a positive count with true then
                // picks the red exclamation over the accept tick. A zero count sets the icon to
                // GONE, so a recycled row never keeps another control's icon.
                if (c.numChecksDeObra(the_obra, false)>0) {
                    holder.accesory.setVisibility(View.VISIBLE);
                    if (c.numChecksDeObra(the_obra, true)>0){
                        holder.accesory.setImageResource(R.mipmap.exclamation_red_small);
                    } else {
                        holder.accesory.setImageResource(R.mipmap.ic_action_accept_dark);
                    }
                } else  {
                    holder.accesory.setVisibility(View.GONE);
                }
                return v;
            }
        }, view);
        getActivity().invalidateOptionsMenu();
        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // List positions run one ahead of adapter indices, so row 0 (the header) maps to -1 and
        // the guard below ignores it.
        position--;
        if (position<0 || position>=adp.getCount()) return;

        GOChecksF view = new GOChecksF();
        Bundle args = new Bundle();
        args.putLong("idControl", ((control)adp.getItem(position)).id);
        args.putLong("idCapitulo", idCapitulo);
        args.putLong("idSubcapitulo", idSubcapitulo);
        args.putLong("idObra", idObra);
        view.setArguments(args);
        // On a tablet a fresh GOControlesF with the same arguments goes into the transition beside
        // the checks screen; on a phone that slot is null.
        if (App.isTablet()){
            GOControlesF newView = new GOControlesF();
            newView.setArguments(getArguments());
            ((FrameAC)getActivity()).performTransition(1,
                    view, this, newView);
        } else {
            ((FrameAC) getActivity()).performTransition(1, view, this, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here refreshes the icons after checks are edited on the screen opened from
        // this list.
        adp.refreshItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onActionSelected(int action) {
        return super.onActionSelected(action);
    }

    @Override
    public void unWindFromFragment(Fragment f) {
        super.unWindFromFragment(f);
        // On a tablet this list stays beside the closed screen without a resume, so it reloads
        // here too.
        adp.refreshItems();
    }
}
