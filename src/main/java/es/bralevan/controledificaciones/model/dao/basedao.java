/*
 * Serves as the base for every table row object. The static load methods build the subclass named
 * by the TableDef through reflection, then copy each cursor column into the public field of the
 * same name. A column such as idObra that has no matching field is resolved by recursively loading
 * the referenced row from tbObra into the field obra. saveWithSetDirty reverses this by gathering
 * field values, with referenced objects reduced to their id, into a map that it inserts or
 * updates. Subclasses need a public constructor taking only a TableDef, and public fields named
 * like the table's columns.
 */
package es.bralevan.controledificaciones.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;
import es.bralevan.controledificaciones.model.db.TableDef;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class basedao {
    public static final int FLAG_DELETED = 1;
    TableDef tdef;
    boolean hasChanges;
    /**
     * A value of -1 marks an object that has not been stored yet; saveWithSetDirty uses it to
     * choose an insert over an update.
     */
    public long id;

    basedao(TableDef tdef) {
        this.id = -1;
        this.tdef = tdef;
        hasChanges = true;
    }

    /**
     * Reads the cursor's current row without moving the cursor, so callers must position it first
     * and advance it afterwards, as getAll does.
     */
    public static basedao load(DbManager dbmanager, GenericTableAdapter adapter, Cursor c) {
        basedao b = null;
        TableDef tdef = adapter.getTdef();
        String[] fieldList = tdef.getFieldNames(false);

        try {
            // Creamos una instancia de la clase adecuada.
            Class<?> customClass = Class.forName(tdef.getClassName());
            // A subclass without a public TableDef-only constructor makes this throw
            // NoSuchMethodException, which is only logged, and null is returned.
            Constructor<?> customConstructor = customClass.getConstructor(TableDef.class);
            b = (basedao) customConstructor.newInstance(tdef);

            // Recorremos los campos y asignamos valores segun el tipo.
            for (String field : fieldList) {
                int j = c.getColumnIndex(field);
                // The primary key column _id is stored in the inherited id field.
                if (field.equals("_id")) {
                    field = "id";
                }

                try {
                    // getField sees only public fields, including inherited ones; a field whose
                    // type is not among the branches below, such as a boolean, stays at its
                    // default value.
                    Field f = b.getClass().getField(field);
                    if (f.getType() == String.class) {
                        f.set(b, c.getString(j));
                    } else if (f.getType() == Long.class || f.getType() == long.class) {
                        f.set(b, c.getLong(j));
                    } else if (f.getType() == Float.class || f.getType() == float.class) {
                        f.set(b, c.getFloat(j));
                    } else if (f.getType() == Double.class || f.getType() == double.class) {
                        f.set(b, c.getDouble(j));
                    } else if (f.getType() == Integer.class || f.getType() == int.class) {
                        f.set(b, c.getInt(j));
                    }
                } catch (NoSuchFieldException e) {     // Campo de referencia.
                    // Vamos a cargar el campo de referencia.
                    if (field.startsWith("id") && field.length() > 2) {
                        //tabla que referencia
                        String tableNameClaseA = "tb" + field.substring(2);
                        //campo id con minuscula
                        String campoA = field.substring(2).toLowerCase();
                        try {
                            Field refField = b.getClass().getField(campoA);
                            GenericTableAdapter adaptador = dbmanager.getNewGenericTableAdapter(tableNameClaseA, adapter.getDb());
                            // The nested load returns null when no row has that key, so the
                            // reference field can end up null.
                            refField.set(b, load(dbmanager, adaptador, c.getLong(j)));
                        } catch (NoSuchFieldException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // Reflective failures are only logged: the result is null when the class or
            // constructor cannot be used, or partly filled when a later field set fails.
            Log.d("CtlEdf", "basedao ClassNotFoundException ", e);
        } catch (NoSuchMethodException e) {
            Log.d("CtlEdf", "basedao NoSuchMethodException ", e);
        } catch (InvocationTargetException e) {
            Log.d("CtlEdf", "basedao InvocationTargetException ", e);
        } catch (IllegalAccessException e) {
            Log.d("CtlEdf", "basedao InvocationTargetException ", e);
        } catch (InstantiationException e) {
            Log.d("CtlEdf", "basedao InstantiationException ", e);
        }

        return b;
    }

    /**
     * The cursor is checked without being moved first, so this relies on fetchRow returning it on
     * its first row; an empty result gives null.
     */
    public static basedao load(DbManager dbManager, GenericTableAdapter dbAdapter, long id) {
        Cursor orig = dbAdapter.fetchRow(id);
        basedao a = null;
        if (!orig.isAfterLast()) {
            a = load(dbManager, dbAdapter, orig);
        }
        orig.close();
        return a;
    }

    /**
     * The search text is used as the row filter, and only the first matching row is loaded; no
     * match gives null.
     */
    public static basedao load(DbManager dbManager, GenericTableAdapter dbAdapter, String search) {
        Cursor orig = dbAdapter.fetchAllRows(search, null);
        basedao a = null;
        if (!orig.isAfterLast()) {
            a = load(dbManager, dbAdapter, orig);
        }
        orig.close();
        return a;
    }

    public boolean save(SQLiteDatabase db) {
        return saveWithSetDirty(db, true);
    }

    /**
     * Uses the same field list as load, but getDeclaredField only finds fields declared in the
     * concrete subclass; the inherited id is therefore never put into the map, and _id is skipped
     * because it neither matches a field nor starts with "id".
     */
    public boolean saveWithSetDirty(SQLiteDatabase db, boolean doSetDirty) {
        // Obtener todos los campos y sus valores correspondientes.
        GenericTableAdapter adapter = new GenericTableAdapter(tdef, db);
        HashMap<String, Object> v = new HashMap<>();
        boolean result = false;
        TableDef tdef = this.tdef;
        String[] campos = tdef.getFieldNames(false);

        for (String s : campos) {
            try {
                v.put(s, getClass().getDeclaredField(s).get(this));
            } catch (NoSuchFieldException e) {
                // Vamos a ver si tiene campos de referencia "id..."
                if (s.startsWith("id") && s.length() > 2) {
                    // Obtenemos el objeto al que se está haciendo referencia y cogemos
                    // su "id".
                    String campoA = s.substring(2).toLowerCase();
                    try {
                        // A null referenced object makes b.id throw, and that exception is caught
                        // below, so the column is left out of the map and only a log line remains.
                        basedao b = (basedao) getClass().getDeclaredField(campoA).get(this);
                        v.put(s, b.id);
                    } catch (Exception ex) {

                        Log.d("CtlEdf", "No encuentro el campo referencia: " + campoA);
                    }
                }
            } catch (IllegalAccessException e) {
            }

        }
        // If createRow returns -1, id stays -1 and result stays false, so a later save tries
        // another insert.
        if (id == -1) {
            id = adapter.createRow(v);
            if (id != -1) result = true;
        } else {
            result = adapter.updateRow(id, v);
        }
        // The object is reported to the App as dirty whether or not the write succeeded.
        if (doSetDirty)
            App.getInstance().setDirty(this);
        return result;
    }

    /**
     * Deletes the row by _id and returns true regardless of how many rows were affected; this.id
     * keeps its old value.
     */
    public boolean delete(SQLiteDatabase db) {
        Log.d("CtlEdf", "basedao. Deleting " + tdef.getTableName() + ", _id=" + this.id);
        db.delete(tdef.getTableName(), "_id = ?", new String[]{"" + this.id});
        return true;
    }

    /**
     * Converts the value to the field's type: strings use toString, long and int fields need
     * exactly a Long or an Integer, and float or double fields accept either a Float or a Double
     * (a Double 2.5 becomes 2.5f). Any other value type for a numeric field is ignored, and a
     * failed cast is logged.
     */
    public void set(String field, Object value) {
        try {
            Field f = getClass().getField(field);
            if (f.getType() == String.class) {
                f.set(this, value.toString());
            } else if (f.getType() == Long.class || f.getType() == long.class) {
                f.set(this, (Long) value);
            } else if (f.getType() == Float.class || f.getType() == float.class) {
                if (value instanceof Float) {
                    f.set(this, (Float) value);
                } else if (value instanceof Double) {
                    f.set(this, (float) (double) (Double) value);
                }
            } else if (f.getType() == Double.class || f.getType() == double.class) {
                if (value instanceof Float) {
                    f.set(this, (double) (Float) value);
                } else if (value instanceof Double) {
                    f.set(this, (Double) value);
                }
            } else if (f.getType() == Integer.class || f.getType() == int.class) {
                f.set(this, (Integer) value);

            }
        } catch (Exception e) {
            Log.e("BASEDAO", "Error setting value to field " + field, e);
        }
    }

    /**
     * Returns null for a missing or unreadable field and also for a field whose value is null, so
     * callers cannot tell these cases apart.
     */
    public Object get(String field) {
        try {
            Field f = getClass().getField(field);
            return f.get(this);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads every row matching cond in the given order. Rows whose load returns null are dropped,
     * so the list can be shorter than the cursor.
     */
    public static ArrayList<basedao> getAll(DbManager dbManager, GenericTableAdapter adapter, String cond, String order) {
        Cursor c = adapter.fetchAllRows(cond, order);
        basedao b;
        ArrayList<basedao> lista = new ArrayList<>();

        while (!c.isAfterLast()) {
            b = basedao.load(dbManager, adapter, c);
            if (b != null) {
                lista.add(b);
            }
            c.moveToNext();
        }
        c.close();
        return lista;
    }
}
