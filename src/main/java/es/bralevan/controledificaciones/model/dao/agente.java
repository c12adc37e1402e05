/*
 * Holds one row of the agent table as public fields, which basedao's reflective loader fills, and
 * turns its text fields into a JSON object for export.
 */
package es.bralevan.controledificaciones.model.dao;

import android.util.Log;

import es.bralevan.controledificaciones.model.db.TableDef;

import org.json.JSONException;
import org.json.JSONObject;

public class agente extends basedao {
    public obra obra;
    public String cargo;
    public String nombre;
    public String email;
    public String telefono;
    public String empresa;
    public String notas;

    public agente(TableDef tdef) {
        super(tdef);
    }

    /**
     * Each null text field is left out of the JSON rather than written as null, and the linked
     * obra and the id are never exported; a put failure is only logged, so a partly filled object
     * can be returned.
     */
    public JSONObject getJSONObject() {
        JSONObject j = new JSONObject();
        try {
            if (cargo != null) j.put("cargo", cargo);
            if (email != null) j.put("email", email);
            if (empresa != null) j.put("empresa", empresa);
            if (nombre != null) j.put("nombre", nombre);
            if (notas != null) j.put("notas", notas);
            if (telefono != null) j.put("telefono", telefono);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON:" + e.toString());
        }
        return j;
    }
}
