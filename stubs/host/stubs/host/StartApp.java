// Host stand-in: the start command. Starts the API server stand-in and the launcher activity in Robolectric.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.util.LocalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Run as `mvn test -Dtest=StartApp`: prints what the login screen shows; with -Demail=.. -Dpassword=.. it also
 * logs in and prints the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.server();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		AppHost.idleUntil(() -> LocalData.getInstance(login.get()).getString("access_token") != null);
		print(login.get());
		String email = System.getProperty("email");
		if (email != null) {
			((EditText) login.get().findViewById(R.id.editEmail)).setText(email);
			((EditText) login.get().findViewById(R.id.editPwd)).setText(System.getProperty("password", ""));
			login.get().findViewById(R.id.btnLogin).performClick();
			AppHost.idleUntil(() -> login.get().isFinishing());
			Intent next = shadowOf(login.get()).getNextStartedActivity();
			Activity group = Robolectric.buildActivity(ActivityGroup.class, next).setup().get();
			AppHost.idleUntil(() -> AppHost.screenText(group).contains("主讲老师"));
			print(group);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + "\n" + AppHost.screenText(activity));
	}
}
