/*
 * Lists the chapters (capitulo rows of tbCapitulo) sorted by orden and showing titulo. Rows can be
 * added in place, deleted after confirmation, reordered by dragging in edit mode, and tapped to
 * open that chapter's subchapters on tab 0 of the hosting FrameAC. In restricted mode the list is
 * read-only. A broadcast receiver reloads the rows on "databaseRestored", but only while the
 * fragment sits between onResume and onPause.
 */
package es.bralevan.controledificaciones.vcs.bd;

import android.app.AlertDialog;
import android.app.Fragment;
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
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.util.Map;

public class BDCapitulosF extends EditableLF {

    App.BroadcastReceiver receiver;
    public BDCapitulosF(){
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View llv= inflater.inflate(R.layout.list_bauerca, container, false);
        headerText="";
        getActivity().getActionBar().setTitle("Capítulos");
        // Restricted mode makes the list non-editable; otherwise it shows an in-place new row
        // labelled "Nuevo capítulo".
        setAdapter(new DAOAdapter(mActivity,dbm,dbm.getTableDef("tbCapitulo"), null,"orden","titulo",null,App.getInstance().inRestrictedMode()?DAOAdapter.EDITABLE_NO_EDITABLE:
                DAOAdapter.EDITABLE_WITH_NEW_INPLACE,"Nuevo capítulo"){


            // The new chapter's orden is the highest existing orden plus 10. For example, orders
            // 10, 20 and 35 give 45, and an empty list gives 10. The row is saved, appended to
            // items, and the database modification date is updated.
            public boolean onNewItemAdded(CharSequence itemName){
                // determine máx order
                float maxOrd=0;
                for (Object obj:items) {
                    capitulo item=(capitulo)obj;
                    if (item.orden>maxOrd){
                        maxOrd=item.orden;
                    }
                }
                capitulo newItem=new capitulo(BDCapitulosF.this.dbm.getTableDef("tbCapitulo"));
                newItem.titulo=itemName.toString();
                newItem.orden=maxOrd+10;
                newItem.save(BDCapitulosF.this.dbm.getWritableDatabase());
                items.add(newItem);
                App.getInstance().updateDatabaseModDate(null);
                return true;
            }
            // Deletes the row from the database, drops it from items and updates the modification
            // date.
            public boolean  onDeleteItem(int position, Object object){
                basedao item=(basedao)object;
                item.delete(BDCapitulosF.this.dbm.getWritableDatabase());
                items.remove(item);
                App.getInstance().updateDatabaseModDate(null);
                return true;
            }
            // Returns false so the list does not remove the row immediately; it is removed through
            // listView.removeItem only when the user confirms with "Si", and "No" does nothing.
            public boolean shouldRemove(final int which)
            {
                AlertDialog.Builder builder=new AlertDialog.Builder(BDCapitulosF.this.getActivity());
                builder.setTitle("Confirme el borrado").setMessage(
                        "¿Seguro que desea borrar el capítulo?, perderá todos los checks asociados a cualquiera de los puntos de control de cualquier subcapítulo del capítulo borrado, en cualquier obra que se esté usando").
                        setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                    BDCapitulosF.this.listView.removeItem(which, 0);
                            }
                        }).setNeutralButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setInverseBackgroundForced(true);
                AlertDialog ad=builder.show();
                // The message view is looked up after show() because the dialog's views exist only
                // once it is shown; centering it affects only the layout.
                TextView tv=(TextView)ad.findViewById(android.R.id.message);
                tv.setGravity(Gravity.CENTER);
                ad.show();
                return false;
            }
            // Delegates to the adapter's default reordering.
            public void drag(int from, int to) {
                super.drag(from, to);
            }

        },llv);

        // Created fresh on each onCreateView and registered in onResume.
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
     * List position 0 maps to no chapter, so the item index is pos minus 1; for example, tapping
     * position 3 opens item 2. The chapter id is passed as "idCapitulo" to a BDSubcapitulosF
     * pushed onto tab 0.
     */
    public void onListItemClick(ListView l,View v,int pos,long id){
        super.onListItemClick(l, v, pos, id);
        if (--pos>=0){
            capitulo obtenido=(capitulo)adp.getItem(pos);
            Fragment newFrag = new BDSubcapitulosF();
            Bundle bu=new Bundle();
            bu.putLong("idCapitulo",obtenido.id);
            newFrag.setArguments(bu);
            ((FrameAC)getActivity()).performTransition(0, newFrag,this,null);
        }
    }
    /**
     * Always returns true, so the menu item counts as handled whether or not an action matched.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            onActionSelected(item.getItemId());
        }
        return true;
    }
    public boolean onActionSelected(int actionId){
        if (!super.onActionSelected(actionId))
        switch (actionId) {
            // Toggles editing and turns drag-to-reorder on or off to match, so rows can only be
            // dragged while editing.
            case R.id.edit:{
                adp.setEditing(!adp.editing);
                listView.setDragEnabled(adp.editing);
                break;
            }
        }
        return true;
    }
    /**
     * Registering here, and unregistering in onPause, means restore broadcasts reload the list
     * only while it is visible.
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
