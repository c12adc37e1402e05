/*
 * Models a subcapitulo row that belongs to a capitulo and groups ordered control rows. It counts
 * the checks of an obra filed under it and loads its controls for the JSON export. It also merges
 * title and order from incoming JSON. Before saving it gives itself a uid derived from its
 * capitulo title and own title, so the same pair always maps to the same key, which getFromMD5
 * then looks up.
 */
package es.bralevan.controledificaciones.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymelin.misc.JXP;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.model.db.TableDef;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class subcapitulo extends basedao {

    public capitulo capitulo;
    public float orden;
    public int flags;
    public String titulo;
    public String uid;

    public subcapitulo(TableDef td) {
        super(td);
    }

    /**
     * Counts with no date bounds on either side.
     */
    public int numChecksDeObra(obra o, boolean soloImportantes) {
        return numChecksDeObra(o, soloImportantes, null, null);
    }

    /**
     * Each matching check is loaded to test its fecha in Java, so the date limits are inclusive. A
     * check is dropped only when it falls strictly before minDate or strictly after maxDate, since
     * compareTo returns 0 on equal dates. A null bound leaves that side open.
     */
    public int numChecksDeObra(obra o, boolean soloImportantes, Date minDate, Date maxDate) {
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbCheck", false);
        String w = "idObra=" + o.id + " and idSubcapitulo=" + this.id;
        // With soloImportantes set, only checks whose flags are nonzero are kept.
        if(soloImportantes)
            w += " and flags != 0";
        Cursor cursor = gta.fetchAllRows(w, "fecha");
        int ret = 0;
        while (!cursor.isAfterLast()) {
            check c = (check)basedao.load(sm, gta, cursor);
            boolean add = true;
            if(minDate != null)
                if(minDate.compareTo(Utils.dateOnlyFromSimpleString(c.fecha)) > 0)
                    add = false;
            if(maxDate != null)
                if(maxDate.compareTo(Utils.dateOnlyFromSimpleString(c.fecha)) < 0)
                    add = false;
            if(add)
                ret++;
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
    }

    public static subcapitulo getFromSearch(String where) {
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbSubcapitulo", false);
        return (subcapitulo) basedao.load(sm, gta, where);
    }

    /**
     * Returns all subcapitulos ordered by orden, with no filter.
     */
    public static List<subcapitulo> allSubcapitulos() {
        ArrayList<subcapitulo> ret = new ArrayList<subcapitulo>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbSubcapitulo", false);
        Cursor cursor = gta.fetchCustomQuery("*", "tbSubcapitulo", null, "orden");
        while (!cursor.isAfterLast()) {
            ret.add((subcapitulo)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns the controls of this subcapitulo, ordered by orden.
     */
    public List<control> controles() {
        ArrayList<control> ret = new ArrayList<control>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbControl", false);
        Cursor cursor = gta.fetchCustomQuery("*", "tbControl", "idSubcapitulo=" + String.valueOf(id), "orden");
        while (!cursor.isAfterLast()) {
            ret.add((control)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return ret;
    }

    /**
     * Each control is queried and serialized here, so the JSON nests the full control list.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("orden", orden);
            if(titulo != null) obj.put("titulo", titulo);
            if(uid != null) obj.put("uid", uid);
            JSONArray controles = new JSONArray();
            for(control c:controles()) {
                controles.put(c.getJSONObject());
            }
            obj.put("controles", controles);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }
        return obj;
    }

    /**
     * Reports a change when titulo was unset or when the incoming titulo or orden differs, then
     * copies both values over in any case. orden is compared exactly as a float, so 1.0 against
     * 1.0 counts as no change.
     */
    public boolean updateFromJson(JSONObject object) {
        boolean cambios = false;
        if(titulo == null || JXP.s(object, "titulo").compareTo(titulo) != 0 || JXP.f(object, "orden") != orden)
            cambios = true;
        titulo = JXP.s(object, "titulo");
        orden = JXP.f(object, "orden");
        return cambios;
    }

    /**
     * Returns true when at least one check uses this subcapitulo.
     */
    public Boolean isInUse() {
        return check.countAllThatUse(this) > 0;
    }

    /**
     * A missing uid is set to the md5 of the capitulo title and own title joined by a bar, so
     * titles A and B hash A|B. This happens before the parent save, so the uid is stored with the
     * row, and capitulo must be set at that point.
     */
    @Override
    public boolean save(SQLiteDatabase db) {
        if(uid == null)
            uid = Utils.md5(String.format("%s|%s",capitulo.titulo,titulo));
        return super.save(db);
    }

    /**
     * Uses the adapter bound to the given database instead of the app-wide default, and doubles
     * single quotes in md5. A null md5 is formatted as uid = 'null'.
     */
    public static subcapitulo getFromMD5(DbManager sm, SQLiteDatabase db, String md5) {
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbSubcapitulo", db);
        String w_tmpl = "uid = '%s'";
        String where = String.format(w_tmpl, md5 != null ? md5.replace("'", "''") : null);
        return (subcapitulo) basedao.load(sm, gta, where);
    }
}
