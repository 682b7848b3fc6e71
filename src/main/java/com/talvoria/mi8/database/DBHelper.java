/*
 * Opens the app database and creates its user info, message and config tables. Each table has an
 * autoincrement Id, the custom and username columns that DAO filters on, and def1 and def2 text
 * columns.
 */
package com.talvoria.mi8.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 自定义数据库
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ng.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older
	 * version.
	 */
	private static final int DB_VERSION = 2;

	public static final String TABLE_USERINFO = "userinfo";
	/**
	 * The config table is named "setting"; DAO reaches it through TABLE_CONFIG.
	 */
	public static final String TABLE_CONFIG = "setting";
	public static final String TABLE_MESSAGE = "message";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists "
				+ TABLE_USERINFO
				+ " (Id integer primary key autoincrement, custom varchar(50), username varchar(50), userinfo text, def1 text, def2 text)");

		db.execSQL("create table if not exists "
				+ TABLE_MESSAGE
				+ " (Id integer primary key autoincrement, custom varchar(50), username varchar(50), moduleId varchar(50), icon integer, unread varchar(10), title varchar(50), content text, latestDate integer, def1 text, def2 text)");

		db.execSQL("create table if not exists "
				+ TABLE_CONFIG
				+ " (Id integer primary key autoincrement, custom varchar(50), username varchar(50), c_key varchar(50), c_value text, def1 text, def2 text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Reruns the "if not exists" statements, so tables already present keep their columns and
		// rows, and only missing tables are added.
		onCreate(db);
	}
}
