/*
 * Tests the settings tab: user details and avatar from the stub server, logging out, measuring and
 * clearing the image cache, and replacing the avatar through gallery or camera, crop and upload.
 * The image tests work on real files under Constant.IMAGE_PATH. Activity results are fed back with
 * Robolectric's receiveResult, and nextStarted then takes the intent the app starts in reply. The
 * avatar upload is checked both on the server's user and stored file and on the user saved in
 * LocalData.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.activity.uploadhomework.SettingActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.util.LocalData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab. */
public class SettingTest extends AppTestBase {

	/**
	 * Tab number 4 is the settings tab.
	 */
	private SettingActivity settings() {
		ActivityGroup group = login();
		group.findViewById(R.id.tv_tab_setting).performClick();
		return tab(group, 4);
	}

	private static LocalData data() {
		return LocalData.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsShowTheUserAndLogoutClearsThePassword() {
		SettingActivity s = settings();
		// Waits for the user's name and two counts sent by the server after login.
		idle(() -> text(s).contains("张小明\n贝壳\n 120\n花朵\n 8\n"));
		ImageView avatar = s.findViewById(R.id.iv_user_image);
		// the server's 120x120 picture, drawn round into the view
		idle(() -> shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getDescription()
				.contains("width 120 and height 120"));

		s.findViewById(R.id.tv_setting_logout).performClick();
		assertEquals("确定要退出账号？", shadowOf(dialog()).getMessage().toString());
		// The negative button only closes the dialog, and the host keeps running.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(() -> !dialog().isShowing());
		assertFalse(s.getParent().isFinishing());
		s.findViewById(R.id.tv_setting_logout).performClick();
		// Confirming forgets the password but keeps the email, broadcasts a "finish" action and
		// finishes the host.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(() -> data().getUser().password == null);
		assertEquals(EMAIL, data().getUser().email);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "finish".equals(i.getAction())));
		assertTrue(s.getParent().isFinishing());
		// The login screen opens with the saved email filled in and an empty password.
		LoginActivity login = open(LoginActivity.class);
		assertEquals(EMAIL, ((EditText) login.findViewById(R.id.editEmail)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.editPwd)).getText().toString());
	}

	@Test
	public void theCacheSizeIsShownAndClearingEmptiesTheThumbnailFolder() throws Exception {
		// Emptying the thumbnail folder first makes the measured size depend only on the two files
		// written next.
		File thumbs = new File(Constant.IMAGE_PATH + "/thumbnail");
		thumbs.mkdirs();
		for (File f : thumbs.listFiles()) {
			f.delete();
		}
		// Two files of 786432 bytes each make 1572864 bytes, which shows as 1.5MB at 1048576 bytes
		// to the MB.
		Files.write(new File(thumbs, "a.jpg").toPath(), new byte[786432]);
		Files.write(new File(thumbs, "b.jpg").toPath(), new byte[786432]);
		File photo = new File(Constant.IMAGE_PATH, "photo.jpg");
		Files.write(photo.toPath(), new byte[10]);
		SettingActivity s = settings();
		assertTrue(text(s).contains("清除缓存\n1.5MB\n"));
		// the folder grows after the screen measured it
		Files.write(new File(thumbs, "b.jpg").toPath(), new byte[786442]);

		// Clearing shows a loading dialog that must close once the folder is empty and the size
		// reads 0.0MB.
		s.findViewById(R.id.rl_setting_clear).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		idle(() -> text(s).contains("清除缓存\n0.0MB\n") && thumbs.listFiles().length == 0);
		assertFalse(loading.isShowing());
		// delete returns true only if the photo outside the thumbnail folder survived the
		// clearing.
		assertTrue(photo.delete());
	}

	/**
	 * Opens the avatar source popup from the given entry and checks that the cover behind it is
	 * shown.
	 */
	private PopupWindow popup(SettingActivity s, int entry) {
		s.findViewById(entry).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.grid_main_cover).getVisibility());
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Answers the crop request with a bitmap and waits for the upload to change the user's picture. */
	private void crop(SettingActivity s, Intent request) {
		// Kept so the wait below ends only once the upload has replaced the picture.
		String before = server.data.user("1001").userpic;
		assertEquals("com.android.camera.action.CROP", request.getAction());
		shadowOf((Activity) s).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		idle(() -> !before.equals(server.data.user("1001").userpic));
		String pic = server.data.user("1001").userpic;
		// The file behind the new picture path must be stored on the server and not be empty.
		assertTrue(server.files.get(pic.substring(6)).length > 0);
		// LocalData keeps the full URL: the server's base URL followed by the stored path.
		idle(() -> (server.baseUrl() + pic).equals(data().getUser().userpic));
	}

	@Test
	public void aNewAvatarFromGalleryOrCameraIsCroppedAndUploaded() throws Exception {
		SettingActivity s = settings();
		PopupWindow p = popup(s, R.id.iv_user_image);
		p.getContentView().findViewById(R.id.iv_albumn).performClick();
		// Choosing the album closes the popup and hides the cover before the picker starts.
		assertFalse(p.isShowing());
		assertEquals(View.GONE, s.findViewById(R.id.grid_main_cover).getVisibility());
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A cancelled pick starts nothing.
		shadowOf((Activity) s).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(nextStarted());
		shadowOf((Activity) s).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A picked image goes straight into the crop request with its content URI.
		Intent request = nextStarted();
		assertEquals("content://media/external/images/media/7", request.getDataString());
		crop(s, request);

		popup(s, R.id.rl_setting_user).getContentView().findViewById(R.id.iv_camera).performClick();
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The server's u1001 picture is written into the output file the app named, as the camera
		// would.
		Files.write(shot.toPath(), server.files.get("u1001"));
		shadowOf((Activity) s).receiveResult(camera, Activity.RESULT_OK, null);
		// A camera shot is cropped from a file in the thumbnail folder, and that file is deleted
		// once the crop result is handled.
		request = nextStarted();
		File small = new File(request.getData().getPath());
		assertEquals(new File(Constant.IMAGE_PATH + "/thumbnail"), small.getParentFile());
		assertTrue(small.exists());
		crop(s, request);
		assertFalse(small.exists());
	}
}
