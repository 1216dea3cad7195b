/*
 * Wraps RecordDatabaseHelper with one SQL statement per method; each call opens the database
 * through the helper, and query cursors are closed in finally. Rows get increasing ids as they are
 * inserted, which is what lets queryRecords list the newest first by ordering on id descending.
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The ping screen's host history, kept in RecordDatabaseHelper's table records(id, name).
 */
public class SearchHistory {
    private RecordDatabaseHelper helper;

    public SearchHistory(Context context) {
        helper = new RecordDatabaseHelper(context);
    }

    public boolean hasRecord(String name) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select id from records where name = ?", new String[] {name});
        try {
            // moveToFirst is true when at least one row has this exact name.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Each call inserts a new row, even for a name already stored; hasRecord is how to test first.
     */
    public void addRecord(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        helper.getWritableDatabase().insert("records", null, values);
    }

    /** The names that contain key, newest first; "" gives them all. */
    public List<String> queryRecords(String key) {
        List<String> names = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select name from records where name like ? order by id desc",
                new String[] {"%" + key + "%"});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    public void deleteRecord(String name) {
        // Removes every row with exactly this name, duplicates included.
        helper.getWritableDatabase().delete("records", "name = ?", new String[] {name});
    }

    public void deleteAllRecords() {
        helper.getWritableDatabase().delete("records", null, null);
    }
}
