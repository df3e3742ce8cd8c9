// Stand-in for Android TV's TV provider (authority android.media.tv): channels and preview programmes kept in SQLite.
package stubs.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * content://android.media.tv/channel[/id] and /preview_program[/id]: insert (returns the row's
 * URI), query, update and delete, with the columns the TvContract compat builders write.
 * Deleting a channel deletes its programmes, as the real provider does. Not in the manifest (the
 * device has the real one): tests register it with
 * Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY).
 */
public class TvProvider extends ContentProvider {

    private static final int CHANNELS = 1, CHANNEL = 2, PROGRAMS = 3, PROGRAM = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(TvContract.AUTHORITY, "channel", CHANNELS);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", CHANNEL);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program", PROGRAMS);
        MATCHER.addURI(TvContract.AUTHORITY, "preview_program/#", PROGRAM);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "stub_tv_provider.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The tables have only these columns, unlike the real TV provider, which accepts
                // every TvContract column and records the calling package itself. So a
                // ContentValues with any other column makes insertOrThrow throw an SQLException
                // here.
                db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Channels.COLUMN_TYPE + " TEXT, " + Channels.COLUMN_DISPLAY_NAME + " TEXT)");
                db.execSQL("CREATE TABLE preview_program (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + PreviewPrograms.COLUMN_CHANNEL_ID + " INTEGER, " + PreviewPrograms.COLUMN_TYPE + " INTEGER, "
                        + PreviewPrograms.COLUMN_TITLE + " TEXT, " + PreviewPrograms.COLUMN_SHORT_DESCRIPTION + " TEXT, "
                        + PreviewPrograms.COLUMN_POSTER_ART_URI + " TEXT, " + PreviewPrograms.COLUMN_INTENT_URI + " TEXT, "
                        + PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID + " TEXT, "
                        + PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CHANNELS && match != PROGRAMS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(table(match), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        return helper.getReadableDatabase().query(table(match), projection, where(uri, match, selection),
                args(uri, match, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        return helper.getWritableDatabase().update(table(match), values, where(uri, match, selection),
                args(uri, match, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, match, selection);
        String[] args = args(uri, match, selectionArgs);
        if (match == CHANNELS || match == CHANNEL) {
            try (Cursor channels = db.query("channel", new String[]{"_id"}, where, args, null, null, null)) {
                while (channels.moveToNext()) {
                    db.delete("preview_program", PreviewPrograms.COLUMN_CHANNEL_ID + " = ?",
                            new String[]{String.valueOf(channels.getLong(0))});
                }
            }
        }
        return db.delete(table(match), where, args);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS: return Channels.CONTENT_TYPE;
            case CHANNEL: return Channels.CONTENT_ITEM_TYPE;
            case PROGRAMS: return PreviewPrograms.CONTENT_TYPE;
            case PROGRAM: return PreviewPrograms.CONTENT_ITEM_TYPE;
            default: return null;
        }
    }

    private static String table(int match) {
        if (match == CHANNELS || match == CHANNEL) {
            return "channel";
        }
        if (match == PROGRAMS || match == PROGRAM) {
            return "preview_program";
        }
        throw new IllegalArgumentException("Unknown TV provider URI");
    }

    // A row URI adds "_id = ?" to the caller's selection, its id to the arguments.
    private static String where(Uri uri, int match, String selection) {
        if (match != CHANNEL && match != PROGRAM) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        if (match != CHANNEL && match != PROGRAM) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>(selectionArgs == null ? new ArrayList<>() : Arrays.asList(selectionArgs));
        args.add(String.valueOf(ContentUris.parseId(uri)));
        return args.toArray(new String[0]);
    }
}
