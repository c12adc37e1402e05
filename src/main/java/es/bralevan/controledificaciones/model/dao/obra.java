/*
 * Models an obra record and gathers everything stored under it: checks, agentes, documentos,
 * recibidos, and the photos and voice notes reached through its checks. Each query asks the
 * app-wide DbManager for a fresh table adapter and filters by this row's id. It then turns every
 * cursor row into a typed object through basedao.load before closing the cursor. getJSONObject
 * builds the export tree from those lists. The date and existence helpers reload the same lists on
 * every call rather than caching them, and the static search helpers return obras filtered by a
 * raw SQL where clause.
 */
package es.bralevan.controledificaciones.model.dao;

import android.database.Cursor;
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

public class obra extends basedao {

    //------------------------------------------------------------------------------------------------------------------------------
    // Flags para objetos de tipo OBRA
    public final static int FLAG_DROPBOX_BY_OBRA     = 0x00000001;
    //------------------------------------------------------------------------------------------------------------------------------

    public float orden;
    public String direccion;
    public String coordenadas;
    public String creation_date;
    public String update_date;
    public String nombre;
    /**
     * When null, the export JSON falls back to nombre for this key.
     */
    public String nombre_inicial;
    public String info;
    public String uuid;
    public String backedup_date;
    public String owner;
    /**
     * Bit set written unchanged into the export JSON; FLAG_DROPBOX_BY_OBRA is one of its bits.
     */
    public int flags;

    public obra(TableDef td)
    {
        super(td);
    }

    /**
     * Counts matching rows through the cursor size without building any objects.
     */
    public int numChecks() {
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbCheck", false);
        String w = "idObra=" + id;
        Cursor cursor = gta.fetchAllRows(w, null);
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }

