/*
 * Represents one chapter of the checklist: a title, an ordering value and a uid derived from the
 * title. It counts the checks that a site has under this chapter, optionally only modified ones
 * and within a date range. It lists its subchapters in orden order and exports itself with those
 * subchapters nested as JSON. It also takes its title and order from JSON. The first save fixes
 * the uid, which getFromMD5 later uses to find the same chapter again.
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

public class capitulo extends basedao {
    public String titulo;
    public float orden;
    public int flags;
    public int unrestricted;
    /**
     * Set once, from the MD5 of titulo, on the first save, and used by getFromMD5 to match
     * chapters.
     */
    public String uid;

    public capitulo(TableDef tdef) {
        super(tdef);
    }

    public int numChecksDeObra(obra o, boolean only_modified) {
        return numChecksDeObra(o, only_modified, null, null);
    }

    /**
     * Both bounds are inclusive and are compared with the check's fecha reduced to a date, so a
     * check dated on the start or end day itself is counted. A null bound is not applied.
     */
    public int numChecksDeObra(obra o, boolean only_modified, Date start, Date end) {
        int numchecks = 0;

        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbCheck", false);
        String args = "idObra=" + o.id + " and idCapitulo=" + this.id;
        if (only_modified) {
            // Only checks whose flags are nonzero count as modified.
            args += " and flags != 0";
        }
        Cursor c = adapter.fetchAllRows(args, "fecha");
        check b;
        while (!c.isAfterLast()) {
            // Each row is fully loaded, including its referenced obra, control, subchapter and
            // chapter, even though only fecha is read.
            b = (check) basedao.load(dbManager, adapter, c);
            if (start != null && start.compareTo(Utils.dateOnlyFromSimpleString(b.fecha)) > 0) {
                c.moveToNext();
                continue;
            }
            if (end != null && end.compareTo(Utils.dateOnlyFromSimpleString(b.fecha)) < 0) {
                c.moveToNext();
                continue;
            }

            numchecks++;
            c.moveToNext();
        }
        c.close();
        return numchecks;
    }

    /**
     * orden and unrestricted are always written, while titulo and uid only when set. The
     * subchapters are queried from the database again on every call.
     */
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();

        try {
            j.put("orden", orden);
            if (titulo != null) j.put("titulo", titulo);
            if (uid != null) j.put("uid", uid);
            j.put("unrestricted", unrestricted);
            JSONArray subcapitulos = new JSONArray();
            for (subcapitulo sc : subcapitulos()) {
                subcapitulos.put(sc.getJSONObject());
            }
            j.put("subcapitulos", subcapitulos);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }

        return j;
    }

    public static capitulo getFromSearch(String search) {
        DbManager dbManager = App.getInstance().getDbManager();
        return (capitulo) basedao.load(dbManager, dbManager.getNewGenericTableAdapter("tbCapitulo", false), search);
    }

    /**
     * Returns every chapter sorted by orden.
     */
    public static List<capitulo> allCapitulos() {
        ArrayList<capitulo> all = new ArrayList<>();
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbCapitulo", false);
        Cursor c = adapter.fetchCustomQuery("*", "tbCapitulo", null, "orden");
        while (!c.isAfterLast()) {
            all.add((capitulo) basedao.load(dbManager, adapter, c));
            c.moveToNext();
        }
        c.close();
        return all;
    }

    /**
     * Queries by this.id, so a chapter that has not been saved yet looks for idCapitulo=-1.
     */
    public List<subcapitulo> subcapitulos() {
        List<subcapitulo> all = new ArrayList<>();
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbSubcapitulo", false);
        Cursor c = adapter.fetchCustomQuery("*", "tbSubcapitulo", "idCapitulo=" + this.id, "orden");
        while (!c.isAfterLast()) {
            all.add((subcapitulo) basedao.load(dbManager, adapter, c));
            c.moveToNext();
        }
        c.close();
        return all;
    }

    /**
     * Returns false only when a title is already set and both the incoming title and orden equal
     * the current ones, with orden compared exactly as floats. A chapter without a title always
     * takes the values and returns true.
     */
    public boolean updateFromJson(JSONObject data) {
        if (titulo != null) {
            if (JXP.s(data, "titulo").compareTo(titulo) == 0 &&
                    JXP.f(data, "orden") == orden) {
                return false;
            }
        }
        titulo = JXP.s(data, "titulo");
        orden = JXP.f(data, "orden");
        return true;
    }

    public Boolean isInUse() {
        // True as soon as any check row refers to this chapter's id.
        return check.countAllThatUse(this) > 0;
    }

    @Override
    public boolean save(SQLiteDatabase db) {
        // The uid is only derived when missing, so renaming a saved chapter keeps its old uid.
        if (uid == null) {
            uid = Utils.md5(titulo);
        }
        return super.save(db);
    }

    public static capitulo getFromMD5(DbManager dbManager, SQLiteDatabase db, String md5) {
        // Escapamos las comillas simples del valor buscado.
        return (capitulo) basedao.load(dbManager, dbManager.getNewGenericTableAdapter("tbCapitulo", db), String.format("uid = '%s'", String.valueOf(md5).replace("'", "''")));
    }
}
