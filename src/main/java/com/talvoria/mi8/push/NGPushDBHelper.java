/*
 * Opens NGPush.db through SQLiteOpenHelper; it holds one table of received message ids and their
 * timestamps, which NGPush uses to drop duplicate messages.
 */
package com.talvoria.mi8.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * To work with the ngpush DB.
 */
public class NGPushDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "NGPush.db";

    /**
     * message_id has no unique constraint; NGPush checks for a duplicate before each insert.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + NGPushDBSchema.MessageEntry.TABLE_NAME + " (" +
                    NGPushDBSchema.MessageEntry._ID + " INTEGER PRIMARY KEY," +
                    NGPushDBSchema.MessageEntry.COLUMN_MESSAGE_ID + " TEXT," +
                    NGPushDBSchema.MessageEntry.COLUMN_TIMESTAMP + " INTEGER)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + NGPushDBSchema.MessageEntry.TABLE_NAME ;

    public NGPushDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, drops the table and recreates it empty, discarding every
        // stored id.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db,oldVersion,newVersion);
    }

}
