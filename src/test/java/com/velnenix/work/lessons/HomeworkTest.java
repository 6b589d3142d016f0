/*
 * Drives the homework screens against the stub server: a homework's image grid with its add cell,
 * camera and album picks, uploads with progress, edit mode deletes, and the image preview. A
 * picked or photographed image is uploaded when the grid binds its cell. Several tests make that
 * upload fail by stopping the server or clearing its tokens, then check that redrawing the grid
 * through the edit and done button sends it again exactly once. Server records are read through
 * work() by homework id. Most waits idle the main looper until the server and the grid agree.
 */
package com.velnenix.work.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.uploadhomework.AlbumnActivity;
import com.velnenix.work.activity.uploadhomework.HomeworkImageActivity;
import com.velnenix.work.activity.uploadhomework.ImagePagerActivity;
import com.velnenix.work.activity.uploadhomework.NodeActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import uk.co.senab.photoview.PhotoView;

public class HomeworkTest extends LessonScreens {

	@Test
	public void aCameraPhotoUploadsWithProgressAndThenWaitsForMarking() throws Exception {
		// This homework already has one marked image with the teacher's comment.
		HomeworkImageActivity hw = homework("有理数的加减");
		assertTrue(text(hw).contains("第3题计算有误，请订正后重新提交。\n已批阅请查看\n"));
		GridView grid = hw.findViewById(R.id.gv_homework);
		// The grid holds the marked image and the add cell, and the photo adds a third child.
		Intent camera = cameraPhoto(hw);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(hw).receiveResult(camera, Activity.RESULT_OK, null);
		// Runs main looper tasks one at a time until the new cell exists, so the cell can be
		// checked while its upload is still in flight with the bar at 100.
		while (grid.getChildCount() < 3) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		TextView progress = grid.getChildAt(1).findViewById(R.id.tv_upload_progress);
		ProgressBar bar = grid.getChildAt(1).findViewById(R.id.pb_upload_progress);
		assertTrue(progress.isShown() && bar.isShown() && bar.getProgress() == 100);
		idle(() -> work("20103").imgs.size() == 2 && has(grid, "请等待批阅"));
		// Once the server stores the second image, the text stays at 100% and the bar is reset to
		// 0, and the new image's state is 0.
		assertEquals("100%", progress.getText().toString());
		assertEquals(0, bar.getProgress());
		assertEquals("0", work("20103").imgs.get(1).state);
	}

	@Test
	public void aPhotoWhoseUploadFailedIsSentAgainWhenTheGridIsRedrawn() throws Exception {
		HomeworkImageActivity hw = homework("一元一次方程");
		// After the failed upload, tapping edit then done redraws the grid, which sends the photo
		// again. The server ends with one image, not two.
		uploadFailsWhileTheServerIsDown(hw);
		TextView edit = hw.findViewById(R.id.tv_rightText);
		edit.performClick();
		edit.performClick();
		idle(() -> work("20106") != null && has(hw.findViewById(R.id.gv_homework), "请等待批阅"));
		assertEquals(1, work("20106").imgs.size());
	}

	@Test
	public void aCameraPhotoIsAddedWhenTheScreenWasRecreatedWhileTheCameraWasOpen() throws Exception {
		tapPart(parts(), "一元一次方程");
		// The chapter tap starts the homework screen. Building it from that intent gives a
		// controller that can recreate it.
		ActivityController<HomeworkImageActivity> controller = Robolectric.buildActivity(HomeworkImageActivity.class, nextStarted()).setup();
		idle(() -> !dialog().isShowing());
		Intent camera = cameraPhoto(controller.get());
		// The screen is recreated while the camera is away. The result delivered to the new
		// instance must still find the photo path and upload it.
		HomeworkImageActivity hw = controller.recreate().get();
		shadowOf(hw).receiveResult(camera, Activity.RESULT_OK, null);
		idle(() -> work("20106") != null && has(hw.findViewById(R.id.gv_homework), "请等待批阅"));
	}

	@Test
	public void aPhotoRefusedAfterAllItsBytesWereSentIsSentAgainWhenTheGridIsRedrawn() throws Exception {
		HomeworkImageActivity hw = homework("一元一次方程");
		Intent camera = cameraPhoto(hw);
		// A copy of the tokens survives the clearing, so the server receives the whole upload but
		// refuses it. Restoring the tokens before edit and done lets the resend succeed once.
		Set<String> tokens = new HashSet<>(server.tokens);
		server.tokens.clear();
		shadowOf(hw).receiveResult(camera, Activity.RESULT_OK, null);
		idle(() -> "网络不稳定，上传失败".equals(toast()));
		server.tokens.addAll(tokens);
		TextView edit = hw.findViewById(R.id.tv_rightText);
		edit.performClick();
		edit.performClick();
		idle(() -> work("20106") != null && work("20106").imgs.size() == 1);
	}

