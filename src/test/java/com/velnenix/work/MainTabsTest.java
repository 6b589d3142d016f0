/*
 * Drives the main tab host after login by clicking tab labels, reopening the host with new
 * intents, opening the course grade popup and pressing back. Each test then checks the embedded
 * screen, the label colours, the unread badge, the cover view or whether the host is finishing.
 * The shown helper checks that the current child's decor view sits in the fl_tab_content frame, so
 * every tab check also confirms the screens were swapped. The stub server's data gives the badge a
 * starting count of 3.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.choosecourse.CourseListActivity;
import com.velnenix.work.activity.uploadhomework.LessonActivity;
import com.velnenix.work.activity.uploadhomework.MessageActivity;
import com.velnenix.work.activity.uploadhomework.SettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainTabsTest extends AppTestBase {

	/**
	 * Tab labels in bar order. Index i here matches tab number i+1 as passed to tab() and to the
	 * tab_index extra, so tab_index 4 selects TABS[3], the settings screen.
	 */
	private static final int[] TABS = { R.id.tv_tab_lesson, R.id.tv_tab_course, R.id.tv_tab_message, R.id.tv_tab_setting };

	/** The embedded screen shown, after checking it is the one in the tab frame and its parent is the group. */
	private Activity shown(ActivityGroup group) {
		Activity child = group.getCurrentActivity();
		// The decor view must be the frame's first child, so this fails if another view sits at
		// index 0.
		assertSame(child.getWindow().getDecorView(), ((ViewGroup) group.findViewById(R.id.fl_tab_content)).getChildAt(0));
		assertSame(group, child.getParent());
		return child;
	}

	private TextView badge(ActivityGroup group) {
		return (TextView) group.findViewById(R.id.tv_message_number);
	}

	@Test
	public void theTabsShowTheirScreensAndTheUnreadBadge() {
		ActivityGroup group = login();
		// The count arrives from the server after login, so the test waits for the badge to show
		// before reading it.
		idle(() -> badge(group).getVisibility() == View.VISIBLE);
		assertEquals("3", badge(group).getText().toString());
		Class<?>[] screens = { LessonActivity.class, CourseListActivity.class, MessageActivity.class, SettingActivity.class };
		// Tabs are visited out of order (settings, course, lesson, message), so each click must
		// replace a different screen rather than just advance to the next one.
		for (int i : new int[] { 3, 1, 0, 2 }) {
			group.findViewById(TABS[i]).performClick();
			assertTrue(screens[i].isInstance(shown(group)));
		}
		// The message list loads asynchronously, so the test waits for a known message type to
		// appear on screen.
		MessageActivity messages = tab(group, 3);
		idle(() -> text(messages).contains("上课提醒"));
	}

	@Test
	public void updateMessageNumberLowersOrClearsTheBadge() {
		ActivityGroup group = login();
		idle(() -> "3".equals(badge(group).getText().toString()));
		// updateMessageNumber subtracts from the shown count, so 3 minus 1 gives 2.
		group.updateMessageNumber(1);
		assertEquals("2", badge(group).getText().toString());
		assertEquals(View.VISIBLE, badge(group).getVisibility());
		// An argument of 0 clears the badge: it turns GONE and, as the next checks show, its count
		// resets to 0.
		group.updateMessageNumber(0);
		assertEquals(View.GONE, badge(group).getVisibility());
		// Lowering a zero count leaves it at 0 rather than going negative, and the badge stays
		// hidden.
		group.updateMessageNumber(1);
		assertEquals(View.GONE, badge(group).getVisibility());
		assertEquals("0", badge(group).getText().toString());
	}

	@Test
	public void tabIndexPicksTheTabAlsoWhenTheGroupIsReopenedWithClearTop() {
		ActivityGroup group = login();
		assertTrue(shown(group) instanceof LessonActivity);
		// With CLEAR_TOP the existing host receives the intent through onNewIntent instead of
		// being created again.
		Intent reopen = new Intent(RuntimeEnvironment.getApplication(), ActivityGroup.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		new Instrumentation().callActivityOnNewIntent(group,
				new Intent(reopen).putExtra("tab_index", 4));
		assertTrue(shown(group) instanceof SettingActivity);
		// The chosen label takes the highlight colour, and the lesson label returns to the plain
		// grey one.
		assertEquals(0xFFF7931E, ((TextView) group.findViewById(TABS[3])).getCurrentTextColor());
		assertEquals(0xFF666666, ((TextView) group.findViewById(TABS[0])).getCurrentTextColor());
		// Without a tab_index extra the host keeps the tab already shown instead of going back to
		// lessons.
		new Instrumentation().callActivityOnNewIntent(group, reopen);
		assertTrue(shown(group) instanceof SettingActivity);
	}

	@Test
	public void theGradePopupCoversTheTabBarUntilItCloses() {
		ActivityGroup group = login();
		group.findViewById(R.id.tv_tab_course).performClick();
		CourseListActivity courses = tab(group, 2);
		// v_cover belongs to the host, not the course screen, and it shows only while the grade
		// popup is open.
		View cover = group.findViewById(R.id.v_cover);
		assertEquals(View.GONE, cover.getVisibility());
		courses.findViewById(R.id.tv_middleTitle).performClick();
		assertEquals(View.VISIBLE, cover.getVisibility());
		// Robolectric records the last popup shown; dismissing it must hide the cover again.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.dismiss();
		assertEquals(View.GONE, cover.getVisibility());
	}

	@Test
	public void backReachesTheShownTabWhichHintsFirstAndClosesTheAppOnASecondPress() {
		ActivityGroup group = login();
		// The first back press reaches the shown tab's screen, which shows a hint toast and leaves
		// the host running.
		back(group);
		assertEquals("再按一次退出程序", toast());
		assertFalse(group.isFinishing());
		back(group);
		assertTrue(group.isFinishing());
	}

	private void back(ActivityGroup group) {
		// Both down and up events are sent through the decor view, so handlers acting on either
		// event see a full press.
		View window = group.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
