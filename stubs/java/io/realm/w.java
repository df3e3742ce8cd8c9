// Stand-in for Realm (minified `w`): keeps RealmObject records for real in a JSON file under the app's files
// folder, one object per class keyed by the @PrimaryKey field; a transaction is written out on commit.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class w {
    private static Context context;
    private final File file;
    private JSONObject data;
    private boolean closed;

    private w(File file) {
        this.file = file;
    }

    /** init(Context) */
    public static void g0(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** getInstance(RealmConfiguration) */
    public static w b0(a0 config) {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new w(new File(context.getFilesDir(), config.name + ".json"));
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public void beginTransaction() {
        check();
        try {
            // Each call reloads the file and drops any uncommitted changes, whereas Realm throws
            // when a write transaction is already open.
            data = file.exists()
                    ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** copyToRealmOrUpdate(E) */
    public <E extends RealmObject> E i0(E object) {
        if (data == null) {
            throw new IllegalStateException("Not in a transaction");
        }
        try {
            JSONObject record = new JSONObject();
            String key = null;
            for (Field field : object.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(object);
                record.put(field.getName(), value == null ? JSONObject.NULL : value);
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    key = String.valueOf(value);
                }
            }
            String table = object.getClass().getSimpleName();
            JSONObject rows = data.optJSONObject(table);
            if (rows == null) {
                rows = new JSONObject();
                data.put(table, rows);
            }
            // With no @PrimaryKey field the row is keyed by the current row count, so every save
            // adds a row; Realm's copyToRealmOrUpdate throws for such a class.
            rows.put(key != null ? key : String.valueOf(rows.length()), record);
        } catch (IllegalAccessException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /** commitTransaction() */
    public void d() {
        check();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        data = null;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
