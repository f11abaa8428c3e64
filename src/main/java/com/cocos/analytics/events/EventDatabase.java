package com.cocos.analytics.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * The events waiting for upload, in an SQLite database in the app's database folder
 */
public final class EventDatabase {

    private static SQLiteDatabase database = null;

    public static boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Opens the database with the agent's context; on failure it stays closed
     */
    public static void open() {
        try {
            database = CAAgent.sharedInstance().getContext().openOrCreateDatabase("cocos_analytics.db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, event BLOB)");
        } catch (SQLiteException e) {
            Logger.logException(e);
            database = null;
        }
    }

    static long count() {
        return DatabaseUtils.queryNumEntries(database, "events");
    }

    static void insert(String id, byte[] event) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("event", event);
        database.insert("events", null, values);
    }

    /**
     * Adds the stored events to the array, oldest first
     * @param events target array
     * @return row id of the last event read
     */
    static long read(JSONArray events) throws JSONException, UnsupportedEncodingException {
        long lastId = 0;
        Cursor cursor = database.query("events", new String[]{"_id", "event"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                events.put(new JSONObject(new String(cursor.getBlob(1), "UTF-8")));
            }
        } finally {
            cursor.close();
        }
        return lastId;
    }

    /**
     * Deletes the events read up to lastId; those stored since stay
     */
    static void deleteUpTo(long lastId) {
        database.delete("events", "_id <= ?", new String[]{Long.toString(lastId)});
    }
}
