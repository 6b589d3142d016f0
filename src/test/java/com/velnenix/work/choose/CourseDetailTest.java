/*
 * Drives CourseDetailActivity against the stub server for each course status a user can meet. For
 * each status it checks the label on the bottom button and what a tap on it does: a toast, a
 * dialog, or a started screen. Each test logs in as a user whose server records give a different
 * status per course. It then opens details from the list one after another, returning to the list
 * tab where a tap leaves the page. The last two tests check the opening countdown: at zero the
 * page finishes and is started again with the server's fresh state, unless the user has left it
 * first.
 */
package com.velnenix.work.choose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.ClassChapterActivity;
import com.velnenix.work.activity.choosecourse.CourseDetailActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The course detail (CourseDetailActivity, TabAdapter, TabPageIndicator): its button for each status. */
public class CourseDetailTest extends ChooseBase {

	@Test
	public void ownedEndedFullFreeAndNotYetOpenCourses() {
		courses(EMAIL, PASSWORD);
		grade("所有课程");
		CourseDetailActivity owned = detail("初一数学提高班").get();
		String shown = text(owned);
		// The detail tabs render the course introduction, so its text follows right after the two
		// tab titles.
		assertTrue(shown, shown.contains("课程介绍\n师资介绍\n系统讲解初一数学重点难点"));
		assertEquals("你已拥有本课程", button(owned));
		owned.findViewById(R.id.tv_next).performClick();
		assertEquals("已购该课程", toast());
		// The owned course's tap only toasts, so the test returns to the list tab itself before
		// opening the next detail.
		backToTab(1);

		CourseDetailActivity ended = detail("初一语文寒假班").get();
		assertEquals("课程已结束", button(ended));
		ended.findViewById(R.id.tv_next).performClick();
		assertEquals("课程已结束", toast());
		// An ended course starts no activity after its toast.
		assertNull(nextStarted());

		CourseDetailActivity full = detail("初二英语公开课").get();
		assertEquals("2个名额已满，不能预约", button(full));
		full.findViewById(R.id.tv_next).performClick();
		assertNull(nextStarted());

		CourseDetailActivity free = detail("初一数学公开课").get();
		assertEquals("免费预约", button(free));
		free.findViewById(R.id.tv_next).performClick();
		assertEquals("进入课程表", toast());
		Intent chapters = started();
		assertEquals(ClassChapterActivity.class.getName(), chapters.getComponent().getClassName());
		assertEquals("105", chapters.getStringExtra("course_id"));
		// A free booking passes the course id but no class id to the chapters screen.
		assertNull(chapters.getStringExtra("class_id"));

		// 7: opens in 30 days, test not taken: a countdown, and the test may be taken first (EntranceTest)
		CourseDetailActivity soon = detail("初二物理竞赛班").get();
		// The course opens 30 days ahead, so a few seconds after loading the countdown reads 29
		// days 23:5x; idle waits for the first tick to fill in the label.
		idle(() -> button(soon).matches("距报名开始 29天23:5\\d:\\d\\d"));
		soon.findViewById(R.id.tv_next).performClick();
		assertEquals("课程即将开放报名，你可以先做入学考试", message());
		assertEquals("去做入学考试", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void failedOpeningBookedAndEndedCourses() {
		courses("lisi@example.com", "654321");
		// 5: test passed, opens in 30 days
		CourseDetailActivity soon = detail("初二物理竞赛班").get();
		idle(() -> button(soon).startsWith("距报名开始 29天23:5"));
		soon.findViewById(R.id.tv_next).performClick();
		// This user has passed the test, so the dialog only asks them to wait, and its button
		// closes it without starting anything.
		assertEquals("课程即将开放报名，请稍候", message());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(() -> !dialog().isShowing());
		assertNull(nextStarted());

		CourseDetailActivity booked = detail("初二英语公开课").get();
		assertEquals("已预约", button(booked));
		booked.findViewById(R.id.tv_next).performClick();
		assertEquals("已预约该课程", toast());
		backToTab(1);

		grade("所有课程");
		CourseDetailActivity failed = detail("初一英语培优班").get();
		assertEquals("无法报名", button(failed));
		failed.findViewById(R.id.tv_next).performClick();
		// A score of 50 is below this course's cutoff, which is shown in a dialog rather than a
		// toast.
		assertEquals("你的考试成绩是50分你不可以报本课程", message());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToTab(2);

		// Setting the end time one minute in the past makes the same free course read as ended on
		// its next load.
		server.data.course("105").endAt = System.currentTimeMillis() / 1000 - 60;
		CourseDetailActivity ended = detail("初一数学公开课").get();
		assertEquals("课程已结束", button(ended));
		ended.findViewById(R.id.tv_next).performClick();
		assertEquals("课程已结束", toast());

		// a free course opening in 5 s counts down; its end reopens the page with the fresh state
		server.data.course("105").endAt += 86400;
		// Moving the end a day later undoes the ended state, and an open time five seconds ahead
		// gives a countdown from 00:05.
		server.data.course("105").openAt = System.currentTimeMillis() / 1000 + 5;
		CourseDetailActivity opening = detail("初一数学公开课").get();
		idle(() -> button(opening).matches("距报名开始 00:0[0-5]"));
		// Moving the open time six seconds back puts it one second in the past. When six looper
		// seconds pass and the countdown hits zero, the server already reports the course as open.
		server.data.course("105").openAt -= 6;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(opening.isFinishing());
		// The finishing page started a fresh CourseDetailActivity, which now shows the free
		// booking button.
		CourseDetailActivity open = start(CourseDetailActivity.class).get();
		idle(() -> button(open).equals("免费预约"));
	}

	@Test
	public void anOpeningCountdownReopensThePageOnceWithTheServersState() {
		courses("lisi@example.com", "654321");
		long openAt = System.currentTimeMillis() / 1000 + 3;
		server.data.course("103").openAt = openAt;
		CourseDetailActivity opening = detail("初二物理竞赛班").get();
		idle(() -> button(opening).matches("距报名开始 00:0[0-3]"));
		// the page's clock ticks in looper time; the open time passes on the wall clock the app and server read
		idle(() -> System.currentTimeMillis() / 1000 > openAt);
		// Four looper seconds outlast the three-second countdown, so the page finishes and
		// restarts once. The new page shows the enrol button, does not finish, and starts nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(opening.isFinishing());
		CourseDetailActivity open = start(CourseDetailActivity.class).get();
		idle(() -> button(open).equals("开始报名"));
		assertFalse(open.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void aPageLeftDuringItsCountdownIsNotReopened() {
		courses("lisi@example.com", "654321");
		server.data.course("103").openAt = System.currentTimeMillis() / 1000 + 3;
		ActivityController<CourseDetailActivity> opening = detail("初二物理竞赛班");
		idle(() -> button(opening.get()).matches("距报名开始 00:0[0-3]"));
		// Leaving through the back button and destroying the page before its countdown ends means
		// that, after four looper seconds, nothing has been started.
		opening.get().findViewById(R.id.rl_leftBack).performClick();
		opening.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(nextStarted());
	}

	private String message() {
		// Reads the message text of the latest alert dialog.
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}
}
