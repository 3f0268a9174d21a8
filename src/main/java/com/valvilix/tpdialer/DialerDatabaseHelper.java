/*
 * Opens the app's SQLite database and creates its only table, call_logs, which holds the number,
 * duration, timestamp, contact name, thumbnail URI and call type. Both an upgrade and a downgrade
 * drop the table and create it again.
 */
package com.valvilix.tpdialer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DialerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, and that deletes all
     * stored call logs.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Dialer.db";

    /**
     * Read by the query in LoadCallLogsTask and the delete in DeleteConfirmListener.
     */
    public static final String CALL_LOGS_TABLE = "call_logs";

    public DialerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The column order here does not need to match the projection in CallLogFragment, because
     * queries name their columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create call logs table
        db.execSQL("CREATE TABLE " + CALL_LOGS_TABLE + " (" +
                "_id" + " INTEGER PRIMARY KEY," +
                "number" + " TEXT," +
                "duration" + " TEXT," +
                "date_time" + " DATETIME" + "DEFAULT CURRENT_TIMESTAMP," +
                "name" + " TEXT," +
                "thumbnail_uri" + " TEXT," +
                "call_type" + " INTEGER " + ")");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handle database downgrade here
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handle database upgrade here

        // Drop the old table
        db.execSQL("DROP TABLE IF EXISTS " + CALL_LOGS_TABLE);

        // Create new tables to accommodate the new schema
        onCreate(db);
    }
}
