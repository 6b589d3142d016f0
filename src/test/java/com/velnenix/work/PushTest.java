/*
 * Checks push handling. Login stores a registration id locally and sends it to the stub server. A
 * broadcast of an opened notification sets a flag, so the next start opens the host on the message
 * tab and then clears the flag.
 */
package com.velnenix.work;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.activity.uploadhomework.MessageActivity;
import com.velnenix.work.util.LocalData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTestBase {

	@Test
	public void theRegistrationIdIsStoredAndSentToTheServerAtLogin() {
		login();
		// Read right after login, while the server may receive it later, hence the idle below.
		String regId = LocalData.getInstance(RuntimeEnvironment.getApplication()).getString("regId");
		assertNotNull(regId);
		idle(() -> regId.equals(server.data.user("1001").regId));
	}

	@Test
	public void anOpenedNotificationOpensTheAppAtTheMessagesTab() {
		login();
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the broadcast to the app's own receivers.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName()));
		idle(() -> LocalData.getInstance(app).getBoolean("isFromNotification"));
		LoginActivity login = open(LoginActivity.class);
		// LoginActivity finishes by itself here, and the host it leads to is then built and
		// checked for the message tab.
		idle(login::isFinishing);
		ActivityGroup group = open(ActivityGroup.class);
		assertTrue(group.getCurrentActivity() instanceof MessageActivity);
		assertFalse(LocalData.getInstance(app).getBoolean("isFromNotification"));
	}
}
