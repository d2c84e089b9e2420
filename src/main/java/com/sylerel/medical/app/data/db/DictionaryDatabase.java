/*
 * Keeps one process-wide handle on the dictionary's SQLite file. unpack copies the first entry of
 * the zip asset over that file, closing any open handle first. ensureOpen then opens the file into
 * the public db field, which queryFavorite and addToHistory use. isValid checks an unpacked file
 * through a connection of its own and leaves db untouched. The synchronized methods all lock the
 * one instance, so ensureOpen and close cannot interleave.
 */
package com.sylerel.medical.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sylerel.medical.app.data.contract.DictionaryContract;
import com.sylerel.medical.app.data.unzip.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The dictionary's SQLite database, unpacked from the assets into the app's database file.
 * db stays null while there is no unpacked database.
 */
public class DictionaryDatabase {
    private static final String DATABASE_NAME = "dictionary.db";
    private static final String DATABASE_ZIP = "dictionary.zip";

    private static DictionaryDatabase instance;

    public SQLiteDatabase db;
    private final Context context;

    private DictionaryDatabase(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed to
        // getInstance is not held by the singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * The first call's context decides the instance and later contexts are ignored; the tests
     * reset the static field by reflection to start over.
     */
    public static synchronized DictionaryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryDatabase(context);
        }
        return instance;
    }

    /** Opens the unpacked database when it is there and not open yet. */
    public synchronized void ensureOpen() {
        File file = context.getDatabasePath(DATABASE_NAME);
        if (db == null && file.exists()) {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Needs db opened by ensureOpen first; while db is null this throws NullPointerException.
     */
    public Cursor queryFavorite(int id, String[] projection) {
        return db.query("dictionary", projection, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /** Records a read; an entry read again moves to the top instead of standing twice. */
    public Uri addToHistory(int id) {
        // Deleting every row for this itemId before inserting leaves the item one history row, the
        // one just inserted: after reads 1, 2, 1 the rows are 2 then 1.
        db.delete("history", "itemId=?", new String[]{String.valueOf(id)});
        ContentValues values = new ContentValues();
        values.put("itemId", id);
        db.insert("history", null, values);
        // For id 5 this gives the base URI followed by "history_iem/5".
        return Uri.withAppendedPath(DictionaryContract.BASE_CONTENT_URI, "history_iem/" + id);
    }

    /** Copies the database file out of the zip in the assets, telling the listener the percent copied. */
    public void unpack(ProgressListener listener) throws IOException {
        // Closing first means no open connection holds the file being overwritten; db stays null
        // afterwards until ensureOpen is called again.
        close();
        File file = context.getDatabasePath(DATABASE_NAME);
        file.getParentFile().mkdirs();
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(DATABASE_ZIP));
             OutputStream out = new FileOutputStream(file)) {
            // Only the zip's first entry is copied, and its uncompressed size drives the
            // percentages.
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                throw new IOException(DATABASE_ZIP + " holds no database");
            }
            byte[] buffer = new byte[8192];
            long copied = 0;
            // Starting at -1 makes the first chunk report even when it is under one percent, and
            // reporting only on change sends each whole percent at most once.
            int reported = -1;
            int read;
            while ((read = zip.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                copied += read;
                // Integer division rounds down: for a 20000-byte entry, 8192 bytes copied gives
                // 40, 16384 gives 81 and 20000 gives 100.
                int percent = (int) (copied * 100 / entry.getSize());
                if (percent != reported) {
                    reported = percent;
                    listener.onProgress(percent);
                }
            }
        }
    }

    /** Opens the unpacked file on its own; throws SQLiteException when it is no dictionary. */
    public boolean isValid() {
        SQLiteDatabase check = SQLiteDatabase.openDatabase(
                context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = check.rawQuery("SELECT COUNT(*) FROM dictionary", null)) {
            // True only when the dictionary table has at least one row; an empty table, as in the
            // service test, gives false.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            check.close();
        }
    }
}
