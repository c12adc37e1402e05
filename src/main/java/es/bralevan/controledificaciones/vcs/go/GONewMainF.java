/*
 * Shows a list that merges the obras stored in the local database with the obra summaries returned
 * by the backup web service, marks each row with a sync status, and lets the user open, create,
 * delete or restore obras. refreshItems fetches the backup list and deletes local obras the server
 * reports as deleted. It then runs fillTableWithObras on a background AsyncTask and hands the rows
 * to replaceListAfterRefresh, which builds a fresh ObrasAndBackupsAdapter. Each row is a
 * RowDataHolder whose syncstatus decides both the icon drawn in getView and what a tap does in
 * onListItemClick. The adp field is replaced on every completed refresh and is read by the click,
 * edit and unwind handlers.
 */
package es.bralevan.controledificaciones.vcs.go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelin.misc.DummyMenu;
import com.cymelin.misc.JXP;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.R;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.BDObject;
import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.documento;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.BDOArrayAdapter;
import es.bralevan.controledificaciones.vcs.EditableLF;
import es.bralevan.controledificaciones.vcs.FrameAC;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GONewMainF extends EditableLF {

    /**
     * Returns every obra in the local database through obra.allObras().
     */
    ArrayList<obra> ObrasInDB () {
        return obra.allObras();
    }

    /**
     * Builds the list rows by pairing each local obra with at most one backup summary. Each local
     * obra first gets a row with its counts and a status taken from its own dates. If a matching
     * backup exists, that status and several fields are overwritten from it. Backups left
     * unmatched become backup-only rows at the end. obras_backup is null when the backup list
     * could not be fetched, and then only local rows are produced.
     */
    private ArrayList fillTableWithObras(ArrayList<obra> obras_phone, ArrayList<JSONObject> obras_backup) {
        ArrayList itemList = new ArrayList();

        // Works on a shallow copy so matched backups can be removed without changing the caller's
        // list; a null backup list becomes an empty one, so the matching loop below finds nothing.
        ArrayList sobraWork = obras_backup != null ? (ArrayList)obras_backup.clone() : new ArrayList();
        Iterator i = obras_phone.iterator();
        while (i.hasNext()) {
            obra the_obra = (obra) i.next();
            // Totals are summed over all checks of the obra: two checks with 3 and 1 fotos give
            // contChecks 2 and contFotos 4.
            Iterator ite = the_obra.allChecks().iterator();
            int contFotos = 0;
            int contAudios = 0;
            int contChecks = 0;
            while (ite.hasNext()) {
                contChecks++;
                check the_check = (check) ite.next();
                contFotos += the_check.fotos().size();
                contAudios += the_check.grabaciones().size();
            }
            // The row date is update_date, falling back to creation_date when update_date is
            // missing or yields null; with neither, the subtitle shows "---".
            Date obra_date = null;
            if (the_obra.update_date != null) obra_date = Utils.getDateFromISOString(the_obra.update_date);
            if (obra_date == null && the_obra.creation_date != null)
                obra_date = Utils.getDateFromISOString(the_obra.creation_date);
            boolean backed_up = false;
            // Without a backup match, the row counts as backed up only when backedup_date equals
            // the row date exactly; a backup date earlier or later leaves backed_up false.
            if (the_obra.backedup_date != null && obra_date != null) {
                Date date_bak = Utils.getDateFromISOString(the_obra.backedup_date);
                if (!date_bak.after(obra_date))
                    if (date_bak.compareTo(obra_date) == 0)
                        backed_up = true;
            }
            // A local row carries the obra id and table name tbObra, a human-readable date
            // subtitle, syncstatus 1 when backed up and 0 otherwise, no notifications and no
            // backup data until a match is found.
            RowDataHolder the_row = new RowDataHolder(the_obra.nombre,
                    obra_date != null ? Utils.getDateTimeAsHumanString(obra_date) : "---", the_obra.id, "tbObra", contFotos, contAudios, contChecks, backed_up ? 1 : 0, the_obra.uuid, the_obra.coordenadas, 0, null);
            itemList.add(the_row);

            Iterator j;
            JSONObject jo = null;
            boolean found_in_bak = false;
            // Linear search; the break stops at the first matching backup, so each local obra
            // takes at most one backup entry.
            for (j = sobraWork.iterator(); j.hasNext(); ) {
                jo = (JSONObject) j.next();
                if (!isObraSameAsBackup(the_obra, jo))
                    continue;
                found_in_bak = true;
                // Runs before the comparison so that an obra matched only by name gets the backup
                // uuid assigned and saved before compareObraToBackup looks at its uuid.
                maybeFixObraFromBackup(the_obra, jo);

                int comp_value = compareObraToBackup(the_obra, jo);
                // Maps the comparison to the status read by getView and onListItemClick: 0 gives 1
                // (in sync, check icon), -1 gives 2 (backup ahead, download icon), and any other
                // value gives 0 (no icon).
                int syncstatus = comp_value == 0 ? 1 : (comp_value == -1 ? 2 : 0);
                the_row.syncstatus = syncstatus;
                the_row.backup_id = JXP.i(jo, "id");
                the_row.uuid_obra = JXP.s(jo, "uuid_obra");
                the_row.coordenadas = JXP.s(jo, "coordenadas");
                the_row.num_notifications = JXP.i(jo, "num_notifications");
                // When the backup is ahead, the row shows the backup's counts and its date_updated
                // instead of the local ones, so it reflects the backup copy.
                if (syncstatus == 2 || syncstatus == 3) {
                    the_row.nmchecks = JXP.i(jo, "nmchecks");
                    the_row.nmfotos = JXP.i(jo, "nmfotos");
                    the_row.nmgrabaciones = JXP.i(jo, "nmgrabaciones");
                    the_row.setSubtitle(Utils.getDateTimeAsHumanString(Utils.getDateFromISOString(JXP.s(jo, "date_updated"))));
                }

                // Keeping the summary lets the No option of the delete dialog rebuild a
                // backup-only row from it, and lets doRestore pass it to the import.
                the_row.setBackup_data(jo);

                break;
            }

            // The matched backup is removed here, after the for loop has ended, so its iterator is
            // not changed while in use and the final loop sees only backups with no local
            // counterpart.
            if (found_in_bak)
                sobraWork.remove(jo);
        }

        // Every unmatched backup becomes a row with syncstatus 3, appended after all local rows.
        i = sobraWork.iterator();
        while (i.hasNext()) {
            JSONObject obra_backed_up = (JSONObject) i.next();
            itemList.add(rowFromBackup(obra_backed_up));
        }

        return itemList;
    }

    /**
     * Builds a backup-only row. Id -1 and a null table name mark it as having no local record, and
     * syncstatus is 3. The subtitle is the raw date_updated string, which getView parses as ISO
     * when the human-format parse fails.
     */
    public RowDataHolder rowFromBackup (JSONObject obra_backed_up) {
        RowDataHolder the_row = new RowDataHolder(JXP.s(obra_backed_up, "nombre"), JXP.s(obra_backed_up, "date_updated"), -1, null, JXP.i(obra_backed_up, "nmfotos"), JXP.i(obra_backed_up, "nmgrabaciones"), JXP.i(obra_backed_up, "nmchecks"), 3, JXP.s(obra_backed_up, "uuid_obra"), JXP.s(obra_backed_up, "coordenadas"), JXP.i(obra_backed_up, "num_notifications"), obra_backed_up);
        // backup_id is set after construction because the constructor resets it to -1; doRestore
        // reads it to fetch the full backup.
        the_row.backup_id = JXP.i(obra_backed_up, "id");
        return the_row;
    }

    /**
     * Acts only on an obra without uuid, which isObraSameAsBackup matched by name. It adopts the
     * backup uuid and, if unset, the backup date as backedup_date, then writes the obra with
     * saveWithSetDirty(db, false). Obras that already have a uuid are left untouched.
     */
    public void maybeFixObraFromBackup (obra the_obra, JSONObject obra_backed_up) {
        if (the_obra.uuid == null) {
            the_obra.uuid = JXP.s(obra_backed_up, "uuid_obra");
            if (the_obra.backedup_date == null) the_obra.backedup_date = JXP.s(obra_backed_up, "date_updated");
            DbManager dbmanager = App.getInstance().getDbManager();
            SQLiteDatabase db = dbmanager.getWritableDatabase();
            the_obra.saveWithSetDirty(db, false);
        }
    }

    /**
     * Obras with a uuid match on uuid, ignoring case; obras without one fall back to an exact,
     * case-sensitive name match.
     */
    public boolean isObraSameAsBackup (obra the_obra, JSONObject obra_backed_up) {
        if (the_obra.uuid == null) {
            if (the_obra.nombre.equals(JXP.s(obra_backed_up, "nombre")))
                return true;
            return false;
        } else
            return the_obra.uuid.equalsIgnoreCase(JXP.s(obra_backed_up, "uuid_obra"));
    }

    /**
     * The caller reads -1 as the backup being ahead and 0 as both copies being equal. With a uuid,
     * the result comes from Utils.compareTruncatedDates on the local update_date and the backup
     * date_updated.
     */
    public int compareObraToBackup (obra the_obra, JSONObject obra_backed_up) {
        int ret = 0;
        Date backup_date = Utils.getDateFromISOString(JXP.s(obra_backed_up, "date_updated"));

        // fillTableWithObras calls maybeFixObraFromBackup first, and that method fills a null uuid
        // from the backup, so from there this branch runs only if that backup value was itself
        // null.
        if (the_obra.uuid == null) {
            int nmchecks = JXP.i(
                    obra_backed_up, "nmchecks");
            // Compares check counts instead of dates: 5 checks in the backup and 3 locally give
            // -1, 3 and 5 give 1, and equal counts give 0.
            ret = nmchecks > the_obra.numChecks() ? -1 : (nmchecks < the_obra.numChecks() ? 1 : 0);
            if (ret <= 0) {
                // Unless the local copy is ahead, the obra takes the current time on a tie or the
                // backup date when the backup is ahead, plus the backup uuid; these changes stay
                // in memory, as nothing is saved here.
                the_obra.update_date = Utils.getDateTimeAsISOString((ret == 0) ? new Date() : backup_date);
                the_obra.uuid = JXP.s(obra_backed_up, "uuid_obra");
            }
        } else
            ret = Utils.compareTruncatedDates(Utils.getDateFromISOString(the_obra.update_date), Utils.getDateFromISOString(JXP.s(obra_backed_up, "date_updated")));

        return ret;
    }

    /**
     * Root view inflated in onCreateView; replaceListAfterRefresh passes it to setAdapter.
     */
    View the_view;

    /**
     * Draws the merged rows with the row_backup layout and handles deletion: shouldRemove asks the
     * user what to delete, and onDeleteItem removes local media files and the database record.
     */
    class ObrasAndBackupsAdapter extends BDOArrayAdapter {

        ObrasAndBackupsAdapter (ArrayList items) {
            super(true, items);
            editPlaceholder = "Nueva Obra";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the RowViewHolder stored in a recycled view's tag, so findViewById runs only
            // when a row layout is inflated.
            RowViewHolder holder = null;
            if (convertView != null) {
                holder = (RowViewHolder) convertView.getTag();
            }
            else {
                LayoutInflater inflater = (LayoutInflater)GONewMainF.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_backup, parent, false);

                holder = new RowViewHolder();
                holder.trash = (ImageView) convertView.findViewById(R.id.imgDelete);
                holder.accesory = (ImageView) convertView.findViewById(R.id.imgAccesory);
                holder.tvTitle =  (TextView) convertView.findViewById(R.id.title);
                holder.tvSubtitle =  (TextView) convertView.findViewById(R.id.subtitle);
                holder.tvFotos =  (TextView) convertView.findViewById(R.id.nmFotos);
                holder.tvCheks = (TextView) convertView.findViewById(R.id.nmChecks);
                holder.tvAudios = (TextView) convertView.findViewById(R.id.nmAudios);
                holder.tvNotifications = (TextView) convertView.findViewById(R.id.nmNotifications);
                holder.ivCheck = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.ivNotifications =  (ImageView) convertView.findViewById(R.id.ivNotifications);
                convertView.setTag(holder);
            }

    	    RowDataHolder obra = (RowDataHolder) getItem(position);
    	    // Local rows hold a human-readable date and backup-only rows an ISO string, so both
    	    // formats are tried; if neither parses, the subtitle shows "---".
    	    Date theDate = Utils.dateFromHumanString(obra.getSubtitle());
    	    if (theDate == null)
    	    	theDate = Utils.getDateFromISOString(obra.getSubtitle());

    	    if (theDate != null)
    	    	holder.tvSubtitle.setText(Utils.getDateTimeAsHumanString(theDate));
    	    else
    	    	holder.tvSubtitle.setText("---");
    	    holder.tvFotos.setText(""+obra.nmfotos);
    	    holder.tvCheks.setText(""+obra.nmchecks);
    	    holder.tvAudios.setText(""+obra.nmgrabaciones);
    	    // The notification count and its icon are shown only for a positive count and hidden
    	    // with GONE otherwise, so a recycled view never keeps an old badge.
    	    if (obra.num_notifications > 0) {
	    		holder.tvNotifications.setText(""+obra.num_notifications);
	    		holder.tvNotifications.setVisibility(View.VISIBLE);
                holder.ivNotifications.setVisibility(View.VISIBLE);
    	    } else {
	    		holder.tvNotifications.setVisibility(View.GONE);
                holder.ivNotifications.setVisibility(View.GONE);
    	    }
    	    // Status 0 shows no icon, 1 a check mark and 2 a download mark; any other value, 3 for
    	    // backup-only rows, shows a download mark on a row faded to 0.3 alpha. Every branch
    	    // sets the row alpha because convertView may come from a faded row.
    	    if (obra.syncstatus == 0) {
            	holder.ivCheck.setAlpha(1.0f);
            	holder.ivCheck.setVisibility(View.INVISIBLE);
            	convertView.setAlpha(1.0f);
    	    } else if (obra.syncstatus == 1) {
            	holder.ivCheck.setAlpha(1.0f);
            	holder.ivCheck.setVisibility(View.VISIBLE);
	    		holder.ivCheck.setImageResource(R.mipmap.ic_check);
            	convertView.setAlpha(1.0f);
    	    } else if (obra.syncstatus == 2) {
            	holder.ivCheck.setAlpha(1.0f);
            	holder.ivCheck.setVisibility(View.VISIBLE);
	    		holder.ivCheck.setImageResource(R.mipmap.ic_download);
            	convertView.setAlpha(1.0f);
    	    } else {
            	holder.ivCheck.setVisibility(View.VISIBLE);
	    		holder.ivCheck.setImageResource(R.mipmap.ic_download);
            	convertView.setAlpha(0.3f);
    	    }

            // The trash icon shows only in editing mode; its tag carries the position so its click
            // listener can tell which row it belongs to.
            holder.trash.setVisibility(editing ? View.VISIBLE : View.GONE);
            holder.trash.setTag(position);
            holder.trash.setOnClickListener(trashClick);
            holder.tvTitle.setText(obra.getTitle());
            holder.accesory.setImageResource(R.mipmap.ic_action_next_item);
            holder.accesory.setVisibility(View.VISIBLE);
            holder.position = position;

            return convertView;	
        }

        /**
         * Rows with a local record (id 0 or more) first have every foto and audio file of each
         * check, and every documento file, deleted from storage; the obra is then deleted from the
         * database. Backup-only rows with id -1 are only dropped from the list. Always returns
         * true.
         */
        @Override
        public boolean onDeleteItem(int position, Object item) {
            StorageManager manager = StorageManager.getManager();

            DbManager dbmanager = App.getInstance().getDbManager();
            RowDataHolder obra_del = (RowDataHolder)item;
            if (obra_del.getId() >= 0) {
                // Reloads the full obra from tbObra by id, since the row holds only summary
                // counts.
                obra obratodelete = (obra)basedao.load(dbmanager, dbmanager.getNewGenericTableAdapter("tbObra", false), obra_del.getId());
                Iterator i = obratodelete.allChecks().iterator();
                while (i.hasNext()) {
                    check chk = (check) i.next();
                    Iterator ik = chk.fotos().iterator();
                    while (ik.hasNext()) {
                        foto a_foto = (foto) ik.next();
                        manager.deleteFile(StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_FOTO), a_foto.filename);
                    }

                    ik = chk.grabaciones().iterator();
                    while (ik.hasNext()) {
                        notavoz a_notavoz = (notavoz) ik.next();
                        manager.deleteFile(StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_AUDIO), a_notavoz.filename);
                    }
                }

                Iterator id = obratodelete.allDocumentos().iterator();
                while (id.hasNext()) {
                    documento a_docu = (documento) id.next();
                    manager.deleteFile(StorageManager.MediaType.localPrefix(StorageManager.MediaType.MEDIA_DOCUMENTO), a_docu.filename);
                }

                SQLiteDatabase db = dbmanager.getWritableDatabase();
                obratodelete.delete(db);

            }

            items.remove(item);
            return true;
        }

        /**
         * Shows a confirmation dialog instead of removing the row directly; its buttons remove the
         * row through listView.removeItem, and the method always returns false. The wording and
         * the choices depend on whether the row has a local record (syncstatus below 3) or exists
         * only in the backup.
         */
        @Override
        public boolean shouldRemove(final int which) {
            RowDataHolder obra = (RowDataHolder)getItem(which);

            AlertDialog.Builder builder = new AlertDialog.Builder(GONewMainF.this.getActivity());
            // Local rows get three choices: Si deletes locally and on the server, No deletes only
            // locally and keeps the backup visible, Cancelar does nothing.
            if (obra.syncstatus < 3)
                builder.setTitle("Control de Edificaciones").setMessage("Se borrará la obra del repositorio local. ¿Quiere borrarla también de todos sus dispositivos y copias de seguridad?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                // Looks the row up again at the index captured when the dialog
                                // opened.
                                RowDataHolder obra_2_del = (RowDataHolder)adp.getItem(which);

                                listView.removeItem(which, 0.0f);
                                // The server delete is keyed on the backup uuid, and its result is
                                // ignored; the row has already left the list.
                                App.getInstance().getWS().CE_delete_obra_uuid(obra_2_del.getUuid_obra(), new WS.WSRunnable() {
                                    @Override
                                    public void onComplete (JSONObject json, Response response) {}
                                    @Override
                                    public void onFailure (int code, String errMsg, Response response) {}
                                });

                            }
                        }).setNeutralButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                RowDataHolder obra_2_bak = (RowDataHolder)adp.getItem(which);
                                listView.removeItem(which, 0.0f);
                                // If the obra had a matching backup, a backup-only row with
                                // syncstatus 3 is added in its place so it can still be restored;
                                // without backup data nothing replaces it.
                                if (obra_2_bak.backup_data != null) {
                                    RowDataHolder the_row = rowFromBackup(obra_2_bak.backup_data);
                                    adp.addItem(the_row);
                                }
                            }
                        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        }).setInverseBackgroundForced(true);
            else
                builder.setTitle("Control de Edificaciones").setMessage("¿Desea realmente eliminar la obra de la copia de seguridad, y de todos sus dispositivos?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                RowDataHolder obra_2_del = (RowDataHolder)adp.getItem(which);
                                listView.removeItem(which, 0.0f);

                                // Only for backup-only rows. The adapter redraws its rows once
                                // the delete succeeds, and on failure nothing happens.
                                App.getInstance().getWS().CE_delete_obra_uuid(obra_2_del.getUuid_obra(), new WS.WSRunnable() {
                                    @Override
                                    public void onComplete (JSONObject json, Response response) {
                                        ObrasAndBackupsAdapter.this.refreshItems();
                                    }
                                    @Override
                                    public void onFailure (int code, String errMsg, Response response) {}
                                });

                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        }).setInverseBackgroundForced(true);



            // builder.show() creates and displays the dialog, which must happen before
            // findViewById can reach its message view to center the text.
            AlertDialog alert = builder.show();

            TextView messageText = (TextView)alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            alert.show();

            return false;

        }
    }

    /**
     * Caches the child views of one row_backup row; getView stores it in the row's tag.
     */
    class RowViewHolder {
        int position;
        TextView tvTitle;
        TextView tvSubtitle;
        TextView tvFotos;
        TextView tvCheks;
        TextView tvAudios;
        TextView tvNotifications;
        ImageView trash;
        ImageView accesory;
        ImageView ivCheck;
        ImageView ivNotifications;
    }


    /**
     * One list row, either a local obra or a backup-only entry. syncstatus is 0 for a local obra
     * not known to be in sync, 1 when in sync, 2 when its backup is ahead and 3 for a backup-only
     * entry.
     */
    class RowDataHolder extends BDObject {
        private String uuid_obra;
        private String coordenadas;
        private int nmfotos;
        private int nmgrabaciones;
        private int nmchecks;
        private int syncstatus;
        private int backup_id;            // solo válido para cosas que vienen del backup
        private int num_notifications;
        private JSONObject backup_data;   // solo válido para cosas que vienen del backup

        public JSONObject getBackup_data () {
            return backup_data;
        }

        public void setBackup_data (JSONObject data) {
            backup_data = data;
        }

        public String getUuid_obra () {
            return uuid_obra;
        }

        public String getCoordenadas () {
            return coordenadas;
        }

        public int getNmfotos () {
            return nmfotos;
        }

        public int getNmgrabaciones () {
            return nmgrabaciones;
        }

        public int getNmchecks () {
            return nmchecks;
        }

        public int getSyncstatus () {
            return syncstatus;
        }

        public int getNum_notifications () {
            return num_notifications;
        }

        /**
         * backup_id is not a parameter and starts at -1; callers set it afterwards when a backup
         * id exists.
         */
        public RowDataHolder (String title, String subtitle, long id, String tablename, int nmfotos, int nmgrabaciones, int nmchecks, int syncstatus, String uuid_obra, String coordenadas, int num_notifications, JSONObject backup_data) {
            super(title, subtitle, id, tablename);
            this.nmfotos = nmfotos;
            this.nmgrabaciones = nmgrabaciones;
            this.nmchecks = nmchecks;
            this.syncstatus = syncstatus;
            this.uuid_obra = uuid_obra;
            this.coordenadas = coordenadas;
            this.backup_id = -1;
            this.backup_data = backup_data;
            this.num_notifications = num_notifications;
        }

    }

    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so a finished
     * backup refreshes the list only while the fragment is resumed.
     */
    App.BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	
        getActivity().getActionBar().setTitle("Gestión Obras");
    	
        the_view = inflater.inflate(R.layout.list_with_pbar, container,
                false);

        getActivity().invalidateOptionsMenu();

        // Reloads the list on each onBackupCompleted broadcast, since a finished backup changes
        // the sync status of rows.
        receiver = new App.BroadcastReceiver() {
            @Override
            public void onBroadcastReceived (final String action, final Map<String, Object> data) {
                if (action.equals("onBackupCompleted")) {
                    refreshItems();
                }
            }
        };

        return the_view;
    }

    /**
     * Dims and disables the list behind a progress bar, then fetches the backup list. Every path,
     * including a null body or a failure, ends in fillTableWithObras on an AsyncTask and then
     * replaceListAfterRefresh, which re-enables the list if the view still exists.
     */
    void refreshItems () {
        // Without a view the list is not shown, and onResume refreshes it when it is again.
        if (getView() == null) return;
        getView().findViewById(R.id.pbProgress).setVisibility(View.VISIBLE);
        getView().findViewById(android.R.id.list).setEnabled(false);
        getView().findViewById(android.R.id.list).setAlpha(0.5f);
        App.getInstance().getWS().CE_list_backups2(new WS.WSRunnable() {
            @Override
            public void onComplete (JSONObject json, Response response) {
                if (json != null) {
                    ArrayList backupObras = new ArrayList();
                    ArrayList deletedGuids = new ArrayList();
                    ArrayList obrasToDelete = new ArrayList();
                    ArrayList existingObras = new ArrayList();
                    try {
                        // Splits the items into uuids the server marks as deleted and live backup
                        // summaries; a JSON error stops parsing silently and keeps what was read
                        // so far.
                        JSONArray map_as_array = json.getJSONArray("items");
                        for (int index = 0; index < map_as_array.length(); index++) {
                            JSONObject backup_item = map_as_array.getJSONObject(index);
                            if (backup_item.getBoolean("deleted"))
                                deletedGuids.add(backup_item.getString("uuid_obra"));
                            else
                                backupObras.add(backup_item);
                        }
                    } catch (JSONException jsone) {
                    }

                    // Local obras whose uuid the server marks as deleted are kept out of the list
                    // and deleted from the database below; the rest are merged with the backups.
                    Iterator i = obra.allObras().iterator();
                    while (i.hasNext()) {
                        obra a_obra = (obra) i.next();
                        if (!deletedGuids.contains(a_obra.uuid))
                            existingObras.add(a_obra);
                        else
                            obrasToDelete.add(a_obra);
                    }

                    // The merge runs in doInBackground off the main thread, and the adapter swap
                    // runs in onPostExecute on it; params[0] holds the local obras and params[1]
                    // the backup summaries.
                    new AsyncTask<ArrayList,Integer,ArrayList<JSONObject>>() {
                        @Override
                        protected ArrayList<JSONObject> doInBackground (ArrayList... params) {
                            return fillTableWithObras(params[0], params[1]);
                        }

                        protected void onPostExecute (ArrayList<JSONObject> items) {
                            replaceListAfterRefresh(items);
                        }
                    }.execute(existingObras, backupObras);
                    // Deletion runs on this thread right after the AsyncTask starts, while the
                    // merge works on existingObras, which excludes these obras.
                    if (obrasToDelete.size() > 0) {
                        DbManager dbmanager = App.getInstance().getDbManager();
                        SQLiteDatabase db = dbmanager.getWritableDatabase();
                        Iterator k = obrasToDelete.iterator();
                        while (k.hasNext()) {
                            obra to_delete = (obra)k.next();
                            to_delete.delete(db);
                        }
                    }
                }
                else {
                    // A null body is treated like a failure: only local obras are listed, with no
                    // backup data.
                    new AsyncTask<ArrayList,Integer,ArrayList<JSONObject>>() {
                        @Override
                        protected ArrayList<JSONObject> doInBackground (ArrayList... params) {
                            return fillTableWithObras(params[0], params[1]);
                        }

                        protected void onPostExecute (ArrayList<JSONObject> items) {
                            replaceListAfterRefresh(items);
                        }
                    }.execute(obra.allObras(), null);
                }
            }

            @Override
            public void onFailure (int code, String errMsg, Response response) {
                // On failure the list still shows local obras: null backups make
                // fillTableWithObras build only local rows, with statuses from their own dates.
                new AsyncTask<ArrayList,Integer,ArrayList<JSONObject>>() {
                    @Override
                    protected ArrayList<JSONObject> doInBackground (ArrayList... params) {
                        return fillTableWithObras(params[0], params[1]);
                    }

                    protected void onPostExecute (ArrayList<JSONObject> items) {
                        replaceListAfterRefresh(items);
                    }
                }.execute(obra.allObras(), null);
            }
        });
    }

    /**
     * Replaces the adapter with a new one holding the merged rows; an empty list switches editing
     * mode on straight away.
     */
    void replaceListAfterRefresh (ArrayList<JSONObject> items) {
        adp = new ObrasAndBackupsAdapter(items);

        setAdapter(adp, the_view);
        if (adp.getCount() == 0) adp.setEditing(true);

        // Called from onPostExecute, which can run after the fragment has left its activity or
        // lost its view, so both are checked before the menu and the list controls are touched.
        Activity owner = getActivity();
        if (owner != null) {
            owner.invalidateOptionsMenu();
            View v = getView();
            if (v != null) {
                v.findViewById(R.id.pbProgress).setVisibility(View.INVISIBLE);
                v.findViewById(android.R.id.list).setEnabled(true);
                v.findViewById(android.R.id.list).setAlpha(1.0f);
            }
        }
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // In editing mode a tap opens GODefObraF: for an existing row it passes the row id as
        // idObra, and for a position past the rows it passes no arguments, to create a new obra.
        if (adp.editing) {
            if (position >= 0 && position < adp.getCount()) {
                RowDataHolder the_row = (RowDataHolder) adp.getItem(position);
                Fragment new_frag = new GODefObraF();
                Bundle args = new Bundle();
                args.putLong("idObra", the_row.getId());
                new_frag.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, new_frag, this, null);
            } else {
                // In restricted mode a new obra is refused once the list has any row; backup-only
                // rows count too, since getCount includes them.
                if (App.getInstance().inRestrictedMode() && adp.getCount() >= 1) {
                    Utils.showFullVersionAlert(getActivity(), "Necesita la versión completa de la aplicación para poder definir más de una obra");
                    return;
                }
                Fragment new_frag = new GODefObraF();
                Bundle args = new Bundle();
                new_frag.setArguments(args);
                ((FrameAC) getActivity()).performTransition(1, new_frag, this, null);

            }
        }
        else {
            if (position >= 0 && position < adp.getCount()) {
                RowDataHolder the_row = (RowDataHolder) adp.getItem(position);
                // Rows whose local copy is not behind its backup (status 0 or 1) open GOObraMenuF;
                // rows whose backup is ahead or that exist only in the backup (2 or 3) start a
                // restore instead.
                if (the_row.syncstatus == 0 || the_row.syncstatus == 1) {
                    Fragment new_frag = new GOObraMenuF();
                    Bundle args = new Bundle();
                    args.putLong("idObra", the_row.getId());
                    args.putLong("num_notifications", the_row.num_notifications);
                    new_frag.setArguments(args);
                    ((FrameAC) getActivity()).performTransition(1, new_frag, this, null);
                } else
                    doRestore (the_row);
            }
        }
    }

    /**
     * Passes menu items the superclass does not handle to onActionSelected, and always reports the
     * item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (!super.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            onActionSelected(id);
        }
        return true;
    }

    @Override
    public boolean onActionSelected(int id) {
        if (!super.onActionSelected(id)) {
            // The edit action toggles editing mode, and row dragging is enabled exactly while
            // editing.
            if (id == R.id.edit) {
                adp.setEditing(!adp.editing);
                listView.setDragEnabled(adp.editing);
            }
        }
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
        // Registered before refreshItems, so a backup that finishes during the reload triggers
        // another refresh.
        App.getInstance().addToBroadcastReceivers(receiver);

        refreshItems();

    }

    @Override
    public void onPause() {
        App.getInstance().removeFromBroadcastReceivers(receiver);
        super.onPause();
    }

    /**
     * refreshItems only starts an asynchronous reload, so adp is still the current adapter for the
     * calls that follow.
     */
    @Override
    public void unWindFromFragment(Fragment frag) {
        super.unWindFromFragment(frag);
        refreshItems();
        adp.setEditing(false);
        getActivity().invalidateOptionsMenu();
        // With editing now off and the position equal to adp.getCount(), the range check fails, so
        // onListItemClick opens no fragment and only its superclass handler sees this call.
        onListItemClick(null, null, adp.getCount(), 0);
    }

    @Override
    public DummyMenu getMenu () {
        return super.getMenu();
    }

    /**
     * Downloads the full backup by backup_id and imports it into the local database with the row's
     * uuid and backup summary, then reloads the list; on failure nothing changes.
     */
    void doRestore (final RowDataHolder bdo) {
        App.getInstance().getWS().CE_read_backup(bdo.backup_id, new WS.WSRunnable() {
            @Override
            public void onComplete (JSONObject json, Response response) {
                if (json != null) {
                    App.getInstance().importObraFromJSON(json, bdo.uuid_obra, bdo.getBackup_data());
                    refreshItems();
                }
            }

            @Override
            public void onFailure (int code, String errMsg, Response response) {}
        });

    }

}
