/*
 * Checks the version check against the stub server's version record. An offer dialog appears when
 * latest_version is raised, and it becomes forced (not cancelable, no negative button) when
 * lowest_version is raised as well. The settings tab shows an update badge and checks again when
 * tapped.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.uploadhomework.SettingActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends AppTestBase {

	/** Waits for an update offer other than the one given and checks it. */
	private AlertDialog offer(AlertDialog before, boolean forced) {
		// dialog() != before skips the offer left from an earlier start, so the dialog checked is
		// always the newest one.
		idle(() -> dialog() != before && "发现新版本".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		AlertDialog offer = dialog();
		assertTrue(offer.isShowing());
		assertEquals(server.data.version.description, shadowOf(offer).getMessage().toString());
		// A forced offer can't be cancelled and hides its negative button.
		assertEquals(!forced, shadowOf(offer).isCancelable());
		assertEquals(forced ? View.GONE : View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		return offer;
	}

	@Test
	public void aNewerVersionIsOfferedForcedWhenTheLowestIsNewerAndTheDownloadIsRejected() {
		server.data.version.latest_version = 5;
		startLogin();
		AlertDialog offer = offer(null, false);
		server.data.version.lowest_version = 5;
		startLogin();
		// Accepting the forced offer starts a download that fails here, so the failure toast shows
		// and no APK file is written.
		offer(offer, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String fail = RuntimeEnvironment.getApplication().getString(R.string.download_apk_file_fail);
		idle(() -> fail.equals(toast()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "conecat.apk").exists());
	}

	@Test
	public void settingsShowsTheUpdateBadgeAndChecksOnATap() {
		ActivityGroup group = login();
		group.findViewById(R.id.tv_tab_setting).performClick();
		SettingActivity settings = tab(group, 4);
		View update = settings.findViewById(R.id.rl_setting_update);
		update.performClick();
		View badge = settings.findViewById(R.id.iv_setting_update);
		// With the server's starting version, the tap reports the app as up to date and hides the
		// badge.
		idle(() -> "已是最新版本".equals(toast()) && badge.getVisibility() == View.GONE);
		settle(); // the check of the first resume answers too, and may come last
		server.data.version.latest_version = 5;
		// Switching away and back resumes the settings screen, which checks again and now shows
		// the badge.
		group.findViewById(R.id.tv_tab_lesson).performClick();
		group.findViewById(R.id.tv_tab_setting).performClick();
		idle(() -> badge.getVisibility() == View.VISIBLE);
		update.performClick();
		offer(null, false);
	}
}
