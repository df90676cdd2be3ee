/*
 * Persists the SDK's small state, such as the session, a stored base URL and the device list, as
 * rows of one SQLite table. read and update convert values to and from bytes with Java
 * serialisation, so each value must be Serializable and comes back as a new object. delete drops a
 * key, and unbind closes the database; the helper opens the database on first use.
 */
package com.ixvenex.sdk.android.components.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Key/value storage of the SDK: each value is Java-serialised into one row of an SQLite table.
 */
public class StorageService extends SQLiteOpenHelper {
    private static final String TABLE = "storage";

    public StorageService(Context context) {
        // Raising this version number would call onUpgrade, which is empty, so stored rows would
        // stay as they are.
        super(context, "bold_device_sdk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The stored value, or defaultValue when nothing is stored under the key.
    @SuppressWarnings("unchecked")
    public <T> T read(String key, T defaultValue) {
        // The key is bound as a selection argument, and the primary key allows at most one row for
        // it.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return defaultValue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                // The cast is unchecked: a value stored as another type fails only where the
                // caller uses it, with ClassCastException.
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Bytes that can't be deserialised raise an unchecked exception instead of answering
            // the default value.
            throw new IllegalStateException("Could not read " + key, e);
        }
    }

    public void update(String key, Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + key, e);
        }
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", bytes.toByteArray());
        // CONFLICT_REPLACE turns this into an upsert: a row with the same key is replaced, so
        // update both inserts and overwrites.
        getWritableDatabase().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String key) {
        getWritableDatabase().delete(TABLE, "key = ?", new String[]{key});
    }

    public void unbind() {
        close();
    }
}
