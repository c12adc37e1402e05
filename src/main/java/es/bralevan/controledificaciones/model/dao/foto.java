/*
 * Holds one stored photo row attached to a check and serializes it to JSON, omitting null text
 * fields and always writing size and dbuploaded.
 */
package es.bralevan.controledificaciones.model.dao;

import android.util.Log;

import es.bralevan.controledificaciones.model.db.TableDef;

import org.json.JSONException;
import org.json.JSONObject;

public class foto extends basedao {

    public check check;
    public String filename;
    public String timestamp;
    public String prid;
    public int size;
    public int dbuploaded;

    public foto(TableDef td)
    {
        super(td);
    }


    /**
     * On a JSONException the error is logged and the keys already added are returned. The check
     * link is not written.
     */
    public JSONObject getJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            if(filename != null) obj.put("filename", filename);
            if(prid != null) obj.put("prid", prid);
            if(timestamp != null) obj.put("timestamp", timestamp);
            obj.put("size", size);
            obj.put("dbuploaded", dbuploaded);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }
        return obj;
    }
}
