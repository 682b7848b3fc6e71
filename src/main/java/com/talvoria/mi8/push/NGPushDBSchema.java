/*
 * Holds the table and column names shared by NGPushDBHelper and NGPush; MessageEntry inherits _ID
 * from BaseColumns, and the helper makes it the primary key.
 */
package com.talvoria.mi8.push;

import android.provider.BaseColumns;

public class NGPushDBSchema {

    private NGPushDBSchema() {

    }

    public static class MessageEntry implements BaseColumns  {
        public static final String TABLE_NAME = "ngpush_message";
        public static final String COLUMN_MESSAGE_ID = "message_id";
        public static final String COLUMN_TIMESTAMP = "timestamp";
    }
}
