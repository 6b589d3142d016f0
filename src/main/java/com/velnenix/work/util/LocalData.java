/*
 * Keeps the app's settings and the signed-in user in the private SharedPreferences file
 * "local_data". Each put is committed at once. The user passes through the shared Gson instance to
 * and from JSON. The getters fall back to null, false, 0 or the caller's default when a key was
 * never stored.
 */
package com.velnenix.work.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.velnenix.work.model.ModelUser;

/**
 * The app's stored values, over one SharedPreferences file. The user is kept as JSON under "user".
 */
public class LocalData {

	private final SharedPreferences mPrefs;
	private final Gson gson = new Gson();

	/**
	 * Uses the application context, so any Context a caller passes leads to the same file.
	 */
	private LocalData(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences("local_data", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new LocalData on each call, and all of them read and write the same file.
	 */
	public static LocalData getInstance(Context context) {
		return new LocalData(context);
	}

	public Gson getGson() {
		return gson;
	}

	/** 首次登录前返回空用户，不返回 null */
	public ModelUser getUser() {
		String json = getString("user");
		return json == null ? new ModelUser() : gson.fromJson(json, ModelUser.class);
	}

	public void putUser(ModelUser user) {
		putString("user", gson.toJson(user));
	}

	public String getString(String key) {
		return mPrefs.getString(key, null);
	}

	public void putString(String key, String value) {
		// commit writes to storage on the calling thread before returning.
		mPrefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return mPrefs.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defValue) {
		return mPrefs.getInt(key, defValue);
	}

	public void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public long getLong(String key) {
		return mPrefs.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}
}
