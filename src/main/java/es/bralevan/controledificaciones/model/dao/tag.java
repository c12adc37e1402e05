/*
 * Holds one row of the tag table (orden, titulo, uid) and maps each of four fixed tag numbers to a
 * fixed uid string. getTagUidFromNumber turns a number into a uid, getTagFromNumber builds a where
 * clause from that uid and loads the row through basedao.load, and getTagNumber goes the other way
 * from a loaded row's uid. getJSONObject exports the row for other code.
 */
package es.bralevan.controledificaciones.model.dao;

import android.util.Log;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.model.db.TableDef;

import org.json.JSONException;
import org.json.JSONObject;

public class tag extends basedao
{
	/**
	 * Numbers 0 to 3 identify the four fixed tags. getTagUidFromNumber and getTagNumber convert
	 * between these and the TAG_UID_ values, so both methods must change together.
	 */
	public static final int TAG_NUMBER_SUMINISTROS = 0;
	public static final int TAG_NUMBER_CALIDAD = 1;
	public static final int TAG_NUMBER_ENSAYOS = 2;
	public static final int TAG_NUMBER_OBRA_ACABADA = 3;
	
	// Estos uids no deberían cambiar!
	public static final String TAG_UID_SUMINISTROS = "bf1b957d870a5a8cabc5ebbb080f645b";
	public static final String TAG_UID_CALIDAD = "b4ccea3df606b7df662eb191337cdc9f";
	public static final String TAG_UID_ENSAYOS = "62778c23253f33489e5c430bfca3d325";
	public static final String TAG_UID_OBRA_ACABADA = "87b27dcf33c5f5d55807ee80f53fe363";

	public float orden;
	public String titulo;
	public String uid;
	
	
	public tag(TableDef table_def) 
	{
		super(table_def);
	}
	
	/**
	 * Leaves out any null field and never writes orden. On a JSONException the error is logged and
	 * the object built so far is returned.
	 */
	public JSONObject getJSONObject()
	{
		JSONObject json_object = new JSONObject();
		
		try 
		{
			if (titulo != null)
			{
				json_object.put("titulo", titulo);
			}
			
			if (uid != null)
			{
				json_object.put("uid", uid);
			}
		}
		catch (JSONException e) 
		{
			Log.e("CtlEdf", "Error generando JSON:" + e.toString());
		}
		
		return json_object;
	}	
	
	public static tag getFromSearch(String where_clause)
	{
		App app = App.getInstance();
		DbManager db_manager = app.getDbManager();
		GenericTableAdapter fta = db_manager.getNewGenericTableAdapter(DbManager.TB_TAG, false);
		return (tag)load(db_manager, fta, where_clause);
	}
	
	public static tag getTagFromNumber(int tag_number)
	{
		App app = App.getInstance();
		DbManager db_manager = app.getDbManager();
		GenericTableAdapter fta = db_manager.getNewGenericTableAdapter(DbManager.TB_TAG, false);
		// A number outside 0..3 gives a null uid, which String.format turns into the clause uid =
		// 'null'.
		String where_clause = String.format("uid = '%s'", getTagUidFromNumber(tag_number));		
		return (tag)load(db_manager, fta, where_clause);
	}	
	
	public static String getTagUidFromNumber(int tag_number)
	{
		String tag_uid = null;
		
		switch (tag_number)
		{
			case TAG_NUMBER_CALIDAD:
				tag_uid = TAG_UID_CALIDAD;
				break;
				
			case TAG_NUMBER_ENSAYOS:
				tag_uid = TAG_UID_ENSAYOS;
				break;
				
			case TAG_NUMBER_OBRA_ACABADA:
				tag_uid = TAG_UID_OBRA_ACABADA;
				break;
				
			case TAG_NUMBER_SUMINISTROS:
				tag_uid = TAG_UID_SUMINISTROS;
				break;
		}
		
		return tag_uid;
	}	
	
	/**
	 * Returns -1 when uid matches none of the four constants. uid must be non-null, since equals
	 * is called on it.
	 */
	public int getTagNumber()
	{
		int tag_number = -1;
		
		if (uid.equals(TAG_UID_SUMINISTROS))
		{
			tag_number = TAG_NUMBER_SUMINISTROS;
		}
		else if (uid.equals(TAG_UID_CALIDAD))
		{
			tag_number = TAG_NUMBER_CALIDAD;
		}		
		else if (uid.equals(TAG_UID_ENSAYOS))
		{
			tag_number = TAG_NUMBER_ENSAYOS;
		}		
		else if (uid.equals(TAG_UID_OBRA_ACABADA))
		{
			tag_number = TAG_NUMBER_OBRA_ACABADA;
		}		
		
		return tag_number;
	}
}
