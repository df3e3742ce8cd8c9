// Stand-in for Sugar ORM's SugarContext (minified): e = init(Context) opens the app's SQLite database, f = terminate() closes it.
package com.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class b_2 {

    static SQLiteDatabase db;

    public static synchronized void e(Context context) {
        String path = context.getDatabasePath("Sugar.db").getPath();
        if (db == null || !db.isOpen() || !db.getPath().equals(path)) {
            db = context.getApplicationContext().openOrCreateDatabase("Sugar.db", Context.MODE_PRIVATE, null);
        }
    }

    public static synchronized void f() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
