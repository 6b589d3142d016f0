package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ab.http.AbHttpClient;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.util.LocalData;

import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.AppHost;
import stubs.server.ApiServer;

/** Runs the app as a user does, from LoginActivity, against a fresh API server stand-in for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String EMAIL = "student@example.com";
	protected static final String PASSWORD = "123456";
	protected static ApiServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("velnenix.start_url", server.startUrl());
		} else {
			int port = URI.create(server.baseUrl()).getPort();
			server.stop();
			server = ApiServer.start(port);
		}
	}

	/**
	 * Waits until every request the app has sent is answered and its reply handled; after each test, so that no reply
	 * reaches the next test's main looper.
	 */
	@After
	public void settle() {
		idle(() -> requests().getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** The threads of the app's HTTP client; a request counts as completed once its answer is posted. */
	protected static ThreadPoolExecutor requests() {
		return ReflectionHelpers.getStaticField(AbHttpClient.class, "EXECUTOR");
	}

	/** Starts the launcher screen and waits until the app has taken the start address's token. */
	protected LoginActivity startLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		LocalData data = LocalData.getInstance(login);
		idle(() -> data.getString("access_token") != null
				&& server.tokens.contains(data.getString("access_token")));
		return login;
	}

	protected void typeLogin(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editEmail)).setText(email);
		((EditText) login.findViewById(R.id.editPwd)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** Logs in through the login form and opens the screen it starts. */
	protected ActivityGroup login(String email, String password) {
		LoginActivity login = startLogin();
		typeLogin(login, email, password);
		idle(login::isFinishing);
		return open(ActivityGroup.class);
	}

	protected ActivityGroup login() {
		return login(EMAIL, PASSWORD);
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	protected <T extends Activity> T tab(ActivityGroup group, int index) {
		return (T) group.getLocalActivityManager().getActivity("tab" + index);
	}

	/** The next screen the app started, which must be of this class, created with the app's intent. */
	protected <T extends Activity> T open(Class<T> cls) {
		Intent intent = nextStarted();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected void idle(BooleanSupplier condition) {
		AppHost.idleUntil(condition);
	}

	protected String text(Activity activity) {
		return AppHost.screenText(activity);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** A finger pulled down 200px over the view and lifted (down = true), or pulled up. */
	protected void pull(View view, boolean down) {
		float from = down ? 100 : 700;
		float to = down ? 300 : 500;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, (from + to) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, to, 0));
	}
}
