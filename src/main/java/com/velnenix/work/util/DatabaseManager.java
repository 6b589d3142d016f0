/*
 * Reads and writes the tb_message_push table, opening the database through DatabaseHelper before
 * each operation and closing it afterwards. queryAll maps the id, name, type and state columns of
 * each row into MessageSetting objects.
 */
package com.velnenix.work.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnenix.work.model.ModelPushMessageSettingArray;

import java.util.ArrayList;

public class DatabaseManager {

	private ArrayList<ModelPushMessageSettingArray.MessageSetting> messageSettingList;
	DatabaseHelper dbhelper;
	public static String tb_name = "tb_message_push";

	/**
	 * Used by every operation; a direct opendb call with another name replaces it for all later
	 * calls.
	 */
	private String db_name = "db_velnenix.db";

	public SQLiteDatabase sqlitedatabase;
	Context context;

	public DatabaseManager(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new helper on every call and stores the writable handle in the public field.
	 */
	public void opendb(Context context, String db_name) {
		this.context = context;
		this.db_name = db_name;
		dbhelper = new DatabaseHelper(context, db_name);
		sqlitedatabase = dbhelper.getWritableDatabase();
	}

	/**
	 * Needs an earlier opendb, since the handle is null until then.
	 */
	public void closedb(Context context) {
		if (sqlitedatabase.isOpen()) {
			sqlitedatabase.close();
		}
	}

	public void insert(ContentValues data) {
		opendb(context, db_name);
		sqlitedatabase.insert(tb_name, null, data);
		closedb(context);
	}

	public void update(ContentValues data, String where, String[] key) {
		opendb(context, db_name);
		sqlitedatabase.update(tb_name, data, where, key);
		closedb(context);
	}

	public void clear() {
		opendb(context, db_name);
		// Deletes every row; an exception is printed and the database is still closed by finally.
		try {
			sqlitedatabase.delete(tb_name, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closedb(context);
		}

	}

	public ArrayList<ModelPushMessageSettingArray.MessageSetting> queryAll() {
		opendb(context, db_name);
		Cursor cursor = sqlitedatabase.rawQuery("select * from tb_message_push",
				null);
		System.out.println(cursor.getCount() + "--------------------");
		messageSettingList = new ArrayList<ModelPushMessageSettingArray.MessageSetting>();
		// An empty table yields an empty list; each call builds a new list and replaces the field.
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			String state = cursor.getString(cursor.getColumnIndex("state"));
			ModelPushMessageSettingArray.MessageSetting setting = new ModelPushMessageSettingArray.MessageSetting(
					id, name, type, state);
			messageSettingList.add(setting);
		}
		cursor.close();
		closedb(context);
		return messageSettingList;
	}
}
