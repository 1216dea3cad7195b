/*
 * Opens the SQLite file record.db at version 1 through SQLiteOpenHelper, creating one records
 * table with an auto-incrementing id and a name column declared varchar(200).
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDatabaseHelper extends SQLiteOpenHelper {

    private static String databaseName="record.db";
    private static Integer databaseVersion=1;

    public RecordDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet.
        sqLiteDatabase.execSQL("create table records(id integer primary key autoincrement," +
                "name varchar(200))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
