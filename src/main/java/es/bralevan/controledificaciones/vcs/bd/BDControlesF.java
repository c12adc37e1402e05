/*
 * Lists the control points (control rows of tbControl) of one subchapter, whose id comes from the
 * "idSubcapitulo" argument, sorted by orden and showing descripcion. The subchapter is loaded
 * first to build the header "chapter title/subchapter title" and to link new controls to it. Rows
 * can be added in place, deleted after confirmation and reordered while editing, unless restricted
 * mode applies. The accessory image is hidden on every row, and tapping a row opens nothing
 * further. As with the chapter list, a receiver reloads the rows on "databaseRestored" between
 * onResume and onPause.
 */
package es.bralevan.controledificaciones.vcs.bd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;

import java.util.Map;

public class BDControlesF extends EditableLF {

    subcapitulo subcapituloActual;
    App.BroadcastReceiver receiver;

    public BDControlesF(){
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View llv= inflater.inflate(R.layout.list_bauerca, container, false);
        // A missing argument yields id 0, which is still used to load the subchapter.
        long idSubcapitulo= getArguments().getLong("idSubcapitulo", 0);
        GenericTableAdapter gdp=dbm.getNewGenericTableAdapter("tbSubcapitulo",false);
        subcapituloActual=(subcapitulo)basedao.load(App.getInstance().getDbManager(), gdp, idSubcapitulo);
        getActivity().getActionBar().setTitle("Puntos de Control");
        // For example, a chapter titled "A" and a subchapter titled "B" give the header "A/B".
        headerText=subcapituloActual.capitulo.titulo+"/"+subcapituloActual.titulo;
        // The filter "idSubcapitulo=<id>" limits the rows to this subchapter, and restricted mode
        // makes the list non-editable.
        setAdapter(new DAOAdapter(mActivity,dbm,dbm.getTableDef("tbControl"),
                "idSubcapitulo="+idSubcapitulo,"orden","descripcion",
                null,App.getInstance().inRestrictedMode()?DAOAdapter.EDITABLE_NO_EDITABLE:DAOAdapter.EDITABLE_WITH_NEW_INPLACE,
                "Nuevo Control"){


            // The maximum orden is taken only over this subchapter's controls, because items holds
            // the filtered rows. For example, orders 10 and 20 give 30, and an empty subchapter
            // gives 10.
            public boolean onNewItemAdded(CharSequence itemName){
                // determine máx order
                float maxOrd=0;
                for (Object obj:items) {
                    control item=(control)obj;
                    if (item.orden>maxOrd){
                        maxOrd=item.orden;
                    }
                }
                control newItem=new control(BDControlesF.this.dbm.getTableDef("tbControl"));
                newItem.descripcion=itemName.toString();
                newItem.orden=maxOrd+10;
                // The subchapter is linked before save so that the stored row belongs to it.
                newItem.subcapitulo=subcapituloActual;
                newItem.save(BDControlesF.this.dbm.getWritableDatabase());
                items.add(newItem);
                App.getInstance().updateDatabaseModDate(null);
                return true;
            }
            // Deletes the row, drops it from items and updates the database modification date.
            public boolean  onDeleteItem(int position, Object object){
                basedao item=(basedao)object;
                item.delete(BDControlesF.this.dbm.getWritableDatabase());
                items.remove(item);
                App.getInstance().updateDatabaseModDate(null);
                return true;
            }
            // Returns false to defer removal; the row is removed through listView.removeItem only
            // after the user confirms with "Si".
            public boolean shouldRemove(final int which)
            {
                AlertDialog.Builder builder=new AlertDialog.Builder(BDControlesF.this.getActivity());
                builder.setTitle("Confirme el borrado").setMessage(
                        "¿Seguro que desea borrar el punto de control?, perderá todos los checks asociados, en cualquier obra que se esté usando").
                        setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    BDControlesF.this.listView.removeItem(which, 0);
                            }
                        }).setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setInverseBackgroundForced(true);
                AlertDialog ad=builder.show();
                TextView tv=(TextView)ad.findViewById(android.R.id.message);
                tv.setGravity(Gravity.CENTER);
                ad.show();
                return false;
            }
            // INVISIBLE keeps the accessory image's space while hiding it, so rows keep their
            // layout without suggesting a deeper level.
            public View getView(int position, View convertView, android.view.ViewGroup parent){
                View r=super.getView(position,convertView,parent);
                r.findViewById(R.id.imgAccesory).setVisibility(View.INVISIBLE);
                return r;
            }


        },llv);

        // Reloads this subchapter's controls when a database restore is broadcast.
        receiver = new App.BroadcastReceiver() {
            public void onBroadcastReceived(String action,Map<String,Object> params) {
                if (action.equals("databaseRestored")){
                    adp.refreshItems();
                }
            }
        };
        getActivity().invalidateOptionsMenu();
        return llv;
    }
    /**
     * Always returns true, so the menu item counts as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            onActionSelected(item.getItemId());
        }
        return true;
    }
    public boolean onActionSelected(int actionId){
        if (!super.onActionSelected(actionId))
        switch (actionId){
            // Toggles editing, and drag-to-reorder follows the editing state.
            case R.id.edit:{
                adp.setEditing(!adp.editing);
                listView.setDragEnabled(adp.editing);
                break;
            }
        }
        return true;
    }
    /**
     * Only the base class handles the tap; no fragment is pushed.
     */
    public void onListItemClick(ListView l,View v,int pos,long id){
        super.onListItemClick(l, v, pos, id);
    }
    /**
     * Registered here and removed in onPause, so broadcasts arrive only while the fragment is
     * resumed.
     */
    public void onResume(){
        super.onResume();
        App.getInstance().addToBroadcastReceivers(receiver);
    }
    public void onPause(){
        App.getInstance().removeFromBroadcastReceivers(receiver);
        super.onPause();
    }

}
