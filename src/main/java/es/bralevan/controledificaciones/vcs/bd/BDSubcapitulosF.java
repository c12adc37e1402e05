/*
 * Shows and edits the subchapters of one chapter, whose id comes from the fragment arguments.
 * onCreateView loads that chapter, then builds a list adapter over subchapter rows filtered by
 * that chapter and sorted by order. The adapter's callbacks write each insert and delete straight
 * to the database and keep the adapter's item list in step. Tapping a row opens the control points
 * of that subchapter. A broadcast receiver, registered only between onResume and onPause, reloads
 * the list after a database restore.
 */
package es.bralevan.controledificaciones.vcs.bd;

import android.app.ActionBar;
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
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.vcs.DAOAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.util.ArrayList;
import java.util.Map;

public class BDSubcapitulosF extends EditableLF {
    /**
     * Chapter loaded in onCreateView; each subchapter created here is linked to it.
     */
    capitulo capituloActual;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        View rootView = inflater.inflate(
                R.layout.list_bauerca, container, false);

        // A missing argument falls back to id 0.
        long idCapitulo = getArguments().getLong("idCapitulo", 0);

        GenericTableAdapter ga = dbm.getNewGenericTableAdapter("tbCapitulo", false);
        capituloActual = (capitulo) basedao.load(App.getInstance().getDbManager(), ga, idCapitulo);

        ActionBar ab = getActivity().getActionBar();
        ab.setTitle("Subcapítulos");
        headerText = capituloActual.titulo;

        /** Como estamos editando un maestro-detalle, necesitamos una condición para filtrar los datos. En este
         * caso vamos a filtrar por el capítulo al que pertenece el subcapítulo.
         */
        String where = "idCapitulo="+idCapitulo;


        // In restricted mode the list is read-only; otherwise new rows are typed in place, under
        // the placeholder text given last.
        DAOAdapter adp = new DAOAdapter(mActivity, dbm,dbm.getTableDef("tbSubcapitulo"), where,"orden", "titulo", null,
                App.getInstance().inRestrictedMode()?DAOAdapter.EDITABLE_NO_EDITABLE:DAOAdapter.EDITABLE_WITH_NEW_INPLACE, "Nuevo item") {

            @Override
            public boolean onNewItemAdded(CharSequence s) {

                // The new row goes after the highest existing order: with orders 10, 20 and 35 it
                // gets 45. With no rows, or none above 0, it gets 10.
                float orden = 0;
                for (subcapitulo item:(ArrayList<subcapitulo>)items)
                    if (item.orden > orden) orden = item.orden;


                subcapitulo sc = new subcapitulo(BDSubcapitulosF.this.dbm.getTableDef("tbSubcapitulo"));
                sc.titulo = s.toString();
                sc.orden = orden + 10;
                sc.capitulo = capituloActual;

                // The row is saved before it joins the adapter's list, so the list never shows a
                // row that isn't stored.
                sc.save(BDSubcapitulosF.this.dbm.getWritableDatabase());
                items.add(sc);

                // Every insert or delete records a database change.
                App.getInstance().updateDatabaseModDate(null);

                return true;
            }

            @Override
            public boolean onDeleteItem(int position, Object item) {
                basedao bd = (basedao) item;

                // The row is deleted from the database first, then removed from the adapter's
                // list.
                bd.delete(BDSubcapitulosF.this.dbm.getWritableDatabase());
                items.remove(bd);

                App.getInstance().updateDatabaseModDate(null);

                return true;
            }

            @Override
            public boolean shouldRemove(final int which) {
                // Removal is put off until the user confirms. The method returns false, and only
                // the "Si" button asks the list view to remove the row.
                AlertDialog.Builder builder = new AlertDialog.Builder(BDSubcapitulosF.this.getActivity());
                builder.setTitle("Confirme el borrado")
                        .setMessage("¿Seguro que desea borrar el subcapítulo?, perderá todos los checks asociados a cualquiera de sus puntos de control, en cualquier obra que se esté usando")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                BDSubcapitulosF.this.listView.removeItem(which, 0);
                            }
                        })
                        .setNeutralButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setInverseBackgroundForced(true);

                AlertDialog dialog = builder.show();

                // The message view is looked up only after show(), once the dialog has built its
                // views.
                TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);

                dialog.show();


                return false;
            }
        };

        setAdapter(adp, rootView);


        // Reloads the list when the database has been restored, so stale rows aren't shown.
        receiver = new App.BroadcastReceiver(){

            @Override
            public void onBroadcastReceived(String action,
                                            Map<String, Object> extras) {
                if (action.equals("databaseRestored")){
                    BDSubcapitulosF.this.adp.refreshItems();
                }
            }
        };
        getActivity().invalidateOptionsMenu();
        return rootView;
    }

    App.BroadcastReceiver receiver;



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions the superclass doesn't handle go to onActionSelected. The event is always
        // reported as handled.
        if (!super.onOptionsItemSelected(item))
            onActionSelected(item.getItemId());
        return true;
    }

    @Override
    public boolean onActionSelected(int action) {
        if (!super.onActionSelected(action))
            if (action == R.id.edit){
                adp.setEditing(!adp.editing);
                listView.setDragEnabled(adp.editing);
            }


        return true;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Positions are shifted down by one, so the first list row (index 0) opens nothing.
        position -= 1;
        if (position >=0){
            if (App.getInstance().inRestrictedMode())
                Utils.showFullVersionAlert(getActivity(),"Necesita la versión completa de la aplicación para poder ver los puntos de control");
            else{
                subcapitulo subcapitulo = (subcapitulo) adp.getItem(position);


                Fragment f = new BDControlesF();

                Bundle p = new Bundle();
                // The control points screen gets only the subchapter id.
                p.putLong("idSubcapitulo", subcapitulo.id);
                f.setArguments(p);


                // If this fragment is in master slot 0, it is passed as it is. Otherwise a fresh
                // copy, built from the same arguments, is passed to the transition as well.
                if (((FrameAC)getActivity()).inMaster(this,0)){
                    ((FrameAC)getActivity()).performTransition(0,f, this,null);
                }
                else{
                    BDSubcapitulosF ff = new BDSubcapitulosF();
                    ff.setArguments(getArguments());

                    ((FrameAC)getActivity()).performTransition(0,f, this,ff);
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while the fragment is resumed; onPause removes it again.
        App.getInstance().addToBroadcastReceivers(receiver);
    }

    @Override
    public void onPause() {
        App.getInstance().removeFromBroadcastReceivers(receiver);
        super.onPause();
    }


}
