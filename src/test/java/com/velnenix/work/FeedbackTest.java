/*
 * Drives feedback from the settings tab. An empty send is refused without a request. A written one
 * reaches the server with the user's uid and closes the screen. A failed one keeps the screen open
 * with its text.
 */
package com.velnenix.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.uploadhomework.FeedbackActivity;

import org.junit.Test;

/** Feedback, opened from the settings tab. */
public class FeedbackTest extends AppTestBase {

	private FeedbackActivity feedback() {
		ActivityGroup group = login();
		group.findViewById(R.id.tv_tab_setting).performClick();
		// Tab 4 is the settings tab opened by the click above.
		tab(group, 4).findViewById(R.id.rl_setting_feedback).performClick();
		return open(FeedbackActivity.class);
	}

	@Test
	public void emptyTextIsRefusedAndATextIsSentAndCloses() {
		FeedbackActivity f = feedback();
		assertTrue(text(f).contains("意见与反馈\n发送\n"));
		f.findViewById(R.id.tv_rightText).performClick();
		assertEquals("您还未写任何内容 !", toast());
		assertTrue(server.data.feedback.isEmpty());

		((EditText) f.findViewById(R.id.tv_feedback)).setText("希望增加夜间模式");
		f.findViewById(R.id.tv_rightText).performClick();
		idle(f::isFinishing);
		assertEquals("提交成功，谢谢您的反馈^_*!", toast());
		assertEquals(1, server.data.feedback.size());
		// 1001 is the uid of the user that login() signs in.
		assertEquals("1001", server.data.feedback.get(0).uid);
		assertEquals("希望增加夜间模式", server.data.feedback.get(0).content);
	}

	@Test
	public void aFailedSendKeepsTheTextAndBackCloses() {
		FeedbackActivity f = feedback();
		((EditText) f.findViewById(R.id.tv_feedback)).setText("无法上传作业");
		// With the server stopped, the send fails.
		server.stop();
		f.findViewById(R.id.tv_rightText).performClick();
		// The failure toast only comes once the request fails, so the test waits for it.
		idle(() -> "提交失败，请检查网络连接是否正常".equals(toast()));
		assertFalse(f.isFinishing());
		assertTrue(text(f).contains("无法上传作业"));
		f.findViewById(R.id.rl_leftBack).performClick();
		assertTrue(f.isFinishing());
	}
}
