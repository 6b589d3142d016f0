/*
 * Exercises the message tab's list against the stub server's message data: the date format,
 * cutting long texts, marking messages read by tap, by expand or all at once, and paging with pull
 * up and pull down. Tests edit server.data before or during a run, then use idle to wait for the
 * list and the host's unread badge to catch up. The list count includes one row that is not a
 * message, seen as a count of 1 when no messages are left. List position 1 therefore holds the
 * first message.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.uploadhomework.MessageActivity;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

import stubs.server.Data;

/** The message tab, its pages, long texts and read marks. */
public class MessageTest extends AppTestBase {

	/**
	 * Set by messages() so that badge() reads the host of the current test.
	 */
	private ActivityGroup group;

	private MessageActivity messages() {
		group = login();
		group.findViewById(R.id.tv_tab_message).performClick();
		return tab(group, 3);
	}

	/**
	 * PullToRefreshListView wraps the real ListView, and rows and positions are read from that
	 * inner list.
	 */
	private static ListView list(MessageActivity m) {
		return ((PullToRefreshListView) m.findViewById(R.id.lv_message)).getRefreshableView();
	}

	private static View row(ListView lv, int position) {
		// getChildAt counts only the rows on screen, so the first visible position is subtracted;
		// a row scrolled off screen gives null.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/**
	 * Read or unread is shown by the dot's drawable, identified by the resource it was created
	 * from.
	 */
	private static int dot(ListView lv, int position) {
		return shadowOf(row(lv, position).findViewById(R.id.iv_message_read).getBackground()).getCreatedFromResId();
	}

	private String badge() {
		TextView b = group.findViewById(R.id.tv_message_number);
		// A hidden badge reads as an empty string, so "" means no unread count is shown.
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
	}

	private static Data.Message msg(int id) {
		// Throws NoSuchElementException if no message has that id.
		return server.data.messages.stream().filter(x -> x.msg_id == id).findFirst().get();
	}

	@Test
	public void messagesShowWithTheirTimeAndATapOrReadAllMarksThemRead() {
		// A fixed local time makes the shown date predictable: 2030-01-02 20:05.
		msg(1).date = LocalDateTime.of(2030, 1, 2, 20, 5).atZone(ZoneId.systemDefault()).toEpochSecond();
		MessageActivity m = messages();
		ListView lv = list(m);
		idle(() -> lv.getChildCount() > 3 && badge().equals("3"));
		assertTrue(text(m).contains("2030-01-02 20:05\n作业批改\n"));
		assertTrue(text(m).contains("上课提醒\n《初一数学提高班》第7讲将于两天后19:00开课，请提前进入教室。\n"));
		assertEquals(R.drawable.mes_unread, dot(lv, 2));

		// Tapping the text of unread message 2 marks it read on the server and drops the badge
		// from 3 to 2; message 3 stays unread.
		row(lv, 2).findViewById(R.id.tv_message_name).performClick();
		idle(() -> dot(lv, 2) == R.drawable.mes_read);
		assertEquals(1, msg(2).isread);
		assertEquals("2", badge());
		assertEquals(R.drawable.mes_unread, dot(lv, 3));

		// The left title button marks every message of user 1001 as read; message 7 stays unread,
		// so it belongs to another user and is left alone.
		m.findViewById(R.id.tv_leftText).performClick();
		assertEquals("全部已读", toast());
		idle(() -> dot(lv, 3) == R.drawable.mes_read);
		assertEquals("", badge());
		assertTrue(server.data.messages.stream().allMatch(x -> x.isread == 1 || !x.uid.equals("1001")));
		assertEquals(0, msg(7).isread);
	}

	@Test
	public void aLongTextShowsSixtyCharsUntilExpandedAndOnlyUnreadOnesAreMarked() {
		MessageActivity m = messages();
		ListView lv = list(m);
		idle(() -> lv.getChildCount() > 4 && badge().equals("3"));
		TextView text = row(lv, 1).findViewById(R.id.tv_message_name);
		View more = row(lv, 1).findViewById(R.id.iv_more);
		// Message 1 is longer than 60 characters, so its row shows only the first 60 plus the more
		// icon; message 2 fits and has no icon.
		assertEquals(msg(1).content.substring(0, 60), text.getText().toString());
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(View.GONE, row(lv, 2).findViewById(R.id.iv_more).getVisibility());

		// Expanding shows the full text and hides the icon, and because the message was unread it
		// also marks it read.
		more.performClick();
		assertEquals(msg(1).content, text.getText().toString());
		assertEquals(View.GONE, more.getVisibility());
		idle(() -> dot(lv, 1) == R.drawable.mes_read);
		assertEquals(1, msg(1).isread);
		assertEquals("2", badge());
		// Tapping a message that is already read must not lower the badge again.
		text.performClick();

		// message 4 is long and read already; 3 is unread: only the first tap on 3 counts
		row(lv, 4).findViewById(R.id.iv_more).performClick();
		assertEquals(msg(4).content, ((TextView) row(lv, 4).findViewById(R.id.tv_message_name)).getText().toString());
		row(lv, 4).findViewById(R.id.tv_message_name).performClick();
		row(lv, 3).findViewById(R.id.tv_message_name).performClick();
		row(lv, 3).findViewById(R.id.tv_message_name).performClick();
		idle(() -> dot(lv, 3) == R.drawable.mes_read);
		// settle lets late replies arrive, so a repeated mark of message 3 would show in the
		// count: 3 unread, minus messages 1 and 3, leaves 1.
		settle();
		assertEquals("1", badge());
	}

	@Test
	public void pullUpAddsTheNextPageAndPullDownReloadsTheFirst() {
		// Adds six read messages for user 1001 so they don't all fit on the first page: the list
		// holds 11 rows after loading and 13 after a pull up.
		for (int i = 0; i < 6; i++) {
			Data.Message x = new Data.Message();
			x.msg_id = 100 + i;
			x.uid = "1001";
			x.type_name = "系统通知";
			x.content = "旧消息" + i;
			x.isread = 1;
			x.date = 1420070400L - i;
			server.data.messages.add(x);
		}
		MessageActivity m = messages();
		PullToRefreshListView pull = m.findViewById(R.id.lv_message);
		ListView lv = pull.getRefreshableView();
		idle(() -> lv.getCount() == 11);
		// A pull up loads more only once the last row is in view.
		lv.setSelection(10);
		idle(() -> lv.getLastVisiblePosition() == 10);
		pull(pull, false);
		idle(() -> lv.getCount() == 13);
		assertEquals(View.GONE, m.findViewById(R.id.iv_no_message).getVisibility());

		lv.setSelection(0);
		idle(() -> lv.getFirstVisiblePosition() == 0);
		// The message is shortened on the server. A pull down reloads the first page, so row 1
		// shows the new text without the more icon, and the count falls back to 11.
		msg(1).content = "短消息";
		pull(pull, true);
		idle(() -> lv.getCount() == 11 && text(m).contains("短消息\n"));
		assertEquals(View.GONE, row(lv, 1).findViewById(R.id.iv_more).getVisibility());

		// With no messages left, only the non-message row remains and the empty image shows.
		server.data.messages.removeIf(x -> x.uid.equals("1001"));
		pull(pull, true);
		idle(() -> lv.getCount() == 1);
		assertEquals(View.VISIBLE, m.findViewById(R.id.iv_no_message).getVisibility());

		// A failed refresh shows the network toast, and the pull header collapses back to zero
		// height.
		server.stop();
		pull(pull, true);
		idle(() -> "信息获取失败，请检查网络连接是否正常".equals(toast()));
		assertEquals(0, pull.getChildAt(0).getLayoutParams().height);
	}
}
