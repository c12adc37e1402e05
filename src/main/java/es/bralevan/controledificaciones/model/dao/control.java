/*
 * Represents one control item inside a subchapter: a description, an ordering value and a uid. Its
 * uid is derived from the chapter title, the subchapter title and its own description.
 * checksDeObra loads the checks that a site has for this control, with the same optional
 * modified-only filter and inclusive date bounds that capitulo uses. The class also exports itself
 * as JSON and takes its description and order from JSON. It can list every control by orden and
 * look one up by uid.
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

import org.json.JSONException;
import org.json.JSONObject;

public class control extends basedao {
    public subcapitulo subcapitulo;
    public String descripcion;
    public float orden;
    /**
     * Set once, on the first save, from the MD5 of the chapter title, the subchapter title and the
     * description, and used by getFromMD5.
     */
    public String uid;
    public int flags;

    public control(TableDef tdef) {
        super(tdef);
    }

    /**
     * Builds the full list of matching checks only to return its size.
     */
    public int numChecksDeObra(obra o, boolean only_modified) {
        return checksDeObra(o, only_modified).size();
    }

    public ArrayList checksDeObra(obra o, boolean only_modified) {
        return checksDeObra(o, only_modified, null, null);
    }

    public ArrayList checksDeObra(obra o, boolean only_modified, Date start, Date end) {
        DbManager dbManager = App.getInstance().getDbManager();
        String args = "idObra=" + o.id + " and idControl=" + this.id;
        if (only_modified) {
            args += " and flags != 0";
        }
        GenericTableAdapter adapter = App.getInstance().getDbManager().getNewGenericTableAdapter("tbCheck", false);
        ArrayList<check> lista = new ArrayList<check>();
        Cursor c = adapter.fetchAllRows(args, "fecha");

        while (!c.isAfterLast()) {
            check b = (check) basedao.load(dbManager, adapter, c);
            // && binds tighter than ||, so a check is skipped when it falls before start or after
            // end. Both bounds are inclusive, and a null bound is ignored.
            if (start != null && start.compareTo(Utils.dateOnlyFromSimpleString(b.fecha)) > 0 ||
                (end != null && end.compareTo(Utils.dateOnlyFromSimpleString(b.fecha)) < 0)) {
                c.moveToNext();
                continue;
            }
            c.moveToNext();
            lista.add(b);
        }
        c.close();
        return lista;
    }

    public static control getFromSearch(String search) {
        DbManager dbManager = App.getInstance().getDbManager();
        return (control) basedao.load(dbManager, dbManager.getNewGenericTableAdapter("tbControl", false), search);
    }

    /**
     * Returns every control sorted by orden.
     */
    public static List<control> allControles() {
        ArrayList<control> all = new ArrayList<>();
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbControl", false);
        Cursor c = adapter.fetchCustomQuery("*", "tbControl", null, "orden");
        while (!c.isAfterLast()) {
            all.add((control) basedao.load(dbManager, adapter, c));
            c.moveToNext();
        }
        c.close();
        return all;
    }

    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();

        try {
            j.put("orden", orden);
            // Unlike uid, descripcion is written without a null check; a null value with
            // org.json's put leaves the key out.
            j.put("descripcion", descripcion);
            if (uid != null) j.put("uid", uid);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }

        return j;
    }

    /**
     * Returns false only when a description is already set and the incoming description and orden
     * both equal the current ones. Otherwise it copies both and returns true.
     */
    public boolean updateFromJson(JSONObject data) {
        if (descripcion != null) {
            if (JXP.s(data, "descripcion").compareTo(descripcion) == 0 &&
                    JXP.f(data, "orden") == orden) {
                return false;
            }
        }
        descripcion = JXP.s(data, "descripcion");
        orden = JXP.f(data, "orden");
        return true;
    }

    public Boolean isInUse() {
        return check.countAllThatUse(this) > 0;
    }

    @Override
    public boolean save(SQLiteDatabase db) {
        if (uid == null) {
            // For example, Estructura|Forjados|Armado is hashed. subcapitulo and its capitulo must
            // be loaded at this point, and renaming any of the three later keeps the old uid.
            uid = Utils.md5(String.format("%s|%s|%s", subcapitulo.capitulo.titulo, subcapitulo.titulo, this.descripcion));
        }
        return super.save(db);
    }

    public static control getFromMD5(DbManager dbManager, SQLiteDatabase db, String md5) {
        // Escapamos las comillas simples del valor buscado.
        return (control) basedao.load(dbManager, dbManager.getNewGenericTableAdapter("tbControl", db), String.format("uid = '%s'", String.valueOf(md5).replace("'", "''")));
    }
}
