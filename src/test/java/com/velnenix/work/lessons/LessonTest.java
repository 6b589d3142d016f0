package com.velnenix.work.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.PayActivity;
import com.velnenix.work.activity.uploadhomework.LessonActivity;
import com.velnenix.work.activity.uploadhomework.NodeActivity;
import com.velnenix.work.view.TimeTextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Data;

public class LessonTest extends LessonScreens {

	@Test
	public void lessonsOpenPaymentOrPartsAndCloseOnFinish() {
		LessonActivity lessons = lessons("wangwu@example.com", "111111", "初二英语公开课");
		assertTrue(text(lessons).matches("(?s).*初一数学提高班\n剩余付款时间\n29:\\d\\d\n.*"));
		row(lessons.mListViewLesson, "初一数学提高班").performClick();
		Intent pay = nextStarted();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("202", pay.getStringExtra("class_id"));
		row(lessons.mListViewLesson, "初二英语公开课").performClick();
		Intent parts = nextStarted();
		assertEquals(NodeActivity.class.getName(), parts.getComponent().getClassName());
		assertEquals("106 208 初二英语公开课", parts.getStringExtra("course_id") + " " + parts.getStringExtra("class_id")
				+ " " + parts.getStringExtra("course_name"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("finish"));
		idle(lessons.getParent()::isFinishing);
	}

	@Test
	public void anEndedPayCountdownReloadsWithoutTheExpiredLesson() {
		Data.Lesson unpaid = server.data.lesson("1003", "202");
		unpaid.payUntil = System.currentTimeMillis() / 1000 + 60;
		LessonActivity lessons = lessons("wangwu@example.com", "111111", "初一数学提高班");
		assertTrue(text(lessons).contains("剩余付款时间\n00:5"));
		unpaid.payUntil = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		idle(() -> !text(lessons).contains("初一数学提高班"));
		assertTrue(text(lessons).contains("初二英语公开课"));
		assertNull(server.data.lesson("1003", "202"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void aDestroyedLessonsScreenStopsItsPayCountdown() {
		LessonActivity lessons = lessons("wangwu@example.com", "111111", "初一数学提高班");
		TimeTextView time = row(lessons.mListViewLesson, "初一数学提高班").findViewById(R.id.tv_pay_left_time);
		((android.app.ActivityGroup) lessons.getParent()).getLocalActivityManager().dispatchDestroy(true);
		String shown = time.getText().toString();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(shown, time.getText().toString());
	}

	@Test
	public void pullUpLoadsTheNextPageAndPullDownStartsAgain() {
		for (int i = 0; i < 11; i++) {
			Data.Lesson l = new Data.Lesson();
			l.uid = "1001";
			l.class_id = "203";
			l.pay = 1;
			server.data.lessons.add(l);
		}
		LessonActivity lessons = lessons(EMAIL, PASSWORD, "初一数学提高班");
		ListView lv = lessons.mListViewLesson;
		View empty = lessons.findViewById(R.id.iv_no_course);
		assertEquals(11, lv.getCount());
		pullAndWait(lessons, false);
		assertEquals(14, lv.getCount());
		pullAndWait(lessons, false);
		assertEquals(14, lv.getCount());
		assertEquals(View.GONE, empty.getVisibility());
		pullAndWait(lessons, true);
		assertEquals(11, lv.getCount());
		server.data.lessons.removeIf(l -> l.uid.equals("1001"));
		pullAndWait(lessons, true);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(1, lv.getCount());
	}

	private void pullAndWait(LessonActivity lessons, boolean down) {
		ListView lv = lessons.mListViewLesson;
		lv.setSelection(down ? 0 : lv.getCount() - 1);
		idle(() -> true);
		View tip = lessons.mPullToRefreshListView.getChildAt(down ? 0 : 2);
		pull(lessons.mPullToRefreshListView, down);
		assertTrue(tip.getLayoutParams().height > 0);
		idle(() -> tip.getLayoutParams().height == 0);
	}

	@Test
	public void countdownBorrowsFromTheNextUnitAndStopsAtZero() {
		TimeTextView time = new TimeTextView(RuntimeEnvironment.getApplication(), null);
		time.setTimes(new int[] { 1, 0, 0, 0 });
		time.run(1);
		assertEquals("剩余付款时间\n23:59:59", time.getText().toString());
		time.setTimes(new int[] { 0, 0, 1, 0 });
		time.run(3);
		assertEquals("距报名开始 00:59", time.getText().toString());
		time.setTimes(new int[] { 2, 0, 0, 5 });
		time.run(1);
		assertEquals("剩余付款时间\n2天00:00:04", time.getText().toString());
		time.setTimes(new int[] { 0, 0, 0, 0 });
		time.run(1);
		assertEquals("剩余付款时间\n00:00", time.getText().toString());
		assertEquals("[0, 0, 0, 0]", java.util.Arrays.toString(time.getTimes()));
	}

	@Test
	public void partsShowTheirStatesAndATapOpensThePartsHomework() {
		NodeActivity parts = parts();
		String shown = text(parts);
		for (String s : new String[] { "有理数\n", "已批阅", "需补交", "已提交", "复习课", "待提交" }) {
			assertTrue(s, shown.contains(s));
		}
		assertEquals(View.VISIBLE, row(list(parts), "数轴与绝对值").findViewById(R.id.iv_is_read_arrow).getVisibility());
		// reloaded, a part not started and one to hand in take no arrow from the rows they reuse
		server.data.clazz("201").chapters.get(1).at = System.currentTimeMillis() / 1000 + 3600;
		server.data.lesson("1001", "201").works.remove(work("20103"));
		list(parts).setSelection(0);
		idle(() -> true);
		pull(parts.findViewById(R.id.lv_node_list), true);
		idle(() -> has(row(list(parts), "有理数的加减"), "待提交"));
		assertEquals(View.GONE, row(list(parts), "数轴与绝对值").findViewById(R.id.iv_is_read_arrow).getVisibility());
		assertEquals(View.GONE, row(list(parts), "有理数的加减").findViewById(R.id.iv_is_read_arrow).getVisibility());
		tapPart(parts, "一元一次方程");
		Intent hw = nextStarted();
		assertEquals("20106 0 201 101 一元一次方程", hw.getStringExtra("node_id") + " " + hw.getStringExtra("status") + " "
				+ hw.getStringExtra("class_id") + " " + hw.getStringExtra("course_id") + " " + hw.getStringExtra("node_name"));
	}

	@Test
	public void partTapsRefuseABigCourseAPartWithoutHomeworkAndOneNotStarted() {
		LessonActivity lessons = lessons(EMAIL, PASSWORD, "初一语文寒假班");
		NodeActivity parts = parts(lessons, "初一数学提高班", "有理数");
		tapPart(parts, "复习课");
		assertEquals("还没有布置作业", toast());
		tapPart(parts, "几何初步");
		assertEquals("还未开课", toast());
		NodeActivity big = parts(lessons, "初一语文寒假班", "第1讲");
		tapPart(big, "第1讲");
		assertEquals("本课程暂不支持用手机提交", toast());
		assertNull(nextStarted());
	}
}