	@Test
	public void aPhotoSentAgainWhileAnEarlierImageIsDeletedEndsUpOnItsOwnCell() throws Exception {
		HomeworkImageActivity hw = homework("整式");
		GridView grid = hw.findViewById(R.id.gv_homework);
		TextView edit = hw.findViewById(R.id.tv_rightText);
		uploadFailsWhileTheServerIsDown(hw);
		edit.performClick();
		idle(() -> true);
		// Deletes the homework's existing waiting image.
		grid.getChildAt(0).findViewById(R.id.iv_homework_delete).performClick();
		// The delete's answer is in but not yet handled when 完成 redraws the grid and sends the photo again.
		while (!work("20105").imgs.isEmpty() || requests().getActiveCount() > 0) {
			// Sleeps on the test thread without idling the looper. The server deletes the image
			// and the request finishes, while its answer stays unhandled on the main thread.
			Thread.sleep(10);
		}
		edit.performClick();
		// layout forces the redraw at once, so the resend starts before the delete's answer is
		// handled.
		layout(grid);
		idle(() -> work("20105").imgs.size() == 1 && has(grid, "请等待批阅"));
		// One image cell plus the add cell means the resent photo has its own cell rather than the
		// deleted one's.
		assertEquals(1, grid.getAdapter().getCount() - 1);
	}

	/** A camera photo whose upload fails because the server is down; the server then comes back with the same tokens. */
	private void uploadFailsWhileTheServerIsDown(HomeworkImageActivity hw) throws Exception {
		Intent camera = cameraPhoto(hw);
		server.stop();
		shadowOf(hw).receiveResult(camera, Activity.RESULT_OK, null);
		idle(() -> "网络不稳定，上传失败".equals(toast()));
		// server.tokens still names the stopped server's set. Its entries go into the server
		// started by startServer, so the app's login keeps working.
		Set<String> tokens = server.tokens;
		startServer();
		server.tokens.addAll(tokens);
	}

	/** Opens the camera from the add cell and lets it write a photo where the app asked; returns the camera's intent. */
	private Intent cameraPhoto(HomeworkImageActivity hw) throws Exception {
		pick(hw, R.id.iv_camera);
		Intent camera = nextStarted();
		// The camera intent's EXTRA_OUTPUT names the file the app expects. Writing a JPEG there
		// gives the app a photo as a camera would.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		return camera;
	}

	/** Taps the add cell, then the popup's choice; the cover shows while the popup does. */
	private static void pick(HomeworkImageActivity hw, int choice) {
		GridView grid = hw.findViewById(R.id.gv_homework);
		// The last child is the add cell.
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		assertEquals(View.VISIBLE, hw.findViewById(R.id.grid_main_cover).getVisibility());
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		assertEquals(View.GONE, hw.findViewById(R.id.grid_main_cover).getVisibility());
	}

	private static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A blank 64 by 48 RGB image is written as a readable JPEG.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	@Test
	public void markedOrBeingMarkedHomeworkShowsTheCommentAndRefusesNewImages() {
		// Status 3 on the 整式 homework makes it read as being marked.
		work("20105").status = "3";
		NodeActivity parts = parts();
		HomeworkImageActivity hw = homework(parts, "有理数");
		String shown = text(hw);
		assertTrue(shown.contains("完成得很好，步骤清晰。\n已批阅请查看\n已批阅请查看\n"));
		assertFalse(hw.findViewById(R.id.tv_rightText).isShown());
		GridView grid = hw.findViewById(R.id.gv_homework);
		// On the marked homework the third child is the add cell. Tapping it gives the refusal
		// dialog, and the edit button is hidden.
		grid.getChildAt(2).performClick();
		assertEquals("老师已经批改完成，不能再提交作业", shadowOf(dialog()).getMessage().toString());
		hw = homework(parts, "整式");
		grid = hw.findViewById(R.id.gv_homework);
		// The homework being marked has one image, so its add cell is the second child.
		grid.getChildAt(1).performClick();
		assertEquals("老师正在批阅，暂时不能提交图片哦～～请稍后再试!", shadowOf(dialog()).getMessage().toString());
		assertFalse(hw.findViewById(R.id.tv_rightText).isShown());
	}

	@Test
	public void editModeDeletesAWaitingImageOnTheServer() {
		HomeworkImageActivity hw = homework("整式");
		GridView grid = hw.findViewById(R.id.gv_homework);
		TextView edit = hw.findViewById(R.id.tv_rightText);
		assertTrue(has(grid, "请等待批阅"));
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		// Idling lets edit mode's redraw show the delete buttons before the tap.
		idle(() -> true);
		grid.getChildAt(0).findViewById(R.id.iv_homework_delete).performClick();
		idle(() -> work("20105").imgs.isEmpty() && grid.getAdapter().getCount() == 1);
		// The delete removes the image record and its stored file h5 from the server. Only the add
		// cell is left, and it is hidden in edit mode.
		assertFalse(server.files.containsKey("h5"));
		assertEquals(View.GONE, grid.getChildAt(0).getVisibility());
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
	}

