/*
 * Walks the entrance test from a course detail through the notice page, the question pager, the
 * answer sheet and the score page, against the stub server that serves questions and stores
 * scores. The test helper reaches the question pager, and the answer helper answers by letter and
 * opens the answer sheet. Scores are checked on the server record, as a total and a
 * comma-separated answer list, and on the score page. A 40-minute clock runs in looper time, and
 * two tests move it past its end while a screen is stopped.
 */
package com.velnenix.work.choose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.ClassListActivity;
import com.velnenix.work.activity.choosecourse.CourseDetailActivity;
import com.velnenix.work.activity.choosecourse.ShowScoreActivity;
import com.velnenix.work.activity.choosecourse.TestAttentionActivity;
import com.velnenix.work.activity.choosecourse.TestOnActivity;
import com.velnenix.work.activity.choosecourse.TestOverActivity;
import com.velnenix.work.util.LocalData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Data;

/** Notice, questions, answer sheet, score upload, the score page and the close-all broadcast. */
public class EntranceTest extends ChooseBase {

	@Test
	public void aFullTestIsScoredUploadedAndLeadsToTheClasses() throws Exception {
		ActivityController<TestOnActivity> on = test("初一英语培优班", "考试并报名");
		// Starting the test sets the time_on flag in LocalData.
		assertTrue(LocalData.getInstance(RuntimeEnvironment.getApplication()).getBoolean("time_on"));
		ViewPager pager = (ViewPager) on.get().findViewById(R.id.viewpager_question);
		idle(() -> pager.getChildCount() > 0);
		String question = shadowOf((WebView) pager.getChildAt(0).findViewById(R.id.wv_question)).getLastLoadedUrl();
		// Each question is a web page on the stub server, loaded with a client_id query.
		assertTrue(question, question.startsWith(server.baseUrl() + "test/q/1/1.html?client_id="));
		assertTrue(get(question).contains("下列各数中，最小的是"));
		TextView clock = (TextView) on.get().findViewById(R.id.tv_rightText);
		// The clock starts at 39:59 of a 40-minute test, and one looper second brings it to 39:58.
		assertEquals("39:59", clock.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("39:58", clock.getText().toString());
		ActivityController<TestOverActivity> over = answer(on, "ABCD");
		assertTrue(text(over.get()).contains("1\n2\n3\n4\n提交\n"));
		over.get().findViewById(R.id.tv_submit_test).performClick();
		ShowScoreActivity score = start(ShowScoreActivity.class).get();
		Data.Score s = server.data.score("1001", "102");
		// Answering A, B, C, D matches the whole key for 100 points, and the record names paper 1.
		assertEquals("100 A,B,C,D 1", s.score + " " + s.detail + " " + s.paper_id);
		// Uploading the score finishes both the questions screen and the answer sheet.
		idle(() -> on.get().isFinishing() && over.get().isFinishing());
		assertTrue(text(score).contains("100分\n恭喜你，你可以报本课程\n本课程录取分数线60分\n马上报名\n"));
		score.findViewById(R.id.tv_go_next).performClick();
		assertEquals("102", start(ClassListActivity.class).get().getIntent().getStringExtra("course_id"));
	}

	@Test
	public void anEarlySubmitSendsTheScoreSoFarAndFailsTheCutoff() {
		ActivityController<TestOnActivity> on = test("初一英语培优班", "考试并报名");
		// Tapping B twice answers the first two questions with B, since each answer moves to the
		// next question.
		on.get().findViewById(R.id.iv_answer_b).performClick();
		on.get().findViewById(R.id.iv_answer_b).performClick();
		on.get().findViewById(R.id.rl_leftBack).performClick();
		assertEquals("确定要提前结束考试？将会提交你的考试分数！", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		// The negative button keeps the test running.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(() -> !dialog().isShowing());
		assertFalse(on.get().isFinishing());
		on.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(on.get()::isFinishing);
		ShowScoreActivity score = start(ShowScoreActivity.class).get();
		// Only the second B matches the key A, B, C, D, so one right of four gives 25; Z marks the
		// two unanswered questions.
		assertEquals("25 B,B,Z,Z", server.data.score("1001", "102").score + " " + server.data.score("1001", "102").detail);
		assertTrue(text(score).contains("25分\n对不起，你不可以报本课程\n本课程录取分数线60分\n去看看其他课程\n"));
		score.findViewById(R.id.tv_go_next).performClick();
		backToTab(2);
	}

	@Test
	public void theAnswerSheetSendsBackToAnUnansweredQuestionBeforeSubmitting() {
		// This course is not yet open, so its test is reached through the detail's dialog.
		ActivityController<TestOnActivity> on = test("初二物理竞赛班", null);
		ViewPager pager = (ViewPager) on.get().findViewById(R.id.viewpager_question);
		on.get().findViewById(R.id.iv_answer_a).performClick();
		pager.setCurrentItem(2);
		// The third and fourth questions get C and D, leaving the second unanswered.
		ActivityController<TestOverActivity> over = answer(on, "CD");
		assertTrue(text(over.get()).contains("1\n2\n3\n4\n还有未答题目\n"));
		over.get().findViewById(R.id.tv_submit_test).performClick();
		// With an unanswered question the sheet refuses to submit and starts nothing.
		assertEquals("还有未答题目!", toast());
		assertNull(nextStarted());
		((GridView) over.get().findViewById(R.id.gv_answers)).getChildAt(1).findViewById(R.id.tv_number_not_selected).performClick();
		// Tapping the unanswered number closes the sheet, and the restarted questions screen shows
		// question two at index 1.
		assertTrue(over.get().isFinishing());
		on.restart().start().resume();
		assertEquals(1, pager.getCurrentItem());
		on.get().findViewById(R.id.iv_answer_b).performClick();
		pager.setCurrentItem(3);
		over = answer(on, "D");
		over.get().findViewById(R.id.tv_submit_test).performClick();
		ShowScoreActivity score = start(ShowScoreActivity.class).get();
		// All four answers now match, for 100. This course only confirms the pass and offers a
		// back button.
		assertEquals("100 A,B,C,D", server.data.score("1001", "103").score + " " + server.data.score("1001", "103").detail);
		assertTrue(text(score).contains("100分\n恭喜你，测试通过。届时可以直接报名!\n本课程录取分数线60分\n返回\n"));
		score.findViewById(R.id.tv_go_next).performClick();
		backToTab(2);
	}

	@Test
	public void aScoreUploadThatFailsSaysSoAndHidesItsProgress() {
		ActivityController<TestOnActivity> on = test("初一英语培优班", "考试并报名");
		ActivityController<TestOverActivity> over = answer(on, "ABCD");
		// Cleared tokens make the upload fail. The sheet toasts a network error and hides its
		// progress dialog, and the early submit from the questions screen must do the same after
		// the toast is reset.
		server.tokens.clear();
		over.get().findViewById(R.id.tv_submit_test).performClick();
		idle(() -> "信息获取失败，请检查网络连接是否正常".equals(toast()));
		assertFalse(dialog().isShowing());
		ShadowToast.reset();
		over.pause().stop().destroy();
		on.restart().start().resume();
		on.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(() -> "信息获取失败，请检查网络连接是否正常".equals(toast()));
		assertFalse(dialog().isShowing());
		assertNull(nextStarted());
	}

	@Test
	public void timeRunningOutWhileTheQuestionsAreAwaySubmitsOnReturn() {
		ActivityController<TestOnActivity> on = test("初一英语培优班", "考试并报名");
		on.get().findViewById(R.id.iv_answer_a).performClick();
		// Question one is answered A and the time runs out while the screen is away, so the submit
		// sends A and three Z for 25 points.
		returnAfterTheTime(on);
		start(ShowScoreActivity.class);
		assertEquals("25 A,Z,Z,Z", server.data.score("1001", "102").score + " " + server.data.score("1001", "102").detail);
	}

	@Test
	public void timeRunningOutWhileTheAnswerSheetIsAwaySubmitsOnReturn() {
		// The time also runs out while the answer sheet is stopped, and on return it submits the
		// full answers for 100.
		returnAfterTheTime(answer(test("初一英语培优班", "考试并报名"), "ABCD"));
		start(ShowScoreActivity.class);
		assertEquals(100, server.data.score("1001", "102").score);
	}

	/** The user leaves the app, the test's 40 minutes run out, the user comes back. */
	private void returnAfterTheTime(ActivityController<?> screen) {
		screen.pause().stop();
		// 45 minutes of looper time pass the 40-minute limit. One more second after resuming lets
		// the clock tick and submit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(45));
		screen.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** From the course's detail button (or, with null, its dialog) through the notice page into the test. */
	private ActivityController<TestOnActivity> test(String course, String button) {
		courses(EMAIL, PASSWORD);
		grade("所有课程");
		CourseDetailActivity detail = detail(course).get();
		detail.findViewById(R.id.tv_next).performClick();
		if (button == null) {
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The dialog's positive button finishes the detail and opens the notice page.
			idle(detail::isFinishing);
		} else {
			// With a label given, the course is open for enrolment and its tap goes straight to
			// the notice.
			assertEquals(button, button(detail));
		}
		TestAttentionActivity notice = start(TestAttentionActivity.class).get();
		WebView web = (WebView) notice.findViewById(R.id.wv_test_attention);
		idle(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The notice is a stub server page loaded with client_id.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "test/notice.html?client_id="));
		notice.findViewById(R.id.tv_go_test).performClick();
		// Going to the test finishes the notice page.
		assertTrue(notice.isFinishing());
		ActivityController<TestOnActivity> on = start(TestOnActivity.class);
		// Waits until all four questions are in the pager.
		idle(() -> ((ViewPager) on.get().findViewById(R.id.viewpager_question)).getAdapter().getCount() == 4);
		return on;
	}

	/** Answers the questions from the current one on; the last answer opens the answer sheet. */
	private ActivityController<TestOverActivity> answer(ActivityController<TestOnActivity> on, String letters) {
		int[] ids = { R.id.iv_answer_a, R.id.iv_answer_b, R.id.iv_answer_c, R.id.iv_answer_d };
		for (char c : letters.toCharArray()) {
			// The letters A to D index the four answer buttons, since 'A' minus 'A' is 0.
			on.get().findViewById(ids[c - 'A']).performClick();
		}
		// Pausing and stopping the questions screen matches it being covered by the answer sheet.
		on.pause().stop();
		ActivityController<TestOverActivity> over = start(TestOverActivity.class);
		// Waits until the sheet lists number 4, the last question.
		idle(() -> text(over.get()).contains("4\n"));
		return over;
	}
}
