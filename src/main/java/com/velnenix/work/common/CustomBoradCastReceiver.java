package com.velnenix.work.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.util.LocalData;

/**
 * The push receiver: stores the registration id as "regId"; an opened notification sets "isFromNotification"
 * and opens the app, which then shows the messages tab.
 */
public class CustomBoradCastReceiver extends BroadcastReceiver {

	/** 关闭所有考试相关界面 */
	public static final String ACTION_CLOSE_ALL_TEST_ABOUT_ACTIVITY = "com.velnenix.work.CLOSE_ALL_TEST_ABOUT_ACTIVITY";

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalData data = LocalData.getInstance(context);
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			data.putString("regId", intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			data.putBoolean("isFromNotification", true);
			Intent login = new Intent(context, LoginActivity.class);
			login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(login);
		}
	}
}
