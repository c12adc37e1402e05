/*
 * Holds one stored voice note row attached to a check, with its duration and title kept as text,
 * and serializes it to JSON for export.
 */
package es.bralevan.controledificaciones.model.dao;

import android.util.Log;

import es.bralevan.controledificaciones.model.db.TableDef;

import org.json.JSONException;
import org.json.JSONObject;

public class notavoz extends basedao {

    public check check;
    public String duracion;
    public String filename;
    public String timestamp;
    public String title;
    public String prid;
    public int size;
    public int dbuploaded;

    public notavoz(TableDef td)
    {
        super(td);
    }

    /**
     * Each null text field is skipped, while size and dbuploaded are always present and default to
     * 0 when never set. A JSONException is logged and the partial object returned.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            if(duracion != null) obj.put("duracion", duracion);
            if(filename != null) obj.put("filename", filename);
            if(timestamp != null) obj.put("timestamp", timestamp);
            if(title != null) obj.put("title", title);
            if(prid != null) obj.put("prid", prid);
            obj.put("size", size);
            obj.put("dbuploaded", dbuploaded);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON: " + e.toString());
        }
        return obj;
    }
}