	@Test
	public void aDeleteThatFailedCanBeTappedAgain() {
		HomeworkImageActivity hw = homework("整式");
		hw.findViewById(R.id.tv_rightText).performClick();
		idle(() -> true);
		View delete = ((GridView) hw.findViewById(R.id.gv_homework)).getChildAt(0).findViewById(R.id.iv_homework_delete);
		Set<String> tokens = new HashSet<>(server.tokens);
		server.tokens.clear();
		// Settles outstanding work first, so the completed-task count only moves for the delete
		// that follows.
		settle();
		long answered = requests().getCompletedTaskCount();
		delete.performClick();
		// Waits until the refused delete's answer has been handled on the main looper. The tokens
		// are then restored, and the same delete button must still work.
		idle(() -> requests().getCompletedTaskCount() > answered && shadowOf(Looper.getMainLooper()).isIdle());
		server.tokens.addAll(tokens);
		delete.performClick();
		idle(() -> work("20105").imgs.isEmpty());
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void theAlbumPicksUpToNineAndHandsThePicksBack() throws Exception {
		// The h800dp qualifier gives the album grid room to lay out every child tapped below. Ten
		// photos go into the media store first.
		List<String> photos = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			photos.add("file://" + photo("p" + i + ".jpg").getPath());
		}
		HomeworkImageActivity hw = homework("一元一次方程");
		pick(hw, R.id.iv_albumn);
		AlbumnActivity album = open(AlbumnActivity.class);
		GridView grid = album.findViewById(R.id.gv_albumn);
		TextView badge = album.findViewById(R.id.tv_albumn_number);
		// Selecting ten photos, grid children 3 through 12, stops at nine with a toast.
		for (int i = 3; i < 13; i++) {
			grid.getChildAt(i).findViewById(R.id.iv_image).performClick();
		}
		assertEquals("一次最多9张", toast());
		assertEquals("9", badge.getText().toString());
		// Deselecting seven of the nine, children 3 to 9, leaves two selected, children 10 and 11.
		for (int i = 3; i < 10; i++) {
			grid.getChildAt(i).findViewById(R.id.iv_image).performClick();
		}
		assertEquals("2", badge.getText().toString());
		album.findViewById(R.id.tv_albumn_preview).performClick();
		assertTrue(text(open(ImagePagerActivity.class)).contains("1/2"));
		album.findViewById(R.id.tv_albumn_upload).performClick();
		// The upload button returns result code 20 with the picked file paths.
		assertEquals(20, shadowOf(album).getResultCode());
		Intent result = shadowOf(album).getResultIntent();
		List<String> picked = result.getStringArrayListExtra("selected_image_list");
		assertTrue(picked.size() == 2 && photos.containsAll(picked));
		shadowOf(hw).receiveResult(new Intent(hw, AlbumnActivity.class), 20, result);
		// The grid is laid out at once, so its uploads start, then 编辑 and 完成 rebind it before any answer is handled.
		GridView homework = hw.findViewById(R.id.gv_homework);
		TextView edit = hw.findViewById(R.id.tv_rightText);
		// layout runs the grid's binding at once, starting both uploads, and edit and done rebind
		// it twice before any answer is handled. The server must still end with exactly two
		// images.
		layout(homework);
		edit.performClick();
		layout(homework);
		edit.performClick();
		layout(homework);
		// Splitting on the waiting label with limit -1 gives three parts exactly when the label
		// appears twice.
		idle(() -> work("20106") != null && text(hw).split("请等待批阅", -1).length == 3);
		settle();
		assertEquals(2, work("20106").imgs.size());
	}

	private static void layout(View view) {
		// Measures and lays out at the view's current size right away, so the adapter binds its
		// cells without waiting for the looper.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/** A photo in the device's media store: its row, and the JPEG at the row's path. */
	private static File photo(String name) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The inserted row's DATA column is the file path the media store assigned. The JPEG is
		// written there so the album can load it.
		try (Cursor c = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			return jpeg(new File(c.getString(0)));
		}
	}

	@Test
	public void thePreviewShowsOnePagePerImageItsPlaceAndATapTogglesTheTitleBar() {
		HomeworkImageActivity hw = homework("有理数");
		GridView grid = hw.findViewById(R.id.gv_homework);
		// Tapping the second image opens the preview at its place, 2 of 2.
		grid.getChildAt(1).findViewById(R.id.iv_homework_image).performClick();
		ImagePagerActivity preview = open(ImagePagerActivity.class);
		TextView title = preview.findViewById(R.id.tv_middleTitle);
		assertEquals("2/2", title.getText().toString());
		android.support.v4.view.ViewPager pager = preview.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(0);
		assertEquals("1/2", title.getText().toString());
		PhotoView photo = pager.getChildAt(0).findViewById(R.id.image);
		View bar = preview.findViewById(R.id.rl_titleBar);
		// Each tap on the photo toggles the title bar, first hiding it and then showing it.
		photo.getOnViewTapListener().onViewTap(photo, 10, 10);
		assertEquals(View.GONE, bar.getVisibility());
		photo.getOnViewTapListener().onViewTap(photo, 10, 10);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
