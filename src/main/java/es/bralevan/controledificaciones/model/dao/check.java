/*
 * Represents one inspection record that ties a site (obra) to a chapter, a subchapter and a
 * control, with a date, notes and flags. It fetches its photos and voice notes by idCheck, and can
 * re-sort them by the parsed timestamp text. getJSONObject exports the check with a location
 * string built from the three checklist levels, its media and their total size. The static
 * countAllThatUse overloads count how many checks refer to a control, subchapter or chapter, which
 * the isInUse methods of those classes rely on.
 */
package es.bralevan.controledificaciones.model.dao;

import android.database.Cursor;
import android.util.Log;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.model.db.TableDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class check extends basedao {
    /**
     * These references are filled by basedao.load from the idObra, idControl, idSubcapitulo and
     * idCapitulo columns, and they are null when the referenced row does not exist.
     */
    public obra obra;
    public control control;
    public subcapitulo subcapitulo;
    public capitulo capitulo;
    public int flags;
    /**
     * Kept as text, which the date filters parse with Utils.dateOnlyFromSimpleString.
     */
    public String fecha;
    public String notas;
    public String prid;

    public check(TableDef tdef) {
        super(tdef);
    }

    /**
     * Loads the photos whose idCheck equals this check's id, ordered by the filename column.
     */
    public ArrayList<foto> fotos() {
        ArrayList<foto> fotos = new ArrayList<>();
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbFoto", false);
        Cursor c = adapter.fetchAllRows("idCheck=" + this.id, "filename");
        while (!c.isAfterLast()) {
            fotos.add((foto) basedao.load(dbManager, adapter, c));
            c.moveToNext();
        }
        c.close();
        return fotos;
    }

    /**
     * Sorts by parsed timestamp; a photo whose timestamp cannot be parsed is placed before those
     * whose timestamp can.
     */
    public ArrayList<foto> ordered_fotos() {
        ArrayList<foto> fotos = fotos();
        Collections.sort(fotos, new Comparator<foto>() {
            @Override
            public int compare(foto a, foto b) {
                Date da = Utils.dateFromHumanString(a.timestamp);
                Date db = Utils.dateFromHumanString(b.timestamp);
                // Two unparseable timestamps compare equal, and Collections.sort is stable, so
                // such photos keep their filename order.
                if (da == null) return db == null ? 0 : -1;
                if (db == null) return 1;
                return da.compareTo(db);
            }
        });

        return fotos;
    }

    /**
     * Loads the voice notes whose idCheck equals this id, ordered by the raw text of the timestamp
     * column.
     */
    public ArrayList<notavoz> grabaciones() {
        ArrayList<notavoz> grabaciones = new ArrayList<>();
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbNotavoz", false);
        Cursor c = adapter.fetchAllRows("idCheck=" + this.id, "timestamp");
        while (!c.isAfterLast()) {
            grabaciones.add((notavoz) basedao.load(dbManager, adapter, c));
            c.moveToNext();
        }
        c.close();
        return grabaciones;
    }

    /**
     * Applies the same rule as ordered_fotos: unparseable timestamps go first, and ties keep the
     * query order.
     */
    public ArrayList<notavoz> ordered_grabaciones() {
        ArrayList<notavoz> notas = grabaciones();
        Collections.sort(notas, new Comparator<notavoz>() {
            @Override
            public int compare(notavoz a, notavoz b) {
                Date da = Utils.dateFromHumanString(a.timestamp);
                Date db = Utils.dateFromHumanString(b.timestamp);
                if (da == null) return db == null ? 0 : -1;
                if (db == null) return 1;
                return da.compareTo(db);
            }
        });

        return notas;
    }

    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            int size = 0;
            // The format is orden@title@uid for the chapter, the subchapter and the control,
            // joined by |, for example 1.0@Estructura@u1|2.0@Forjados@u2|3.0@Armado@u3. All three
            // references must be loaded, because only a JSONException is caught here.
            String loc =
                    capitulo.orden + "@" + capitulo.titulo + "@" + capitulo.uid + "|" +
                            subcapitulo.orden + "@" + subcapitulo.titulo + "@" + subcapitulo.uid + "|" +
                            control.orden + "@" + control.descripcion + "@" + control.uid;
            ArrayList<foto> fotos = fotos();
            JSONArray jfotos = new JSONArray();
            for (foto f : fotos) {
                jfotos.put(f.getJSONObject());
                // size adds up the size of every photo and voice note, and is written out as the
                // check's size.
                size += f.size;
            }
            ArrayList<notavoz> grabaciones = grabaciones();
            JSONArray jgrabaciones = new JSONArray();
            for (notavoz n : grabaciones) {
                jgrabaciones.put(n.getJSONObject());
                size += n.size;
            }

            j.put("location", loc);
            j.put("fecha", fecha);
            j.put("notas", notas);
            j.put("flags", flags);
            j.put("prid", prid);
            j.put("fotos", jfotos);
            j.put("grabaciones", jgrabaciones);
            j.put("size", size);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }

        return j;
    }

    /**
     * Returns the first photo whose prid equals the given one, or null if none does; the photos
     * are reloaded from the database on every call.
     */
    public foto getFotoWithPrid(String prid) {
        ArrayList<foto> fotos = fotos();
        for (foto f : fotos) {
            if (f.prid.equals(prid)) return f;
        }

        return null;
    }

    public notavoz getNotaVozWithPrid(String prid) {
        ArrayList<notavoz> notavoz = grabaciones();
        for (notavoz n : notavoz) {
            if (n.prid.equals(prid)) return n;
        }

        return null;
    }

    /**
     * Counts through the cursor's row count alone, without loading any rows.
     */
    static public int countAllThatUse(control c) {
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbCheck", false);
        Cursor cr = adapter.fetchAllRows("idControl=" + c.id, null);
        int num = cr.getCount();
        cr.close();
        return num;
    }

    static public int countAllThatUse(subcapitulo s) {
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbCheck", false);
        Cursor cr = adapter.fetchAllRows("idSubcapitulo=" + s.id, null);
        int num = cr.getCount();
        cr.close();
        return num;
    }

    static public int countAllThatUse(capitulo c) {
        DbManager dbManager = App.getInstance().getDbManager();
        GenericTableAdapter adapter = dbManager.getNewGenericTableAdapter("tbCheck", false);
        Cursor cr = adapter.fetchAllRows("idCapitulo=" + c.id, null);
        int num = cr.getCount();
        cr.close();
        return num;
    }
}
