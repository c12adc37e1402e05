/*
 * Holds one stored document row linked to an obra and turns it into a JSON object for export.
 * Optional text fields are left out when null, while the size and upload counters are always
 * written.
 */
package es.bralevan.controledificaciones.model.dao;

import android.util.Log;

import es.bralevan.controledificaciones.model.db.TableDef;

import org.json.JSONException;
import org.json.JSONObject;

public class documento extends basedao {

    public obra obra;
    public String filename;
    public String nombre;
    public String type;
    public int size;
    public int dbuploaded;
    public String timestamp;
    public String prid;

    public documento(TableDef td) {
        super(td);
    }

    /**
     * A JSONException is only logged, so the caller may get a partly filled object. The obra link
     * is not serialized.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            if(filename != null) obj.put("filename", filename);
            if(nombre != null) obj.put("nombre", nombre);
            if(prid != null) obj.put("prid", prid);
            if(type != null) obj.put("type", type);
            obj.put("size", size);
            obj.put("dbuploaded", dbuploaded);
            if(timestamp != null) obj.put("timestamp", timestamp);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }
        return obj;
    }
}
