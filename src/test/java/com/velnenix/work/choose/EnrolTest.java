/*
 * Follows paid and free enrolment from a course detail through the class list, the chapters screen
 * and the pay screen, checking both screen text and the stub server's records. The paid test
 * changes server state step by step so that each tap on the confirm button meets the next refusal.
 * The confirm helper waits for the matching dialog and follows its button back to a tab. The other
 * tests cover a free booking made twice, bookings refused once the server drops its tokens, and a
 * payment that leaves through a bank page opened by a view intent.
 */
package com.velnenix.work.choose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.ClassChapterActivity;
import com.velnenix.work.activity.choosecourse.ClassListActivity;
import com.velnenix.work.activity.choosecourse.CourseDetailActivity;
import com.velnenix.work.activity.choosecourse.PayActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Data;

/** The class list, the chapters with paid and free enrolment, and payment. */
public class EnrolTest extends ChooseBase {

	@Test
	public void classesByTeacherLeadToChaptersAndEachEnrolStateItsAnswer() {
		server.data.clazz("201").total = 1;
		courses("lisi@example.com", "654321");
		grade("所有课程");
		CourseDetailActivity detail = detail("初一数学提高班").get();
		assertEquals("开始报名", button(detail));
		detail.findViewById(R.id.tv_next).performClick();
		ClassListActivity classes = start(ClassListActivity.class).get();
		ExpandableListView ex = (ExpandableListView) classes.findViewById(R.id.ex_classes);
		idle(() -> text(classes).contains("二班"));
		String shown = text(classes);
		// Classes are grouped under their main teacher with a date range, and a full class shows 满
		// in place of its seat count.
		assertTrue(shown, shown.matches("(?s).*主讲老师  王建国\n\\d{4}\\.\\d\\d\\.\\d\\d-\\d{4}\\.\\d\\d\\.\\d\\d\n"
				+ "满\n一班\n辅导老师：赵敏\n主讲老师  王建国\n.*\n满\n二班\n辅导老师：陈静\n.*"));
		// a tutor's avatar shows who they are
		child(ex, "一班").findViewById(R.id.iv_teacher_avator).performClick();
		// The popup shows the tutor's profile while the list's cover view is visible behind it.
		idle(() -> popup() != null && popup().isShowing());
		assertEquals("赵敏\n北京师范大学、辅导老师\n“有问题随时来问。”\n负责作业批改与课后答疑。\n", text(popup().getContentView()));
		assertEquals(View.VISIBLE, classes.findViewById(R.id.grid_main_cover).getVisibility());
		popup().dismiss();
		idle(() -> text(classes).contains("三班"));
		View row = child(ex, "三班");
		// Tapping the third class starts the chapters screen with that class's and its course's
		// ids.
		ex.performItemClick(row, ex.getPositionForView(row), 0);
		Intent open = started();
		// scrolled in, a class with seats takes the full 一班's row and shows its number
		ex.scrollListBy(200);
		// After the scroll, the remaining seat count appears in a recycled row, with its own text
		// color and no background.
		assertTrue(text(classes).contains("20\n剩余名额\n速成班\n"));
		TextView left = child(ex, "速成班").findViewById(R.id.tv_left_number);
		assertEquals(0xFFE65100, left.getCurrentTextColor());
		assertNull(left.getBackground());
		assertEquals("203", open.getStringExtra("class_id"));
		assertEquals("101", open.getStringExtra("course_id"));
		ClassChapterActivity chapters = org.robolectric.Robolectric.buildActivity(ClassChapterActivity.class, open).setup().get();
		idle(() -> text(chapters).contains("第3讲"));
		shown = text(chapters);
		// The chapters list opens with both teachers and ends with the order total, the confirm
		// button and the class name.
		assertTrue(shown, shown.startsWith("主讲老师:李华\n辅导老师:赵敏\n第1讲\n") && shown.endsWith("订单总额：1200\n确认报名\n三班\n"));

		chapters.findViewById(R.id.tv_go_pay).performClick();
		// Confirming creates an unpaid lesson whose pay deadline lies more than 1700 s ahead, in
		// line with the 29 to 30 minute countdown on the pay page.
		assertEquals("203", start(PayActivity.class).get().getIntent().getStringExtra("class_id"));
		Data.Lesson lesson = server.data.lesson("1002", "203");
		assertEquals(0, lesson.pay);
		assertTrue(lesson.payUntil > System.currentTimeMillis() / 1000 + 1700);

		Data.Course course = server.data.course("101");
		Data.Clazz clazz = server.data.clazz("203");
		long now = System.currentTimeMillis() / 1000;
		// Each state change below makes the server refuse for the next reason, so each step first
		// removes the previous cause. For example, the unpaid lesson gives the pay prompt, paying
		// it gives the owned answer, and only removing it reaches the entrance test checks.
		confirm(chapters, "你已购买本课程，还未支付,快去支付吧", 2);
		lesson.pay = 1;
		confirm(chapters, "你已购买本课程，去看看吧", 1);
		server.data.lessons.remove(lesson);
		course.paper_id = "1";
		confirm(chapters, "你还未进行入学测试，返回测试", 2);
		Data.Score score = new Data.Score();
		score.uid = "1002";
		score.course_id = "101";
		score.score = 50;
		server.data.scores.add(score);
		// A stored score of 50 fails the paper's cutoff. Clearing paper_id afterwards skips both
		// test checks.
		confirm(chapters, "你的测试成绩不能报该课程，去看看其他课程", 2);
		course.paper_id = null;
		course.openAt = now + 600;
		confirm(chapters, "本课程报名还未开始，去看看其他课程", 2);
		// With the opening ten minutes ahead and the end ten minutes past, the ended message
		// appears, so an ended course is answered as ended even before it opens.
		course.endAt = now - 600;
		confirm(chapters, "本课程已结束，去看看其他课程吧", 2);
		course.openAt = now - 600;
		course.endAt = now + 600;
		// Zero seats gives the full answer. Restoring 20 seats and moving every chapter ten
		// minutes into the past then gives the last lesson answer.
		clazz.total = 0;
		confirm(chapters, "本课程名额已满，去看看其他课程", 2);
		clazz.total = 20;
		clazz.chapters.forEach(c -> c.at = now - 600);
		confirm(chapters, "本课程已经开始最后一课课了，去看看其他课程", 2);
		// None of the refused confirms left a lesson for this user and class.
		assertEquals(null, server.data.lesson("1002", "203"));
	}

