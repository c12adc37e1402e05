/*
 * Lets the user toggle a selection among the agentes of one obra and hand that selection back.
 * setArguments loads the obra, seeds items_selected from the "agentes" argument, and installs a
 * read-only adapter on tbAgente whose rows show a check mark for selected ids. Each tap toggles
 * one id, notifies selAgentesListener and redraws the list. In full mode (compact false) there is
 * a header and a Done action that pops this fragment, returning the ids joined with commas.
 * Compact mode has no menu, so the listener is its only output.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelin.misc.DummyMenu;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GOSelAgentesF extends EditableLF {

    // SELECTION is a Set<Long> with the items selected

    boolean isCompact;
    long idObra;
    obra the_obra;
    /**
     * Ids of the selected agentes. Row binding, the tap handler and both Done paths all read this
     * one set.
     */
    Set<Long> items_selected;
    public interface SelAgentesListener {
        void agentesSelected(Set<Long> what);
    }
    /**
     * Optional. When set, it receives the live set itself after every toggle, not a copy.
     */
    SelAgentesListener selAgentesListener;

    public void setSelAgentesListener(SelAgentesListener listener)
    {
        selAgentesListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.list_bauerca, container, false);

        Bundle args = getArguments();
        if( args!= null ) {
            setArguments(args, view);
        }

        if (!isCompact)
        {
            getActivity().invalidateOptionsMenu();
        }

        return view;
    }

    public void setArguments(Bundle args, View view) {
        super.setArguments(args);

        idObra = args.getLong("idObra", 0);
        // compact defaults to false, which gives the full layout with header, menu and Done
        // action.
        isCompact = args.getBoolean("compact",false);
        the_obra = (obra)basedao.load(App.getInstance().getDbManager(),
                dbm.getNewGenericTableAdapter("tbObra", false),
                idObra);

        items_selected = new HashSet<Long>();
        if (args.containsKey("agentes")) {
            // Ids arrive as Integers and are widened to long, so they must fit in an int; e.g. 7
            // becomes 7L, which matches agente.id in contains.
            for (Integer k : args.getIntegerArrayList("agentes")) {
                items_selected.add(((long)k));
            }
        }

        getActivity().getActionBar().setTitle(the_obra.nombre);
        if (!isCompact)
        {
            // The header is set only in full mode; onListItemClick subtracts one from the position
            // to match.
            headerText = ("Seleccione Agentes");
        }

        DAOAdapter ad = new DAOAdapter(getActivity(), dbm, dbm.getTableDef("tbAgente"),
                "idObra=" + idObra,
                "nombre", "nombre", "email", DAOAdapter.EDITABLE_NO_EDITABLE, null) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The base adapter builds the row. Empresa, telefono and the hidden accessory are
                // touched only in full mode, because the compact layout row_selagente_simple is
                // used otherwise.
                View v = super.getView(position, convertView, parent);

                agente a = (agente)getItem(position);
                if (!isCompact) {
                    ((TextView) v.findViewById(R.id.empresa)).setText(a.empresa);
                    ((TextView) v.findViewById(R.id.message)).setText(a.telefono);
                    v.findViewById(R.id.imgAccesory).setVisibility(View.GONE);
                }

                // INVISIBLE rather than GONE keeps the check's space, so selected and unselected
                // rows stay aligned.
                if (items_selected.contains(a.id)) {
                    v.findViewById(R.id.imgCheck).setVisibility(View.VISIBLE);
                }
                else {
                    v.findViewById(R.id.imgCheck).setVisibility(View.INVISIBLE);
                }
                return v;
            }

            @Override
            public int getRowLayout(int i) {
                return isCompact ? R.layout.row_selagente_simple : R.layout.row_selagente;
            }
        };

        setAdapter(ad, view == null ? getView() : view);

        // An empty list is switched into edit mode.
        if (ad.getCount() == 0) {
            ad.setEditing(true);
        }
    }

    /*---- ListFragment interface ----*/

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (!isCompact) {
            // Skips the header row in full mode; e.g. a tap at position 1 selects item 0.
            position--;
        }
        if ((position >= 0) && (position < adp.getCount())) {
            agente a = (agente)adp.getItem(position);
            // Toggles membership: a second tap on the same agente deselects it.
            if (items_selected.contains(a.id)) {
                items_selected.remove(a.id);
            }
            else {
                items_selected.add(a.id);
            }
            if (selAgentesListener != null)
            {
                selAgentesListener.agentesSelected(items_selected);
            }
            // Refreshes so the check marks are redrawn from items_selected.
            adp.refreshItems();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adp != null) {
            adp.refreshItems();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!isCompact) {
            inflater.inflate(R.menu.done_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Compact mode handles no menu items.
        if (isCompact) {
            return false;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId = item.getItemId();
        final ArrayList<Object> selected_ids = new ArrayList<>();
        // Done returns the selection, e.g. ids {3, 8} become "3,8" (HashSet order is not fixed).
        // Any other item the superclass leaves unhandled also pops, returning an empty string.
        if (itemId == R.id.done) {
            selected_ids.addAll(items_selected);
        }
        ((FrameAC)getActivity()).popAndReturResult(1, Utils.join(",", selected_ids));
        return true;
    }

    @Override
    public DummyMenu getMenu() {
        // Tablets get Done as a button, where phones have it in the options menu.
        DummyMenu m = super.getMenu();
        // Adds the Done button only in full mode, matching the options menu.
        if (!isCompact) {
            m.addItem(R.id.done, R.mipmap.ic_action_accept);
        }
        return m;
    }

    @Override
    public boolean onActionSelected(int id) {
        // Returns the selection as the Done menu item does.
        if (!isCompact && id == R.id.done) {
            ((FrameAC)getActivity()).popAndReturResult(1, Utils.join(",", new ArrayList<Object>(items_selected)));
            return true;
        }
        return super.onActionSelected(id);
    }

    @Override
    public void unWindFromFragment(Fragment f) {
        super.unWindFromFragment(f);
    }
}
