/*
 * Holds one received file row tied to an obra, a capitulo and optionally a tag. It serializes the
 * row to JSON, giving capitulo and tag by their uid.
 */
package es.bralevan.controledificaciones.model.dao;

import android.util.Log;

import es.bralevan.controledificaciones.model.db.TableDef;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class recibido extends basedao {

    public obra obra;
    public capitulo capitulo;
    public tag tag;
    public String filename;
    public String timestamp;
    public String type;
    public String nombre;
    public String notas;
    public String prid;
    public int size;
    public int dbuploaded;

    public recibido(TableDef td) {
        super(td);
    }


    /**
     * Null text fields are skipped, and size and dbuploaded are always written. capitulo is always
     * written, so it must be set before calling. A tag, when present, goes out as a one-element
     * tags array: tag uid x gives tags [x].
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            if(filename != null) obj.put("filename", filename);
            if(nombre != null) obj.put("nombre", nombre);
            if(notas != null) obj.put("notas", notas);
            if(prid != null) obj.put("prid", prid);
            if(type != null) obj.put("type", type);
            obj.put("size", size);
            obj.put("dbuploaded", dbuploaded);
            obj.put("capitulo", capitulo.uid);
            if(timestamp != null) obj.put("timestamp", timestamp);
            if(tag != null) {
                JSONArray jatags = new JSONArray();
                jatags.put(tag.uid);
                obj.put("tags", jatags);
            }
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }
        return obj;
    }
}
