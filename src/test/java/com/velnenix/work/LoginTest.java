/*
 * Tests the login screen from end to end: the field checks and their order, server refusals, a
 * missing network, automatic login of a saved user, the start-address token cases, and what login
 * stores in LocalData and in the push switch table. Each test runs against a newly started
 * ApiServer from AppTestBase.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.activity.uploadhomework.LessonActivity;
import com.velnenix.work.activity.uploadhomework.MessageActivity;
import com.velnenix.work.activity.uploadhomework.MessageSettingActivity;
import com.velnenix.work.model.ModelPushMessageSettingArray.MessageSetting;
import com.velnenix.work.util.DatabaseManager;
import com.velnenix.work.util.LocalData;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	/**
	 * Reads through the application context, which is the same prefs file the activities use.
	 */
	private LocalData data() {
		return LocalData.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginOpensTheLessonsTabWithTheServersLessons() {
		ActivityGroup group = login();
		LessonActivity lessons = tab(group, 1);
		// Lessons load after the tab opens, so the test waits for the course name.
		idle(() -> text(lessons).contains("初一数学提高班"));
		LocalData data = data();
		assertEquals("1001", data.getUser().uid);
		assertTrue(data.getString("login_meta_data").contains("gradeList"));
		assertEquals("8:00~20:00", data.getString("push_time"));
	}

	@Test
	public void theFormRefusesEmptyFieldsABadEmailAShortPasswordAndAWrongOne() {
		LoginActivity login = startLogin();
		// Each bad form gets its own toast at once; only the wrong password reaches the server, so
		// only that case needs idle.
		typeLogin(login, EMAIL, "");
		assertEquals("请输入用户名和密码", toast());
		// "student@example" has no dot after the domain, which checkEmail refuses.
		typeLogin(login, "student@example", PASSWORD);
		assertEquals("邮箱不合法", toast());
		typeLogin(login, EMAIL, "12345");
		assertEquals("密码至少6位", toast());
		typeLogin(login, EMAIL, "654321");
		idle(() -> "用户名或密码输入错误!".equals(toast()));
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		assertFalse(login.isFinishing());
		assertNull(data().getUser().uid);
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app refuses before any request, so the toast is there at
		// once.
		shadowOf(cm).setActiveNetworkInfo(null);
		typeLogin(login, EMAIL, PASSWORD);
		assertEquals("无网络连接", toast());
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
	}

	@Test
	public void aSavedUserLogsInByItselfOnResume() {
		login();
		// The saved user fills in the email field and logs in without a tap.
		LoginActivity again = startLogin();
		assertEquals(EMAIL, ((EditText) again.findViewById(R.id.editEmail)).getText().toString());
		idle(again::isFinishing);
		Intent intent = nextStarted();
		assertEquals(ActivityGroup.class.getName(), intent.getComponent().getClassName());
		// The automatic login opens the lessons tab, index 1.
		assertEquals(1, intent.getIntExtra("tab_index", 0));
	}

	@Test
	public void aRefusedOrUnansweredLoginShowsTheNetworkToast() {
		LoginActivity login = startLogin();
		server.tokens.clear(); // the server no longer knows the app's token: 403
		typeLogin(login, EMAIL, PASSWORD);
		idle(() -> "网络连接超时".equals(toast()));
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		// Cleared so the next wait can't match the toast from the first attempt.
		ShadowToast.reset();
		server.stop();
		typeLogin(login, EMAIL, PASSWORD);
		idle(() -> "网络连接超时".equals(toast()));
		assertFalse(login.isFinishing());
		assertNull(data().getUser().uid);
	}

	@Test
	public void aTapBeforeAnyTokenShowsTheNetworkToastWhenTheStartAddressFailsAndLogsInOnceItAnswers() throws Exception {
		// With the server down from launch, the app never gets a token.
		server.stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Waits for the failed start-address request so that its toast can be cleared.
		settle();
		ShadowToast.reset();
		typeLogin(login, EMAIL, PASSWORD);
		idle(() -> "网络连接超时".equals(toast()));
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		// Restarts on the same port, which is the address the app was given.
		startServer();
		typeLogin(login, EMAIL, PASSWORD);
		idle(login::isFinishing);
		assertEquals(ActivityGroup.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aTapWhileTheStartAddressFailsLogsInWithTheStoredToken() throws Exception {
		startLogin();
		// Keeps the tokens from the first launch, since the restarted server begins without them.
		Set<String> tokens = server.tokens;
		server.stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		startServer();
		// Giving the new server the old tokens makes the stored token valid, so the tap can log in
		// with it.
		server.tokens.addAll(tokens);
		typeLogin(login, EMAIL, PASSWORD);
		idle(login::isFinishing);
	}

	@Test
	public void aLoginAnswerWithoutItsPushTimeHidesTheProgressAndShowsTheNetworkToast() {
		LoginActivity login = startLogin();
		// A user without pushtime makes the login answer lack its push time.
		server.data.user("1001").pushtime = null;
		typeLogin(login, EMAIL, PASSWORD);
		idle(() -> "网络连接超时".equals(toast()));
		assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
		// The progress dialog must be hidden on this failure path too.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void localDataDefaultsBeforeAnythingIsStored() {
		LocalData data = data();
		assertNull(data.getUser().uid);
		assertNull(data.getString("push_time"));
		assertFalse(data.getBoolean("isFromNotification"));
		// getInt returns the caller's default for a key that was never set.
		assertEquals(7, data.getInt("page", 7));
	}

	@Test
	public void loginReplacesThePushSwitchTableWhichMessageSettingsReads() {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		ContentValues old = new ContentValues();
		old.put("id", 9);
		old.put("name", "旧开关");
		old.put("type", "9");
		old.put("state", "0");
		db.insert(old);
		ActivityGroup group = login();
		StringBuilder rows = new StringBuilder();
		for (MessageSetting s : db.queryAll()) {
			// Each row is written as name, type and state, for example "作业批改10".
			rows.append(s.getName()).append(s.getType()).append(s.getState()).append(' ');
		}
		// Only the server's three switches remain, in this order, and the stale row is gone.
		assertEquals("作业批改10 上课提醒20 系统通知31 ", rows.toString());
		group.findViewById(R.id.tv_tab_message).performClick();
		MessageActivity messages = tab(group, 3);
		messages.findViewById(R.id.tv_rightText).performClick();
		String shown = text(open(MessageSettingActivity.class));
		assertTrue(shown, shown.contains("作业批改") && shown.contains("上课提醒") && shown.contains("系统通知"));
		assertFalse(shown.contains("旧开关"));
	}
}
