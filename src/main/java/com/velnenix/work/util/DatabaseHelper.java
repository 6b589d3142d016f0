/*
 * Creates version 1 of the given database with one table whose columns match MessageSetting: id,
 * name, type and state. onUpgrade does nothing, so raising the version would leave the old table
 * as it is.
 */
package com.velnenix.work.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 推送消息设置表 tb_message_push */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + DatabaseManager.tb_name
				+ " (id integer primary key, name text, type text, state text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
