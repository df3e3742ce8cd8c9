// Stand-in for Sugar ORM's SugarRecord (minified): records kept for real in SQLite, one table per class (CatchupRecord -> CATCHUP_RECORD), a column per field.
package com.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class d_2 {

    private Long id;

    /** save(): inserts the record (or replaces it once it has an id) and returns its id. */
    public long k() {
        SQLiteDatabase db = table(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(getClass())) {
                Object value = field.get(this);
                // Values are stored only as text or, through Number.longValue, as whole numbers,
                // so a fraction is lost. Sugar also keeps booleans, floating-point numbers and
                // dates as such.
                if (value == null) {
                    values.putNull(column(field.getName()));
                } else if (value instanceof String) {
                    values.put(column(field.getName()), (String) value);
                } else {
                    values.put(column(field.getName()), ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (id != null) {
            values.put("ID", id);
        }
        id = db.insertWithOnConflict(column(getClass().getSimpleName()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    /** listAll(type), in insertion order. */
    public static <T> List<T> j(Class<T> type) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = table(type).query(column(type.getSimpleName()), null, null, null, null, null, "ID")) {
            while (cursor.moveToNext()) {
                T record = type.getDeclaredConstructor().newInstance();
                ((d_2) record).id = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
                for (Field field : fields(type)) {
                    int index = cursor.getColumnIndexOrThrow(column(field.getName()));
                    Class<?> kind = field.getType();
                    field.set(record, cursor.isNull(index) ? null : kind == String.class ? cursor.getString(index)
                            : kind == int.class || kind == Integer.class ? (Object) cursor.getInt(index) : (Object) cursor.getLong(index));
                }
                list.add(record);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** deleteAll(type): the number of records deleted. */
    public static int a(Class<?> type) {
        return table(type).delete(column(type.getSimpleName()), null, null);
    }

    private static SQLiteDatabase table(Class<?> type) {
        SQLiteDatabase db = b_2.db;
        if (db == null) {
            throw new IllegalStateException("SugarContext not initialised");
        }
        // The table is created lazily, on every access, and never gains columns for fields added
        // later. Sugar builds its tables when the database is first created.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + column(type.getSimpleName())
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields(type)) {
            sql.append(", ").append(column(field.getName())).append(field.getType() == String.class ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** Sugar's SQL names: programId -> PROGRAM_ID. */
    private static String column(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(java.util.Locale.ROOT);
    }
}
