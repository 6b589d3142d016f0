/*
 * Tests the message settings screen, opened from the message tab's right title button: its push
 * type switches and the dialog that picks the hours for receiving pushes. Switch states start from
 * the local database table. A toggle is posted to the stub server and then stored, and a failed
 * post leaves the table unchanged. The helpers read state back from drawables, text colours and a
 * fresh DatabaseManager, so each check sees what the app actually drew or stored.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.uploadhomework.MessageSettingActivity;
import com.velnenix.work.util.DatabaseManager;
import com.velnenix.work.util.LocalData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The push switches and the accept-time dialog, opened from the message tab. */
public class MessageSettingTest extends AppTestBase {

	/**
	 * Tab number 3 is the message tab; its right title text starts the settings screen that open()
	 * then builds.
	 */
	private MessageSettingActivity settings(ActivityGroup group) {
		group.findViewById(R.id.tv_tab_message).performClick();
		tab(group, 3).findViewById(R.id.tv_rightText).performClick();
		return open(MessageSettingActivity.class);
	}

	/**
	 * Reads the state column of the row at that zero-based position in queryAll, through a new
	 * DatabaseManager, so the value is what was stored and not what the screen holds.
	 */
	private static String table(int row) {
		return new DatabaseManager(RuntimeEnvironment.getApplication()).queryAll().get(row).getState();
	}

	/**
	 * Each switch is named by the drawable resource its background was created from; an unknown
	 * one prints "?" so a mismatch shows up in the assertion text.
	 */
	private static String switches(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			int res = shadowOf(lv.getChildAt(i).findViewById(R.id.switch_button).getBackground()).getCreatedFromResId();
			sb.append(res == R.drawable.switch_on ? "on " : res == R.drawable.switch_off ? "off " : "? ");
		}
		return sb.toString().trim();
	}

	/** The times of the list's rows drawn as selected (white on blue). */
	private String selected(ListView lv) {
		// Waits for any pending layout so the row colours reflect the last click.
		idle(() -> !lv.isLayoutRequested());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.tv_setting_time);
			sb.append(t.getCurrentTextColor() == Color.WHITE ? t.getText() + " " : "");
		}
		return sb.toString().trim();
	}

	private static void pick(ListView lv, int position) {
		// Passes the row view, with position and id both equal to the position, as a real tap on
		// that row would.
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	@Test
	public void switchesComeFromTheTableAndAChangeIsPostedThenStored() {
		ActivityGroup group = login();
		// The state "0" draws as on and "1" as off. Writing "1" to the row with id 2 (queryAll row
		// 1) before opening the screen shows its switch as off, proving the switches come from the
		// table.
		assertEquals("0", table(1));
		ContentValues cv = new ContentValues();
		cv.put("state", "1");
		new DatabaseManager(group).update(cv, "id=?", new String[] { "2" });
		MessageSettingActivity s = settings(group);
		ListView lv = s.findViewById(R.id.lv_message_type);
		idle(() -> lv.getChildCount() == 3);
		assertTrue(text(s).contains("8:00~20:00\n作业批改\n上课提醒\n系统通知\n"));
		assertEquals("on off off", switches(lv));

		// Turning the third switch on stores "0", first on the server's third push entry and then
		// in table row 2.
		lv.getChildAt(2).findViewById(R.id.switch_button).performClick();
		assertEquals("on off on", switches(lv));
		idle(() -> table(2).equals("0"));
		assertEquals("0", server.data.user("1001").pushdata.get(2).state);
		lv.getChildAt(0).findViewById(R.id.switch_button).performClick();
		idle(() -> table(0).equals("1"));
		assertEquals("1", server.data.user("1001").pushdata.get(0).state);

		// With the server stopped, the toggle ends in a timeout toast and row 1 keeps "1", so a
		// failed post never reaches the table.
		server.stop();
		lv.getChildAt(1).findViewById(R.id.switch_button).performClick();
		idle(() -> "网络连接超时".equals(toast()));
		assertEquals("1", table(1));
	}

	@Test
	public void theAcceptTimeDialogPostsAndStoresPushTime() {
		MessageSettingActivity s = settings(login());
		s.findViewById(R.id.rl_message_accept_time).performClick();
		AlertDialog d = dialog();
		ListView start = d.findViewById(R.id.lv_startTime);
		ListView end = d.findViewById(R.id.lv_endTime);
		idle(() -> start.getChildCount() > 2 && end.getChildCount() > 3);
		assertEquals("8:00", selected(start));
		assertEquals("20:00", selected(end));
		// Two picks on the start list leave only the last one selected: position 1 is 9:00 and
		// position 2 is 10:00, and position 3 on the end list is 21:00.
		pick(start, 1);
		pick(start, 2);
		pick(end, 3);
		assertEquals("10:00", selected(start));
		assertEquals("21:00", selected(end));
		// Confirming closes the dialog, shows the range on screen, saves it locally with "~" and
		// posts it to the server with "-" between the times.
		d.findViewById(R.id.tv_setting_time_confirm).performClick();
		assertFalse(d.isShowing());
		assertTrue(text(s).contains("接收消息时段\n10:00~21:00\n"));
		assertEquals("10:00~21:00", LocalData.getInstance(s).getString("push_time"));
		idle(() -> "10:00-21:00".equals(server.data.user("1001").pushtime));

		// Reopening the dialog preselects the saved start time, 10:00, and a new pick still moves
		// the selection.
		s.findViewById(R.id.rl_message_accept_time).performClick();
		ListView start2 = dialog().findViewById(R.id.lv_startTime);
		idle(() -> start2.getChildCount() > 2);
		assertEquals("10:00", selected(start2));
		pick(start2, 1);
		assertEquals("9:00", selected(start2));
	}
}
