// Stand-in for the LitePal ORM, written for this app: maps model classes to SQLite tables.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One table per model class, named after its simple name, with "id" as INTEGER PRIMARY KEY
 * AUTOINCREMENT and a column per stored field. A field holding another model keeps its id.
 */
public final class ModelTable {

    private static final String ID = "id";

    private static SQLiteDatabase database;
    private static final Set<Class<?>> ready = new HashSet<>();

    private ModelTable() {
    }

    public static synchronized void open(Context context) {
        database = context.openOrCreateDatabase("airtag.db", Context.MODE_PRIVATE, null);
        ready.clear();
    }

    public static boolean save(Object model) {
        Class<?> type = model.getClass();
        try {
            ContentValues values = values(model);
            Long id = idOf(model);
            if (id != null && id > 0) {
                values.put(ID, id);
            }
            long rowId = table(type).insertWithOnConflict(type.getSimpleName(), ID, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            Field idField = idField(type);
            if (idField != null && rowId != -1) {
                idField.set(model, rowId);
            }
            return rowId != -1;
        } catch (SQLException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isSaved(Object model) {
        try {
            Long id = idOf(model);
            return id != null && id > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int update(Object model, long id) {
        Class<?> type = model.getClass();
        try {
            return table(type).update(type.getSimpleName(), values(model), ID + " = ?",
                    new String[] {String.valueOf(id)});
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> find(Class<T> type, String where, String[] whereArgs, String order,
            boolean eager) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = table(type).query(type.getSimpleName(), null, where, whereArgs, null,
                null, order)) {
            while (cursor.moveToNext()) {
                result.add(read(type, cursor, eager));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    // Creates the table of the class when missing and adds the columns it lacks.
    private static synchronized SQLiteDatabase table(Class<?> type) {
        // Tables and missing columns are made from each class on its first use, where LitePal
        // creates them from the classes listed in litepal.xml and alters them only when that
        // version rises.
        if (ready.add(type)) {
            String name = type.getSimpleName();
            List<String> columns = new ArrayList<>();
            columns.add(ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(type)) {
                if (!field.getName().equals(ID)) {
                    columns.add(field.getName() + " " + sqlType(field.getType()));
                }
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" + String.join(", ", columns)
                    + ")");
            Set<String> existing = new HashSet<>();
            try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + name + ")", null)) {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            }
            for (String column : columns) {
                if (!existing.contains(column.substring(0, column.indexOf(' ')))) {
                    database.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column);
                }
            }
        }
        return database;
    }

    // The stored fields of the class and its superclasses up to LitePalSupport, id included.
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Class<?> c = type; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isSynthetic() && !field.getName().contains("$")
                        && sqlType(field.getType()) != null && names.add(field.getName())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.getName().equals(ID)
                    && (field.getType() == long.class || field.getType() == Long.class)) {
                return field;
            }
        }
        return null;
    }

    private static Long idOf(Object model) throws ReflectiveOperationException {
        Field idField = idField(model.getClass());
        return idField == null ? null : (Long) idField.get(model);
    }

    /**
     * Date and byte[] fields, which LitePal stores, get no type here and so no column.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class
                || LitePalSupport.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        return null;
    }

    private static ContentValues values(Object model) throws ReflectiveOperationException {
        ContentValues values = new ContentValues();
        for (Field field : fields(model.getClass())) {
            String column = field.getName();
            Object value = field.get(model);
            if (column.equals(ID)) {
                continue;
            } else if (value instanceof LitePalSupport) {
                // A linked model is kept as its id in a column named after this field, where
                // LitePal puts the link in a foreign key column named after the other class.
                values.put(column, idOf(value));
            } else if (value == null) {
                values.putNull(column);
            } else if (value instanceof String) {
                values.put(column, (String) value);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, ((Number) value).longValue());
            }
        }
        return values;
    }

    private static <T> T read(Class<T> type, Cursor cursor, boolean eager)
            throws ReflectiveOperationException {
        T model = newInstance(type);
        for (Field field : fields(type)) {
            int index = cursor.getColumnIndexOrThrow(field.getName());
            Class<?> t = field.getType();
            if (LitePalSupport.class.isAssignableFrom(t)) {
                if (eager && !cursor.isNull(index)) {
                    List<?> found = find(t, ID + " = ?", new String[] {cursor.getString(index)},
                            null, false);
                    field.set(model, found.isEmpty() ? null : found.get(0));
                }
            } else if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(model, null);
                }
            } else if (t == String.class) {
                field.set(model, cursor.getString(index));
            } else if (t == int.class || t == Integer.class) {
                field.set(model, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(model, cursor.getLong(index));
            } else if (t == short.class || t == Short.class) {
                field.set(model, cursor.getShort(index));
            } else if (t == double.class || t == Double.class) {
                field.set(model, cursor.getDouble(index));
            } else if (t == float.class || t == Float.class) {
                field.set(model, cursor.getFloat(index));
            } else {
                field.set(model, cursor.getInt(index) != 0);
            }
        }
        return model;
    }

    // Uses the no-argument constructor when there is one, else allocates without a constructor.
    private static <T> T newInstance(Class<T> type) throws ReflectiveOperationException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return type.cast(unsafeClass.getMethod("allocateInstance", Class.class)
                    .invoke(theUnsafe.get(null), type));
        }
    }
}