	@Test
	public void aFreeCourseIsBookedOnce() {
		courses(EMAIL, PASSWORD);
		detail("初一数学公开课").get().findViewById(R.id.tv_next).performClick();
		ClassChapterActivity chapters = start(ClassChapterActivity.class).get();
		idle(() -> text(chapters).contains("第2讲"));
		assertTrue(text(chapters).startsWith("主讲老师:王建国\n辅导老师:赵敏\n第1讲\n"));
		assertTrue(text(chapters).endsWith("免费预约\n"));
		chapters.findViewById(R.id.ll_chapter_free).performClick();
		idle(() -> dialog() != null && message().equals("恭喜你，你已经成功预约该课程"));
		// The booking is stored on the server as a paid lesson for class 207.
		assertEquals(1, server.data.lesson("1001", "207").pay);
		assertEquals("去看看", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToTab(0);
		// A second booking is refused, and the server still holds a single lesson for that class.
		chapters.findViewById(R.id.ll_chapter_free).performClick();
		idle(() -> message().equals("预约失败~>__<~"));
		assertEquals(1, server.data.lessons.stream().filter(l -> l.class_id.equals("207")).count());
	}

	@Test
	public void aBookingThatFailsHidesItsProgress() {
		courses(EMAIL, PASSWORD);
		detail("初一数学公开课").get().findViewById(R.id.tv_next).performClick();
		ClassChapterActivity free = start(ClassChapterActivity.class).get();
		Intent paid = new Intent(free, ClassChapterActivity.class).putExtra("course_id", "101").putExtra("class_id", "203");
		// A second chapters screen for the paid class 203 runs beside the free one.
		ClassChapterActivity chapters = org.robolectric.Robolectric.buildActivity(ClassChapterActivity.class, paid).setup().get();
		idle(() -> text(free).contains("第2讲") && text(chapters).contains("第3讲"));
		// Clearing the server's tokens makes both the free booking and the paid confirm fail. Each
		// screen must still hide its progress dialog afterwards.
		server.tokens.clear();
		free.findViewById(R.id.ll_chapter_free).performClick();
		idle(() -> !dialog().isShowing());
		chapters.findViewById(R.id.tv_go_pay).performClick();
		idle(() -> !dialog().isShowing());
	}

	@Test
	public void payingOpensTheBankPageWhichLeavesTheLessonUnpaid() throws Exception {
		courses("wangwu@example.com", "111111");
		ActivityController<CourseDetailActivity> detail = detail("初一数学提高班");
		// This user has an unpaid order for the course, so the detail offers payment.
		assertEquals("去付款", button(detail.get()));
		detail.get().findViewById(R.id.tv_next).performClick();
		// The detail is paused and stopped while the pay screen covers it, and restarted at the
		// end to reload its state.
		detail.pause().stop();
		ActivityController<PayActivity> pay = start(PayActivity.class);
		idle(() -> text(pay.get()).contains("二班"));
		assertTrue(text(pay.get()), text(pay.get()).matches("(?s)课程：初一数学提高班\n班级：二班\n主讲老师：王建国  辅导老师：陈静\n"
				+ "上课时间：.* 09:00-10:30\n费用：1200\n支付学币：100\n当前学币：1000\n剩余付款时间：(29|30)分\\d+秒\n去支付\n确认订单\n"));
		// Confirming creates an order in state 0 and starts a view intent on the server's bank
		// page for that order number.
		pay.get().findViewById(R.id.tv_pay_confirm).performClick();
		Intent bank = started();
		Data.Order order = server.data.orders.get(0);
		assertEquals("1003 202 0", order.uid + " " + order.class_id + " " + order.state);
		assertEquals(Intent.ACTION_VIEW, bank.getAction());
		assertEquals(server.baseUrl() + "bank/pay?order_no=" + order.order_no, bank.getDataString());
		assertTrue(get(bank.getDataString()).contains("未支付"));
		// Opening the bank page changes nothing: the lesson stays unpaid until the server marks
		// the order paid, after which the returning detail shows the owned label.
		assertEquals(0, server.data.lesson("1003", "202").pay);
		server.markOrderPaid(order.order_no);
		assertTrue(get(bank.getDataString()).contains("已支付"));
		pay.get().finish();
		detail.restart().start().resume();
		idle(() -> button(detail.get()).equals("你已拥有本课程"));
	}

	/**
	 * Taps confirm, waits for the dialog with the expected message, follows its positive button
	 * and checks which list tab it lands on.
	 */
	private void confirm(ClassChapterActivity chapters, String message, int tab) {
		chapters.findViewById(R.id.tv_go_pay).performClick();
		idle(() -> dialog() != null && dialog().isShowing() && message().equals(message));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToTab(tab);
	}

	private String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static View child(ExpandableListView ex, String name) {
		for (int i = 0; i < ex.getChildCount(); i++) {
			// Searches attached rows only, so a class scrolled out of view fails the test with its
			// name.
			TextView tv = (TextView) ex.getChildAt(i).findViewById(R.id.tv_class_name);
			if (tv != null && tv.getText().toString().equals(name)) {
				return ex.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}
}
