/*
 * Wraps one SQLite table, described by a TableDef, with insert, update, delete, backup and query
 * helpers over a single SQLiteDatabase handle. Map values become ContentValues through one shared
 * converter, while other methods build SQL text from the table name, the column list from
 * TableDef.getFieldNames(false) and caller-supplied clauses. Methods returning a Cursor first move
 * it to its first row, and the two findValueInCursor methods then reposition such cursors onto a
 * matching row.
 */
package es.bralevan.controledificaciones.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Map;

public class GenericTableAdapter {

    private SQLiteDatabase db;
    private TableDef tdef;

    /**
     * Opens the handle from DbManager: writable when do_write is true, otherwise readable.
     */
    GenericTableAdapter(TableDef tdef, DbManager db_am, boolean do_write) {
        this.tdef = tdef;
        if (do_write)
            db = db_am.getWritableDatabase();
         else
            db = db_am.getReadableDatabase();
    }

    public GenericTableAdapter(TableDef tdef, SQLiteDatabase db) {
        this.tdef = tdef;
        this.db = db;
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public TableDef getTdef() {
        return tdef;
    }

    /**
     * Copies only non-null values whose class is exactly String, Integer, Long, Float, Double or
     * Boolean; other entries are skipped, so on insert those columns take their defaults and on
     * update they stay unchanged. A Boolean is stored as 1 or 0, so {"flags": true} becomes
     * flags=1.
     */
    private ContentValues createContentValues(Map<String, Object> values){
        ContentValues initialValues = new ContentValues();
        for (Map.Entry<String,Object> e : values.entrySet()) {
            Object value = e.getValue();
            if (value != null) {
                if (value.getClass() == String.class)
                    initialValues.put(e.getKey(), value.toString());
                else if (value.getClass() == Integer.class)
                    initialValues.put(e.getKey(), (Integer) value);
                else if (value.getClass() == Long.class)
                    initialValues.put(e.getKey(), (Long) value);
                else if (value.getClass() == Float.class)
                    initialValues.put(e.getKey(), (Float) value);
                else if (value.getClass() == Double.class)
                    initialValues.put(e.getKey(), (Double) value);
                else if (value.getClass() == Boolean.class)
                    initialValues.put(e.getKey(), ((Boolean) value) ? 1 : 0);
            }
        }
        return initialValues;
    }

    /**
     * Returns the id that SQLiteDatabase.insert gives for the new row, which is -1 when the insert
     * fails.
     */
    public long createRow(Map<String,Object> values){
        return db.insert(tdef.getTableName(), null, createContentValues(values));
    }

    /**
     * Copies the row with this _id into the table bkp_name using "select *", so that table must
     * have the same columns in the same order. With avoid_dup set, it first counts rows there with
     * the same _id and returns false without copying if any exist. Otherwise it returns true, even
     * when no source row matched.
     */
    public boolean backupRow(long rowId, String bkp_name, boolean avoid_dup){
        long cnt=0;
        if (avoid_dup) {
            Cursor cursor = db.rawQuery("select count(*) from " + bkp_name + " where _id = ?", new String[]{"" + rowId});
            if (cursor != null) {
                cursor.moveToFirst();
                cnt = cursor.getLong(0);
                cursor.close();
            }
            if (cnt > 0)
                return false;
        }

        String cmd = "insert into " + bkp_name + " select * from " + getTdef().getTableName() + " where " +
                getTdef().getTableName() + "._id"+" = "+rowId;
        db.execSQL(cmd);
        return true;
    }

    public boolean updateRow(long rowId, Map<String,Object> values){
        return db.update(tdef.getTableName(), createContentValues(values), TableDef._ROWID+"="+rowId, null) > 0;
    }

    /**
     * The backup goes to a table named after this one plus "Bkp", for example tbControl gives
     * tbControlBkp; its result is ignored and the update runs either way. A rowId of -1 skips the
     * backup.
     */
    public boolean updateRow_with_backup(long rowId, Map<String,Object> values){
        if (rowId!=-1)
            backupRow(rowId, getTdef().getTableName()+"Bkp", true);
        return updateRow(rowId, values);
    }

    public boolean updateRows(Map<String,Object> values, String where){
        return db.update(tdef.getTableName(), createContentValues(values), where, null) > 0;
    }

    /**
     * Both set and where are inserted as raw SQL text; a null where updates every row. Returns
     * true when at least one row was changed.
     */
    public boolean updateRowsRaw(String set, String where){
        boolean hasRows;
        String cmd = "update "+tdef.getTableName()+" set "+set;
        if (where != null)
            cmd = cmd + " where " + where;
        SQLiteStatement c = db.compileStatement(cmd);
        hasRows = c.executeUpdateDelete() > 0;
        c.close();
        return hasRows;
    }

    public void execSQL(String cmd) {
        db.execSQL(cmd);
    }

    /**
     * Returns true only when some row with this _id was deleted.
     */
    public boolean deleteRow(long rowId) {
        Log.d("CtlEdf", "GenericTableAdapter. Deleting "+tdef.getTableName()+", rowId="+rowId);
        return db.delete(tdef.getTableName(), TableDef._ROWID+"="+rowId, null) > 0;
    }

    public boolean deleteAllRows() {
        Log.d("CtlEdf", "GenericTableAdapter. Deleting all rows from "+tdef.getTableName());
        return db.delete(tdef.getTableName(), null, null) > 0;
    }

    public boolean deleteRowsWhere(String where) {
        Log.d("CtlEdf", "GenericTableAdapter. Deleting where "+where+" from "+tdef.getTableName());
        return db.delete(tdef.getTableName(), where, null) > 0;
    }

    /**
     * On a match the cursor is left on the matching row. With no match, or a null fieldValue, it
     * is left on the first row and false is returned.
     */
    public boolean findValueInCursor(Cursor c, String fieldName, String fieldValue) {
        boolean found=false;

        if(fieldValue!=null) {
            int columnIndex = c.getColumnIndex(fieldName);
            // Reset cursor
            c.moveToFirst();

            while (!c.isAfterLast() && !found) {
                if (fieldValue.equals(c.getString(columnIndex))) {
                    found = true;
                } else {
                    c.moveToNext();
                }
            }
        }
        else
            c.moveToFirst();

        if(c.isAfterLast()){
            found=false;
            c.moveToFirst();
        }

        return found;
    }

    /**
     * Compares using getInt on the named column; the cursor ends on the match, or on the first row
     * when none matches.
     */
    public boolean findValueInCursor(Cursor c, String fieldName, long fieldValue) {
        boolean found = false;

        int columnIndex = c.getColumnIndex(fieldName);
        //Reset cursor
        c.moveToFirst();

        while (!c.isAfterLast() && !found){
            if (fieldValue==c.getInt(columnIndex)){
                found = true;
            }
            else{
                c.moveToNext();
            }
        }

        if(c.isAfterLast()){
            found=false;
            c.moveToFirst();
        }

        return found;
    }

    public Cursor fetchAllRows(String where, String orderBy){
        return fetchAllRows(null, null, where, orderBy);
    }

    /**
     * When both addedName and addedValue are set, a placeholder row is combined with the table
     * rows by a union. It has _id -1, addedValue as a double-quoted literal in the addedName
     * column, null in every other column, and _type_ 0, while real rows get _type_ 1. For columns
     * {_id,nombre,orden}, addedName "nombre" and value X, it builds: select -1 as _id,"X" as
     * nombre,null as orden,0 as _type_ union select _id,nombre,orden, 1 as _type_ from the table.
     * The where clause filters only the second select.
     */
    public Cursor fetchAllRows(String addedName, String addedValue, String where, String orderBy) {
        int ii;
        Cursor mCursor;
        String cmd = "select ";
        String[] columns = getTdef().getFieldNames(false);

        if(addedValue!=null && addedName!=null) {
            cmd = "select -1 as _id";
            // Starting at index 0 still works because the _id entry that getFieldNames puts first
            // is skipped here, since the placeholder already wrote -1 as _id.
            for (ii=0; ii<columns.length; ++ii) {
                if(!TableDef._ROWID.equals(columns[ii])) {
                    if (addedName.equals(columns[ii]))
                        cmd += ",\"" + addedValue+"\" as "+addedName;
                    else
                        cmd += ",null  as "+columns[ii];
                }
            }
            cmd += ",0 as _type_ union select ";
        }

        cmd += "_id";
        for (ii=0; ii<columns.length; ++ii) {
            if (!TableDef._ROWID.equals(columns[ii])) {
                cmd += ","+ columns[ii];
            }
        }
        cmd += ", 1 as _type_ from "+getTdef().getTableName();
        if (where!=null)
            cmd += " where "+where;
        // Sorting by _type_ first puts the placeholder row ahead of real rows whenever an orderBy
        // is given.
        if (orderBy!=null)
            cmd += " order by _type_,"+orderBy;

        mCursor = db.rawQuery(cmd, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchRow(long rowId) throws SQLException {
        Cursor mCursor =
                db.query(true, getTdef().getTableName(), getTdef().getFieldNames(false),
                        TableDef._ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Matches on a column named charId, so the table must have one.
     */
    public Cursor fetchRow(String charId) throws SQLException {
        Cursor mCursor =
                db.query(true, getTdef().getTableName(), getTdef().getFieldNames(false),
                        "charId = ?", new String[]{String.valueOf(charId)},
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Each argument is pasted into the SQL text as given; null where or order_by clauses are left
     * out.
     */
    public Cursor fetchCustomQuery(String what, String from, String where, String order_by) throws SQLException {
        Cursor mCursor;
        String cmd = "select " + what + " from " + from;
        if (where!=null) {
            cmd += " where " + where;
        }
        if (order_by!=null) {
            cmd += " order by " + order_by;
        }
        mCursor = db.rawQuery(cmd, null);
        if (mCursor!=null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns the distinct _id values as ints, in orderBy order, and closes its cursor.
     */
    public int[] fetchIDs(String orderBy){
        Cursor mCursor = db.query(true, getTdef().getTableName(), new String[]{TableDef._ROWID}, null, null, null, null, orderBy, null);
        int ii, nRows = mCursor.getCount();
        int[] ret = new int[nRows];
        for (mCursor.moveToFirst(), ii=0; !mCursor.isAfterLast(); mCursor.moveToNext(), ++ii){
            ret[ii] = mCursor.getInt(0);
        }
        mCursor.close();
        return ret;
    }

    /**
     * The body is empty, so the database handle stays open.
     */
    public void close() {
    }
}
