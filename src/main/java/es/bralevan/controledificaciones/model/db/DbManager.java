/*
 * Owns the app's SQLite database. A static block builds the TableDef schema for eleven tables and
 * their foreign keys, and the constructor indexes them by name. The SQLiteOpenHelper callbacks
 * create, upgrade and open the file. A new file is seeded with four tags and a control checklist
 * read from a pipe-separated asset. The remaining methods are data migrations over the DAO
 * classes, which read through App.getInstance().getDbManager() and write to a database handle.
 * onUpgrade sets the static preUpgradeVersion so later code can tell which version the file came
 * from.
 */
package es.bralevan.controledificaciones.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.dao.tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DbManager extends SQLiteOpenHelper 
{

	/**
	 * Schema version history. DB_VERSION selects the version passed to SQLiteOpenHelper, and
	 * raising it makes the helper call onUpgrade on existing files.
	 */
	public static final int DB_VERSION_10 = 10;
	public static final int DB_VERSION_11 = 11;
	public static final int DB_VERSION_12 = 12;
	public static final int DB_VERSION_13 = 13;
	public static final int DB_VERSION_14 = 14;
	public static final int DB_VERSION_15 = 15;
	public static final int DB_VERSION_16 = 16;
	
	// Base de datos en uso
	protected static final int DB_VERSION = DB_VERSION_16;
	
	protected static final String DB_NAME = "ControlEdificaciones_db";
	public static final String TB_OBRA = "tbObra";
	public static final String TB_CAPITULO = "tbCapitulo";
	public static final String TB_SUBCAPITULO = "tbSubcapitulo";
	public static final String TB_CONTROL = "tbControl";
	public static final String TB_CHECK = "tbCheck";
	public static final String TB_FOTO = "tbFoto";
	public static final String TB_NOTAVOZ = "tbNotavoz";
	public static final String TB_DOCUMENTO = "tbDocumento";
	public static final String TB_RECIBIDO = "tbRecibido";
	public static final String TB_TAG = "tbTag";
	public static final String TB_AGENTE = "tbAgente";
			
	/**
	 * Package of the DAO classes, handed to every TableDef.
	 */
	static String pkgName = "es.bralevan.controledificaciones.model.dao";
	
	/**
	 * Static, so it is shared by all instances. It holds DB_VERSION until onUpgrade stores the
	 * file's previous version, for example 15 when a version 15 file is moved to 16.
	 */
	protected static int preUpgradeVersion = DB_VERSION;
	
	public static int getPreUpgradeVersion()
	{
		return preUpgradeVersion;
	}
	
	private static final TableDef tbObra;
	private static final TableDef tbCapitulo;
	private static final TableDef tbSubcapitulo;
	private static final TableDef tbControl;
	private static final TableDef tbCheck;
	private static final TableDef tbFoto;
	private static final TableDef tbNotavoz;
	private static final TableDef tbDocumento;
	private static final TableDef tbRecibido;
	private static final TableDef tbTag;
	private static final TableDef tbAgente;
	/**
	 * Same tables as the fields above, in the order onCreate creates them.
	 */
	private static final TableDef[] allTables;
	
	/**
	 * Per-instance lookup from table name to TableDef, filled in the constructor and read by the
	 * adapter factories, getTableDef and onUpgrade.
	 */
	private HashMap<String,TableDef> tablas = new HashMap<String,TableDef>();
	
	static 
	{
		String pkg = pkgName;
		
		GenericTableField[] campos_capitulo =
			{
					new GenericTableField("titulo",				"text",			false,null),
					new GenericTableField("orden",				"real",			false,null),
					new GenericTableField("unrestricted",		"integer",		false,null),
					new GenericTableField("flags",				"integer",		false,null),
					new GenericTableField("uid",				"text",			false,null),  // MD5 del "capitulo titulo" como UID
			};
				
		tbCapitulo = new TableDef(TB_CAPITULO, pkg, campos_capitulo, null, null);

		
		GenericTableField[] campos_subcapitulo =
			{
					new GenericTableField("titulo",				"text",			false,null),
					new GenericTableField("orden",				"real",			false,null),
					new GenericTableField("idCapitulo",			"integer",		false,null),
					new GenericTableField("flags",				"integer",		false,null),
					new GenericTableField("uid",				"text",			false,null),  // MD5 del "capitulo titulo | subcapitulo_titulo"  como UID
			};

		// Deleting a capitulo cascades to its subcapitulos, and through tbControl's key below to
		// their controls.
		String [] fks_subcapitulo = 	{"foreign key (idCapitulo) references "+TB_CAPITULO+"(_id) on delete cascade"	};		
		tbSubcapitulo = new TableDef(TB_SUBCAPITULO, pkg, campos_subcapitulo, null, fks_subcapitulo);
		
		GenericTableField[] campos_control =
			{
					new GenericTableField("descripcion",			"text",			false,null),
					new GenericTableField("orden",					"real",			false,null),
					new GenericTableField("idSubcapitulo",			"integer",		false,null),
					new GenericTableField("flags",					"integer",		false,null),
					new GenericTableField("uid",					"text",			false,null),  // MD5 del "capitulo titulo | subcapitulo_titulo | descripcion"  como UID
			};
		
		String [] fks_control = 	{"foreign key (idSubcapitulo) references "+TB_SUBCAPITULO+"(_id) on delete cascade"	};		
		tbControl = new TableDef(TB_CONTROL, pkg, campos_control, null, fks_control);
		
		
		GenericTableField[] campos_check =
			{	
					new GenericTableField("fecha",			"text",			false,null),
					new GenericTableField("notas", 			"string",      	true,    null),
					new GenericTableField("flags",			"integer",		true,    null),
					new GenericTableField("prid",			"string",      	false,    null),
					new GenericTableField("idControl",		"integer",		false,	null),
					new GenericTableField("idSubcapitulo",	"integer",		false,	null),
					new GenericTableField("idCapitulo",		"integer",		false,	null),
					new GenericTableField("idObra",			"integer",		false,	null)
			};

		// A check points at every level of the hierarchy plus the obra, so deleting any of them
		// removes the check. tbFoto and tbNotavoz rows keyed on idCheck then cascade from it.
		String [] fks_check = 	
			{	
					"foreign key (idControl) references "+TB_CONTROL+"(_id) on delete cascade",
					"foreign key (idSubcapitulo) references "+TB_SUBCAPITULO+"(_id) on delete cascade",
					"foreign key (idCapitulo) references "+TB_CAPITULO+"(_id) on delete cascade",
					"foreign key (idObra) references "+TB_OBRA+"(_id) on delete cascade"
			};		
		
		tbCheck = new TableDef(TB_CHECK, pkg, campos_check, null, fks_check);
				

		GenericTableField[] campos_obra =
			{
					new GenericTableField("direccion",		"text",		true, null), 
					new GenericTableField("info",			"string",	true, null),
					new GenericTableField("nombre",			"text",		false,null),
					new GenericTableField("nombre_inicial",	"text",		true, null),
					new GenericTableField("orden",			"real",		false,null),
					new GenericTableField("backedup_date",	"text",		true, null),
					new GenericTableField("creation_date",	"text",		true, null),
					new GenericTableField("owner",			"text",		true, null),
					new GenericTableField("update_date",	"text",		true, null),
					new GenericTableField("uuid",			"text",		true, null),
					new GenericTableField("coordenadas", 	"text", 	true, null),
					new GenericTableField("flags",			"integer",	false, null)
			};

		tbObra = new TableDef(TB_OBRA, pkg, campos_obra, null, null);
		
		
		GenericTableField[] campos_foto =
			{	
					new GenericTableField("filename",		"text",			false,null),
					new GenericTableField("timestamp",		"text",			false,null),
					new GenericTableField("prid",			"string",      	false,    null),
					new GenericTableField("size",			"integer",		false,null),
					new GenericTableField("idCheck",		"integer",		false,	null),
					new GenericTableField("dbuploaded",		"integer",		true, null)
			};

		String [] fks_foto = 	{ "foreign key (idCheck) references "+TB_CHECK+"(_id) on delete cascade"	};		
		
		tbFoto = new TableDef(TB_FOTO, pkg, campos_foto, null, fks_foto);
				
		GenericTableField[] campos_notavoz =
			{	
					new GenericTableField("filename",		"text",			false,null),
					new GenericTableField("duracion",		"text",			true,null),
					new GenericTableField("timestamp",		"text",			false,null),
					new GenericTableField("title",			"text",			false,null),
					new GenericTableField("prid",			"string",      	false,    null),
					new GenericTableField("size",			"integer",		false,null),
					new GenericTableField("idCheck",		"integer",		false,	null),
					new GenericTableField("dbuploaded",		"integer",		true, null)
			};

		String [] fks_notavoz = 	{ "foreign key (idCheck) references "+TB_CHECK+"(_id) on delete cascade"	};		
		
		tbNotavoz = new TableDef(TB_NOTAVOZ, pkg, campos_notavoz, null, fks_notavoz);

		
		GenericTableField[] campos_documento =
			{	
					new GenericTableField("dbuploaded",		"integer",		true,	null),
					new GenericTableField("filename",		"text",			false,	null),
					new GenericTableField("nombre",			"text",			true,	null),
					new GenericTableField("prid",			"string",      	false,	null),
					new GenericTableField("size",			"integer",		false,	null),
					new GenericTableField("timestamp",		"text",			false,	null),
					new GenericTableField("type",			"text",			true,	null),
					new GenericTableField("idObra",			"integer",		false,	null)
			};

		String [] fks_documento = 	{ "foreign key (idObra) references "+TB_OBRA+"(_id) on delete cascade"	};		
		
		tbDocumento = new TableDef(TB_DOCUMENTO, pkg, campos_documento, null, fks_documento);
		
		
		GenericTableField[] campos_recibido =
			{	
					new GenericTableField("dbuploaded",		"integer",		true, null),
					new GenericTableField("filename",		"text",			false,	null),
					new GenericTableField("nombre",			"text",			true,	null),
					new GenericTableField("notas",			"text",			true,	null),
					new GenericTableField("prid",			"string",      	false,	null),
					new GenericTableField("size",			"integer",		false,	null),
					new GenericTableField("timestamp",		"text",			false,	null),
					new GenericTableField("type",			"text",			true,	null),
					new GenericTableField("idObra",			"integer",		false,	null),
					new GenericTableField("idCapitulo",		"integer",		false,	null),
					new GenericTableField("idTag",			"integer",		false,	null)
			};

		// A recibido row is removed when its obra, capitulo or tag is deleted.
		String [] fks_recibido = 	
			{	
					"foreign key (idObra) references "+TB_OBRA+"(_id) on delete cascade",
					"foreign key (idCapitulo) references "+TB_CAPITULO+"(_id) on delete cascade",
					"foreign key (idTag) references "+TB_TAG+"(_id) on delete cascade" 					
			};
		
		tbRecibido = new TableDef(TB_RECIBIDO, pkg, campos_recibido, null, fks_recibido);


		GenericTableField[] campos_tag =
		{
				new GenericTableField("orden",			"real",			false,null),
				new GenericTableField("titulo",			"text",			true,null),  
				new GenericTableField("uid",			"text",			false,null)  // MD5 del titulo como UID				
		};

		tbTag = new TableDef(TB_TAG, pkg, campos_tag, null, null);

		GenericTableField[] campos_agente =
			{	
					new GenericTableField("cargo",			"text",			true,	null),
					new GenericTableField("email",			"text",			true,	null),
					new GenericTableField("nombre",			"text",			true,	null),
					new GenericTableField("empresa",		"text",			true,	null),
					new GenericTableField("notas",			"text",			true,	null),
					new GenericTableField("telefono",		"text",			true,	null),
					new GenericTableField("idObra",			"integer",		false,	null)
			};

		String [] fks_agente = 	
			{	
					"foreign key (idObra) references "+TB_OBRA+"(_id) on delete cascade"
			};
					

		tbAgente = new TableDef(TB_AGENTE, pkg, campos_agente, null, fks_agente);

		TableDef[] tablas =
			{
			tbCapitulo, tbSubcapitulo, tbControl, tbCheck, tbObra, tbFoto, tbNotavoz, tbDocumento, tbRecibido, tbTag, tbAgente
			};
		
		allTables = tablas;
	}
	
	
	
	public DbManager(Context context) 
	{
		// DB_NAME and DB_VERSION decide which file is opened and whether onCreate or onUpgrade
		// runs on first access.
		super(context, DB_NAME, null, DB_VERSION);
		
		for (TableDef table_def : allTables)
		{
			tablas.put(table_def.getTableName(), table_def);			
		}
		
		tablas.put(tbCapitulo.getTableName(),tbCapitulo);
	}
	
	
	/**
	 * Builds a fresh adapter on every call, and is_write is forwarded to it. A name that is not in
	 * tablas passes a null TableDef.
	 */
	public GenericTableAdapter getNewGenericTableAdapter(String table_name, boolean is_write)
	{
		return new GenericTableAdapter(tablas.get(table_name), this, is_write);
	}
	
	/**
	 * Variant bound to an already open SQLiteDatabase instead of to this helper.
	 */
	public GenericTableAdapter getNewGenericTableAdapter(String table_name, SQLiteDatabase database)
	{
		return new GenericTableAdapter(tablas.get(table_name), database);
	}
	
	public TableDef getTableDef(String table_name)
	{
		return tablas.get(table_name);
	}

	/**
	 * Runs only when the database file does not exist yet. Tables are created in allTables order.
	 * Seeding uses the database handed in rather than getWritableDatabase, because
	 * SQLiteOpenHelper rejects a recursive open from inside onCreate.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) 
	{
		// Crear todas las tablas no creadas ya
		for (TableDef nuevo : allTables)
		{
		  nuevo.create(database);
		}
		
		// Versión con TAGs
		importDatabase_v5(database);
	}
	
	/**
	 * Records the old version, then lets each TableDef upgrade its own table. Iterating a HashMap
	 * means tables are upgraded in no fixed order, so an upgrade step must not rely on another
	 * table having been upgraded first.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int from_version, int to_version) 
	{
		preUpgradeVersion = from_version;
		
		for (Map.Entry<String,TableDef> tabla : tablas.entrySet())
		{
			tabla.getValue().upgrade(database, from_version, to_version);
		}
	}
	
	/**
	 * SQLite keeps foreign_keys per connection and off by default, so it is switched on at every
	 * open. Without it, the schema's on delete cascade clauses are ignored. Read-only connections
	 * are skipped.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) 
	{
		super.onOpen(db);
		if (!db.isReadOnly()) 
		{
			// Activar soporte de ON DELETE CASCADE
			db.execSQL("PRAGMA foreign_keys=ON;");
	    }
	}
	
	/**
	 * Fills in obra fields that older versions left null: creation_date from minumumDate,
	 * update_date from maximumDate, nombre_inicial from nombre, and owner from device_owner unless
	 * that is null. An obra is saved only when at least one field changed, so complete rows are
	 * not rewritten.
	 */
	public void fixDBMigration_v11(String device_owner)
	{
		SQLiteDatabase database = getWritableDatabase();
		
		// Rellenar campos que pudieran faltar
		for (obra defOb : obra.allObras())
		{
			Boolean guardar = false;
			
			if (defOb.creation_date == null)
			{
				// The dates are converted to ISO strings through Utils before they are stored.
				defOb.creation_date = Utils.getDateTimeAsISOString(defOb.minumumDate());
				guardar = true;
			}
			
			if (defOb.update_date == null)
			{
				defOb.update_date = Utils.getDateTimeAsISOString(defOb.maximumDate());
				guardar = true;
			}
			
			// Para los que pudieran quedarse con este campo a nulo
			if (defOb.nombre_inicial == null)
			{
				defOb.nombre_inicial = defOb.nombre;				
				guardar = true;
			}
			
			if ((defOb.owner == null) && (device_owner != null))
			{
				defOb.owner = device_owner;
				guardar = true;
			}
			
			if (guardar)
			{
				defOb.saveWithSetDirty(database, false);
			}
		}
	}
	
    /**
     * Gives every capitulo, subcapitulo and control a uid equal to the MD5 of its title path
     * joined with '|'. For capitulo A, subcapitulo B and control C, the uids are md5(A), md5(A|B)
     * and md5(A|B|C). importDatabaseFromFile looks rows up by uid, so these are the values its
     * lookups match against.
     */
    public void fixPreImportV3()
    {
    	// Generar UID's una vez por todas para que no haya problemas al hacer el importe despues
    	SQLiteDatabase database = getWritableDatabase();
    	
    	// Crear el UID de cada capitulo, solo usando el titulo
		Iterator<capitulo> iterator = capitulo.allCapitulos().iterator();
		while (iterator.hasNext()) 
		{
		   capitulo def_capitulo = iterator.next();
		   def_capitulo.uid = Utils.md5(def_capitulo.titulo);
		   def_capitulo.save(database);
		 }    	
		  
		
		Iterator<subcapitulo> sub_iterator = subcapitulo.allSubcapitulos().iterator();
		while (sub_iterator.hasNext()) 
		{
			subcapitulo def_subcapitulo = sub_iterator.next();
			String texto = String.format("%s|%s", def_subcapitulo.capitulo.titulo, def_subcapitulo.titulo);
			def_subcapitulo.uid =  Utils.md5(texto);
			def_subcapitulo.save(database);
		}    	
		 
		   // Crear el UID de cada controle, usando todos los campos del padre
			Iterator<control> main_iterator = control.allControles().iterator();
			while (main_iterator.hasNext()) 
			{
				control def_control = main_iterator.next();
				String texto = String.format("%s|%s|%s", 
								def_control.subcapitulo.capitulo.titulo, 
								def_control.subcapitulo.titulo, 
								def_control.descripcion);
				def_control.uid =  Utils.md5(texto);
				def_control.save(database);
			}    	
    }

    /**
     * Imports the v3 checklist asset without seeding any tags.
     */
    public void importDatabase_v3(SQLiteDatabase database)
    {
		importDatabaseFromFile(database, "Control_ejecucion_v3.csv");
    }
    
    /**
     * Seeds the four basic tags before the checklist, and each call inserts new tag rows.
     */
    public void importDatabase_v5(SQLiteDatabase database)
    {
    	addBasicTags(database);
		importDatabaseFromFile(database, "Control_ejecucion_v5.csv");
    }
    
    public void addFlagsFieldToObra(SQLiteDatabase database)
    {
    	// Sets flags to 0 on every obra through the given database handle.
    	Iterator<obra> iterator = obra.allObras().iterator();
    	
    	 while (iterator.hasNext()) 
    	 {
    		 obra obra = null;

    		 // Set flags
    		 obra = iterator.next();
    		 obra.flags = 0;
    		 obra.save(database);
    	 }
    	
    }
    
    /**
     * Renumbers each level on its own as 0, 10, 20, and so on, in the order allCapitulos,
     * allSubcapitulos and allControles return rows. Counters are not reset per parent, so
     * subcapitulos of different capitulos share one sequence. Steps of 10 let a value such as 15
     * fall between two rows.
     */
    public void fixDatabaseOrdering()
    {
    	SQLiteDatabase database = getWritableDatabase();
    	float orden_capitulo = 0;
    	float orden_subcapitulo = 0;
    	float orden_control = 0;
    	
    	Iterator<capitulo> capitulos_iterator = capitulo.allCapitulos().iterator();   	
    	
   	 	while (capitulos_iterator.hasNext()) 
   	 	{
   	 		capitulo def_capitulo = capitulos_iterator.next();
   	 		def_capitulo.orden = orden_capitulo;
   	 		orden_capitulo += 10.0;
   	 		def_capitulo.save(database);
		}   	
    
   	 	
		Iterator<subcapitulo> subcapitulos_iterator = subcapitulo.allSubcapitulos().iterator();   	
	    	
		
		while (subcapitulos_iterator.hasNext()) 
   	 	{
			subcapitulo def_subcapitulo = subcapitulos_iterator.next();
			def_subcapitulo.orden = orden_subcapitulo;
			orden_subcapitulo += 10.0;
			def_subcapitulo.save(database);
		}

		Iterator<control> controles_iterator = control.allControles().iterator();   	
	    
		while (controles_iterator.hasNext()) 
	 	{
			control def_controle = controles_iterator.next();
			def_controle.orden = orden_control;
			orden_control += 10.0;
			def_controle.save(database);
		}		
    }
        
    /**
     * Creates the four fixed tags with orden 10, 20, 30 and 40 and a uid set to the MD5 of titulo,
     * saving each through the given database.
     */
    public void addBasicTags(SQLiteDatabase database)
    {
    	tag tag_suministros = new tag(getTableDef(TB_TAG));
		tag_suministros.titulo = "Suministros";
		tag_suministros.orden = 10;
		tag_suministros.uid = Utils.md5(tag_suministros.titulo);
		tag_suministros.save(database);

		tag tag_calidad = new tag(getTableDef(TB_TAG));
		tag_calidad.titulo = "Calidad";
		tag_calidad.orden = 20;
		tag_calidad.uid = Utils.md5(tag_calidad.titulo);
		tag_calidad.save(database);
		
		tag tag_ensayos = new tag(getTableDef(TB_TAG));
		tag_ensayos.titulo = "Ensayos";
		tag_ensayos.orden = 30;
		tag_ensayos.uid = Utils.md5(tag_ensayos.titulo);
		tag_ensayos.save(database);
		
		tag tag_obra_acabada = new tag(getTableDef(TB_TAG));
		tag_obra_acabada.titulo = "Obra Acabada";
		tag_obra_acabada.orden = 40;
		tag_obra_acabada.uid = Utils.md5(tag_obra_acabada.titulo);
		tag_obra_acabada.save(database);
    }
    
    /**
     * Reads the asset line by line and merges it into the capitulo, subcapitulo and control
     * tables, matching each level by uid. An unknown uid becomes a new row. A known uid whose
     * title changed is retitled in place and keeps its orden. A known uid with the same title is
     * left as it is.
     */
    public void importDatabaseFromFile(SQLiteDatabase database, String file_name)
    {
    	String line;
        String [] fields;
    	
		try 
		{
			App app = App.getInstance();
			// db is the app-wide helper, used for lookups and table definitions, while every save
			// goes to the database parameter.
			DbManager db = app.getDbManager();
						
			
			InputStream is_importe_database = app.getApplicationContext().getAssets().open(file_name);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is_importe_database));
			
		  	capitulo capitulo = null;
		  	subcapitulo subcapitulo = null;
		  	control control = null;
		  	
		  	// Each counter holds the orden of the last row seen at its level, so a new row is
		  	// placed right after that row.
		  	float orden_capitulos = 0;
		  	float orden_subcapitulos = 0;
		  	float orden_control = 0;

			while ((line = reader.readLine()) != null) 
			{
	            // split takes a regex, so the pipe is escaped. A line needs six fields: control
	            // uid, capitulo title, capitulo uid, subcapitulo title, subcapitulo uid and
	            // control text. A line with fewer fields throws ArrayIndexOutOfBoundsException.
	            fields = line.split("\\|");
	            
	            // UID de control
	            String uid_control = fields[0].trim();
	            // Capitulo
	            String titulo_capitulo = fields[1].trim();
	            String uid_capitulo = fields[2].trim();
	            
	            // Subcapitulo
	            String titulo_subcapitulo = fields[3].trim();
	            String uid_subcapitulo = fields[4].trim();
	            
	            // Control texto
	            String texto_control = fields[5].trim();
	            
	            // Buscar el capitulo
				capitulo = capitulo.getFromMD5(db, database, uid_capitulo);
				
				// A new capitulo gets an orden 2 above the last one seen. With an empty table the
				// first three get 2, 4 and 6, and if an existing capitulo at orden 10 was seen
				// just before, the new one gets 12.
				if (capitulo == null)
				{
					Log.d("DBI","Capitulo nuevo: " + titulo_capitulo);
					capitulo = new capitulo(db.getTableDef(DbManager.TB_CAPITULO));
					capitulo.titulo = titulo_capitulo;
					capitulo.uid = uid_capitulo;
					capitulo.orden = orden_capitulos + 2.0f;
					// The first two capítulos (orden 2 and 4) stay open in restricted mode.
					capitulo.unrestricted = capitulo.orden <= 4.0f ? 1 : 0;
					orden_capitulos = capitulo.orden;
					capitulo.save(database);
				}
				else if (capitulo.titulo.equals(titulo_capitulo) == false) // Nombre cambiado?
				{
					Log.d("DBI","Capitulo renombrado, " + capitulo.titulo + " -> " + titulo_capitulo);
					capitulo.titulo = titulo_capitulo;
					capitulo.save(database);
					// IMPORTANTE: no poner a 0 el orden porque cuando los importes tienen más capitulos y se usa esto, quedan mal ordenados y toca recolocar a mano!
					orden_capitulos = capitulo.orden;
				}
				else
				{
					// An unchanged capitulo still passes on its orden, so later new capitulos
					// follow it.
					orden_capitulos = capitulo.orden;					
				}

				
	            // Buscar el subcapitulo
				subcapitulo = subcapitulo.getFromMD5(db, database, uid_subcapitulo);
				// A new subcapitulo gets the last subcapitulo orden plus 2 and is attached to this
				// line's capitulo. The counter is not reset when the capitulo changes, so this
				// numbering runs across the whole file.
				if (subcapitulo == null)
				{
					Log.d("DBI","Subcapitulo nuevo: " + titulo_subcapitulo);
					subcapitulo = new subcapitulo(db.getTableDef(DbManager.TB_SUBCAPITULO));
					subcapitulo.titulo = titulo_subcapitulo;
					subcapitulo.uid = uid_subcapitulo;
					subcapitulo.orden = orden_subcapitulos + 2.0f;
					subcapitulo.capitulo = capitulo;
					orden_subcapitulos = subcapitulo.orden;				
					subcapitulo.save(database);
	            }
				else if (subcapitulo.titulo.equals(titulo_subcapitulo) == false) // Nombre cambiado?
				{
					Log.d("DBI","Subcapitulo renombrado, " + subcapitulo.titulo + " -> " + titulo_subcapitulo);
					subcapitulo.titulo = titulo_subcapitulo;
					subcapitulo.save(database);

					// IMPORTANTE: no poner a 0 el orden porque cuando los importes tienen más capitulos y se usa esto, quedan mal ordenados y toca recolocar a mano!
					orden_subcapitulos = subcapitulo.orden;				
				}
				else
				{
					orden_subcapitulos = subcapitulo.orden;
				}
				
	            // Buscar el control
				control = control.getFromMD5(db, database, uid_control);
				// A new control's orden grows by 1.3 from the last control seen, giving about 1.3,
				// 2.6 and 3.9 from an empty table, and the control is attached to this line's
				// subcapitulo.
				if (control == null)
				{
					Log.d("DBI","Control nuevo: " + texto_control);
					control = new control(db.getTableDef(DbManager.TB_CONTROL));
					control.descripcion = texto_control;
					control.uid = uid_control;
					control.orden = (orden_control + 1.3f);
					orden_control = control.orden;	
					control.subcapitulo = subcapitulo;
	
					control.save(database);
	            }
				else if (control.descripcion.equals(texto_control) == false) // Nombre cambiado?
				{
					Log.d("DBI","Renombrado control: " + texto_control);
					control.descripcion = texto_control;
					control.save(database);
					orden_control = control.orden;	
				}
				else
				{
					// Si el nombre del control es igual, hay que guardar igualmente su orden
					orden_control = control.orden;	
				}
			}
			reader.close();
		} 
		catch (IOException e) 
		{
			
		}    	
    }
    
    /**
     * Logs the orden and title of every capitulo, subcapitulo and control, level by level, under
     * the DBM tag.
     */
    public void dumpControlDatabase()
    {
		Iterator<capitulo> iterator = capitulo.allCapitulos().iterator();
		while (iterator.hasNext()) 
		{
			capitulo def_capitulo = iterator.next();
			Log.d("DBM", def_capitulo.orden + " : " + def_capitulo.titulo);
		}    	
				
		Iterator<subcapitulo> iterator2 = subcapitulo.allSubcapitulos().iterator();
		while (iterator2.hasNext()) 
		{
			subcapitulo def_subcapitulo = iterator2.next();
			Log.d("DBM", def_subcapitulo.orden + " : " + def_subcapitulo.titulo);		
		}
		
		Iterator<control> iterator3 = control.allControles().iterator();
		while (iterator3.hasNext()) 
		{
			control def_control = iterator3.next();
			Log.d("DBM", def_control.orden + " : " + def_control.descripcion);		
		}    			
    }
}