    /**
     * The loop reads before moving, so it relies on fetchAllRows returning a cursor already placed
     * on the first row, and on an empty result already being after the last row.
     */
    public ArrayList<check> allChecks() {
        ArrayList<check> allchecks = new ArrayList<check>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbCheck", false);
        String w = "idObra=" + id;
        Cursor cursor = gta.fetchAllRows(w, null);
        while (!cursor.isAfterLast()) {
            allchecks.add((check) basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allchecks;
    }


    /**
     * Uses the same row-by-row load as allChecks, over tbAgente.
     */
    public ArrayList<agente> allAgentes() {
        ArrayList<agente> allagentes = new ArrayList<agente>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbAgente", false);
        String w = "idObra=" + id;
        Cursor cursor = gta.fetchAllRows(w, null);
        while (!cursor.isAfterLast()) {
            allagentes.add((agente)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allagentes;
    }

    /**
     * Returns documents in query order; documentExists scans this list.
     */
    public ArrayList<documento> allDocumentos() {
        ArrayList<documento> alldocs = new ArrayList<documento>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbDocumento", false);
        String w = "idObra=" + id;
        Cursor cursor = gta.fetchAllRows(w, null);
        while (!cursor.isAfterLast()) {
            alldocs.add((documento)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return alldocs;
    }

    /**
     * Returns received files in whatever order the query gives; recibidos() is the variant sorted
     * by timestamp.
     */
    public ArrayList<recibido> allRecibidos() {
        ArrayList<recibido> allrecibidos = new ArrayList<recibido>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbRecibido", false);
        String w = "idObra=" + id;
        Cursor cursor = gta.fetchAllRows(w, null);
        while (!cursor.isAfterLast()) {
            allrecibidos.add((recibido)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allrecibidos;
    }

    /**
     * Photos belong to checks, not directly to the obra, so the query joins tbFoto with tbCheck
     * and keeps photos whose check has this idObra. The where text is completed with the id, so id
     * 7 gives f.idcheck = c._id AND c.idObra = 7.
     */
    public ArrayList<foto> allFotos() {
        ArrayList<foto> allfotos = new ArrayList<foto>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbFoto", false);
        String w = "f.idcheck = c._id AND c.idObra";
        Cursor cursor = gta.fetchCustomQuery("*", "tbFoto f,tbCheck c", w + " = " + String.valueOf(id), null);
        while (!cursor.isAfterLast()) {
            allfotos.add((foto)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allfotos;
    }

    /**
     * Voice notes are reached the same way, joining tbNotavoz to tbCheck on idcheck.
     */
    public ArrayList<notavoz> allGrabaciones() {
        ArrayList<notavoz> allgrabaciones = new ArrayList<notavoz>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbNotavoz", false);
        String w = "nv.idcheck = c._id AND c.idObra";
        Cursor cursor = gta.fetchCustomQuery("*", "tbNotavoz nv,tbCheck c", w + " = " + String.valueOf(id), null);
        while (!cursor.isAfterLast()) {
            allgrabaciones.add((notavoz) basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allgrabaciones;
    }

    /**
     * SQLite computes count(*) over the same join as allFotos, so the single result row holds the
     * total in column 0. That column is read without moving, relying on the cursor starting on its
     * row.
     */
    public int numFotos() {
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbFoto", false);
        Cursor cursor = gta.fetchCustomQuery("count(*)", "tbFoto f,tbCheck c", "f.idcheck = c._id AND c.idObra = " + String.valueOf(id), null);
        int num = 0;
        if(cursor != null)
            num = cursor.getInt(0);
        cursor.close();
        return num;
    }

    /**
     * Runs the same counting query as numFotos, over the voice-note join.
     */
    public int numGrabaciones() {
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbNotavoz", false);
        String w = "nv.idcheck = c._id AND c.idObra";
        Cursor cursor = gta.fetchCustomQuery("count(*)", "tbNotavoz nv,tbCheck c", w + " = " + String.valueOf(id), null);
        int num = 0;
        if(cursor != null)
            num = cursor.getInt(0);
        cursor.close();
        return num;
    }

    /**
     * Sums the size fields of every photo and voice note under the obra, loading both lists in
     * full. For example, photos of 100 and 250 plus a note of 50 give 400.
     */
    public int getMediaSize() {
        int ret = 0;
        ArrayList<foto> fotos = allFotos();
        for(foto f:fotos) {
            ret+=f.size;
        }
        ArrayList<notavoz> notas = allGrabaciones();
        for(notavoz n:notas) {
            ret+=n.size;
        }
        return ret;
    }

    /**
     * Builds the export tree with one array each for checks, agentes, documentos and recibidos,
     * each element coming from that object's own getJSONObject.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        JSONArray jchecks = new JSONArray();
        JSONArray jagentes = new JSONArray();
        JSONArray jdocumentos = new JSONArray();
        JSONArray jrecibidos = new JSONArray();
        int obra_size = 0;
        for(check ch:allChecks()) {
            JSONObject chjson = ch.getJSONObject();
            jchecks.put(chjson);
            // The obra size is the sum of the size values reported in each check's JSON, not a
            // separate query.
            obra_size += JXP.i(chjson, "size").intValue();
        }
        for(agente ag:allAgentes()) {
            JSONObject agjson = ag.getJSONObject();
            jagentes.put(agjson);
        }
        for(documento doc:allDocumentos()) {
            JSONObject djson = doc.getJSONObject();
            jdocumentos.put(djson);
        }
        for(recibido rec:allRecibidos()) {
            JSONObject rjson = rec.getJSONObject();
            jrecibidos.put(rjson);
        }
        // org.json drops a key put with a null value, so unset fields such as info or coordenadas
        // are absent rather than written as null.
        try {
            obj.put("uuid_obra", uuid);
            obj.put("direccion", direccion);
            obj.put("nombre", nombre);
            obj.put("flags", flags);
            obj.put("nombre_inicial", (nombre_inicial!=null)?nombre_inicial:nombre);
            obj.put("info", info);
            obj.put("checks", jchecks);
            obj.put("size", obra_size);
            obj.put("agentes", jagentes);
            obj.put("documentos", jdocumentos);
            obj.put("recibidos", jrecibidos);
            obj.put("date_created", creation_date);
            obj.put("date_updated", update_date);
            obj.put("coordenadas", coordenadas);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON: " + e.toString());

        }
        return obj;
    }

    /**
     * Loads one obra matching the where clause through basedao.load; the clause reaches SQL as
     * given.
     */
    public static obra getFromSearch(String where) {
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbObra", false);
        return (obra) basedao.load(sm, gta, where);
    }

    /**
     * Returns every tbObra row matching the raw where clause, in query order.
     */
    public static ArrayList<obra> search(String where) {
        ArrayList<obra> allobras = new ArrayList<obra>();
        DbManager sm = App.getInstance().getDbManager();
        GenericTableAdapter gta = sm.getNewGenericTableAdapter("tbObra", false);
        Cursor cursor = gta.fetchCustomQuery("*", "tbObra", where, null);
        while (!cursor.isAfterLast()) {
            allobras.add((obra)basedao.load(sm, gta, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return allobras;
    }

    /**
     * Lists obras with no owner and, when a user name is known, also those owned by that user.
     * Single quotes in the name are doubled for the SQL literal, so a'b becomes owner == 'a''b'.
     */
    public static ArrayList<obra> allObras() {
        String username = App.getInstance().usernameOrNull();
        String search = "owner is null";
        if(username != null)
            search += " or owner == '" + username.replace("'", "''") + "'";
        return search(search);
    }

    /**
     * Starts from the current time and lowers it to the earliest check fecha, photo timestamp or
     * voice note timestamp. The result is therefore never later than now, and with no checks it is
     * simply now.
     */
    public Date minumumDate() {
        Date ret = new Date();
        ArrayList<check> lc = allChecks();
        for(check c : lc) {
            // Check dates are parsed as day-only strings, while media timestamps use the
            // human-format parser.
            Date cfecha = Utils.dateOnlyFromSimpleString(c.fecha);
            if(cfecha.before(ret))
                ret = cfecha;
            ArrayList<foto> lf = c.fotos();
            for(foto f : lf) {
                Date fdate = Utils.dateFromHumanString(f.timestamp);
                if(fdate.before(ret))
                    ret = fdate;
            }
            ArrayList<notavoz> ln = c.grabaciones();
            for(notavoz n : ln) {
                Date ndate = Utils.dateFromHumanString(n.timestamp);
                if(ndate.before(ret))
                    ret = ndate;
            }
        }
        return ret;
    }

    /**
     * Starts from minumumDate rather than from now, so the latest date found can lie in the past;
     * with no checks the result is the current time. All checks and their media are walked twice,
     * once inside minumumDate.
     */
    public Date maximumDate() {
        Date ret = minumumDate();
        ArrayList<check> lc = allChecks();
        for(check c : lc) {
            Date cfecha = Utils.dateOnlyFromSimpleString(c.fecha);
            if(cfecha.after(ret))
                ret = cfecha;
            ArrayList<foto> lf = c.fotos();
            for(foto f : lf) {
                Date fdate = Utils.dateFromHumanString(f.timestamp);
                if(fdate.after(ret))
                    ret = fdate;
            }
            ArrayList<notavoz> ln = c.grabaciones();
            for(notavoz n : ln) {
                Date ndate = Utils.dateFromHumanString(n.timestamp);
                if(ndate.after(ret))
                    ret = ndate;
            }
        }
        return ret;
    }

    /**
     * Makes an exact, case-sensitive match on the agent name over a fresh load of all agentes.
     */
    public boolean agentExists(String nombre) {
        for(agente a: allAgentes()) {
            if(a.nombre.equals(nombre))
                return true;
        }
        return false;
    }

    /**
     * Matches the stored filename exactly; each call reloads all documents.
     */
    public boolean documentExists(String filename) {
        for(documento a: allDocumentos()) {
            if(a.filename.equals(filename))
                return true;
        }
        return false;
    }

    /**
     * Matches the stored filename exactly; each call reloads all received files.
     */
    public boolean recibidoExists(String filename) {
        for (recibido r : allRecibidos()) {
            if (r.filename.equals(filename))
                return true;
        }
        return false;
    }

    /**
     * Returns the first check whose prid equals the argument, or null when none does.
     */
    public check getCheckWithPrid(String prid) {
        for (check c : allChecks()) {
            if (c.prid.equals(prid))
                return c;
        }
        return null;
    }

    /**
     * Returns the received files of this obra with timestamp passed as the query's ordering
     * argument, unlike allRecibidos.
     */
    public List<recibido> recibidos() {
        ArrayList<recibido> recs = new ArrayList<recibido>();
        DbManager dm = App.getInstance().getDbManager();
        GenericTableAdapter gta = dm.getNewGenericTableAdapter("tbRecibido", false);
        Cursor c = gta.fetchCustomQuery("*", "tbRecibido", "idObra=" + String.valueOf(id), "timestamp");
        while(!c.isAfterLast()) {
            recs.add((recibido) basedao.load(dm, gta, c));
            c.moveToNext();
        }
        c.close();
        return recs;
    }
}
