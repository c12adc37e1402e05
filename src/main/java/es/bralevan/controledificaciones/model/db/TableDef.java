/*
 * Describes a table as its name, column fields and foreign key clauses, and builds from them the
 * create statement, cached column-name arrays and the per-version schema upgrade steps.
 * GenericTableAdapter reads the table name and getFieldNames(false) from here to build its
 * queries. getClassName derives a class name from the package name and the table name.
 */
package es.bralevan.controledificaciones.model.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Map;

public class TableDef {

    private String tableName;
    private GenericTableField[] fields;
    /**
     * Kept only to be returned by getFieldFilter; nothing in this class reads it.
     */
    private Map<String, ?> fieldFilter;
    private String[] fkClauses;
    /**
     * Cache shared by every caller of getFieldNames. Whether the cached array holds qualified
     * names is judged by a dot in its first entry.
     */
    private String[] fieldNames;
    private String pkgName;

    public static final String _ROWID = "_id";

    public String getTableName(){ return tableName; }

    public TableDef(String tableName, String pkgName, GenericTableField[] fields, Map<String, ?> fieldFilter, String[] fkClauses){
        this.tableName = tableName;
        this.fields = fields;
        this.fieldFilter = fieldFilter;
        this.fkClauses = fkClauses;
        this.fieldNames = null;
        this.pkgName = pkgName;
    }

    public String getClassName(){
        // Drops the first two characters of the table name and lowercases the rest, so tbObra in
        // package p gives "p.obra".
        return pkgName+"."+tableName.substring(2).toLowerCase();
    }

    public String getPkgName(){
        return pkgName;
    }

    /**
     * Returns _id at index 0 followed by every field name, so the array has fields.length+1
     * entries; with complete set each name is prefixed by "tableName.". The same array is returned
     * again until the other form is asked for, and then it is rebuilt in place.
     */
    public String[] getFieldNames(boolean complete){
        if(fieldNames != null && fieldNames[0].contains(".") == complete) {
            return fieldNames;
        } else {
            fieldNames=new String[fields.length+1];
            int ii=1;
            if (complete) 
                fieldNames[0] = getTableName()+"."+TableDef._ROWID;
            else
                fieldNames[0] = TableDef._ROWID;
            for (GenericTableField gtf:fields){
                fieldNames[ii++] = (complete)?(getTableName()+"."+gtf.getName()):gtf.getName();
            }
            return fieldNames;
        }
    }

    public void create(SQLiteDatabase db) {
        db.execSQL(getCreateSQL());
    }

    /**
     * Cases fall through on purpose, so one call runs every step from oldVersion up to the latest,
     * and each step touches only the table it names. A table that step 10 rebuilds from the current
     * definition stops there. An oldVersion outside 10 to 15 changes nothing.
     */
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("CtlEdf", getTableName()+" Upgrading table from " + oldVersion + " to " + newVersion);
        switch(oldVersion) {
            case DbManager.DB_VERSION_10:
                // At version 10, one column is added to each of the five named tables, and each
                // continues to the later steps.
                if (getTableName().equalsIgnoreCase("tbNotavoz"))
                    db.execSQL("alter table " + getTableName() + " add dbuploaded integer");
                else if (getTableName().equalsIgnoreCase("tbFoto"))
                    db.execSQL("alter table "+getTableName()+" add dbuploaded integer");
                else if (getTableName().equalsIgnoreCase("tbControl"))
                    db.execSQL("alter table "+getTableName()+" add flags integer");
                else if (getTableName().equalsIgnoreCase("tbSubcapitulo"))
                    db.execSQL("alter table "+getTableName()+" add flags integer");
                else if (getTableName().equalsIgnoreCase("tbCapitulo"))
                    db.execSQL("alter table "+getTableName()+" add flags integer");
                else if (getTableName().equalsIgnoreCase("tbObra")) {
                    // tbObra is rebuilt: the old table is renamed, the new one is created from the
                    // current definition, only the five listed columns are copied back (flags set
                    // to 0), and then the renamed copy is dropped.
                    db.execSQL("alter table " + getTableName() + " RENAME TO " + getTableName()+"0");
                    db.execSQL(getCreateSQL());
                    db.execSQL("insert into " + getTableName()+"(_id,direccion,info,nombre,orden,flags) select _id,direccion,info,nombre,orden,0 from " + getTableName()+"0");
                    db.execSQL("drop table " + getTableName()+"0");
                    return;
                } else if(!getTableName().equalsIgnoreCase("tbCheck")) {
                    db.execSQL("drop table if exists " + getTableName());
                    this.create(db);
                    return;
                }
            // Note: no break statement here, let it "fall" through
            case DbManager.DB_VERSION_11:
                // Add the "uid" field to several tables
                if (getTableName().equalsIgnoreCase("tbCapitulo"))
                    db.execSQL("alter table " + getTableName() + " add uid text");
                else if (getTableName().equalsIgnoreCase("tbSubcapitulo"))
                    db.execSQL("alter table " + getTableName() + " add uid text");
                else if (getTableName().equalsIgnoreCase("tbControl"))
                    db.execSQL("alter table " + getTableName() + " add uid text");
            // Versions 12 and 13 share one step.
            case DbManager.DB_VERSION_12:
            case DbManager.DB_VERSION_13:
                // Add the "coordenadas" field to tbObra
                if (getTableName().equalsIgnoreCase("tbObra"))
                    db.execSQL("alter table " + getTableName() + " add coordenadas text");
            case DbManager.DB_VERSION_14:
                // Create the "tbTag" and "tbRecibido" tables
                if (getTableName().equalsIgnoreCase("tbTag"))
                    db.execSQL(getCreateSQL());
                else if (getTableName().equalsIgnoreCase("tbRecibido"))
                    db.execSQL(getCreateSQL());
            case DbManager.DB_VERSION_15:
                // Add the "flags" field to tbObra
                if (getTableName().equalsIgnoreCase("tbObra"))
                    db.execSQL("alter table " + getTableName() + " add flags integer");
                break;
        }
    }

    public Map<String, ?> getFieldFilter(){
        return fieldFilter;
    }

    /**
     * If no field is named _id, it inserts "_id integer primary key autoincrement," first. Foreign
     * key clauses follow the column definitions, joined with ", ". For one nullable field nombre
     * text, it gives "create table tbX(_id integer primary key autoincrement,nombre text  );".
     */
    private String getCreateSQL(){
        boolean first = true;
        boolean hasPK = false;
        String ret = "create table " +tableName+"(";
        String fld_def = "";
        for (GenericTableField gtf:fields) {
            if (!first)
                fld_def+=",";
            if (TableDef._ROWID.equals(gtf.getName()))
                hasPK = true;
            fld_def += gtf.getCreationSQL();
            first = false;
        }
        if (!hasPK)
            ret += TableDef._ROWID +" integer primary key autoincrement,";
        if (fkClauses !=null)
            for (String fkClause:fkClauses) {
                if (!first)
                    fld_def+=", ";
                fld_def+=fkClause;
                first = false;
            }
        ret += fld_def + ");";

        return ret;
    }
}
