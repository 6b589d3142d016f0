/*
 * The array is shared with callers: setTimes keeps it, run changes it in place, and getTimes
 * returns the live value.
 */
package com.velnenix.work.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 倒计时文本：times为[0]-天、[1]-时、[2]-分、[3]-秒，每次run(style)减一秒并显示剩余时间。
 * style 1：剩余付款时间，style 3：距报名开始。
 */
public class TimeTextView extends TextView {

	private int[] mTimes = new int[4];
	private boolean mRun = false;

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int[] getTimes() {
		return mTimes;
	}

	public void setTimes(int[] times) {
		mTimes = times;
	}

	public boolean isRun() {
		return mRun;
	}

	public void setRun(boolean run) {
		mRun = run;
	}

	/**
	 * 减一秒并显示，全为0（或已过期）时保持为0
	 */
	public void run(int style) {
		mRun = true;
		int[] t = mTimes;
		// Borrows from the next unit: {0,1,0,0} becomes {0,0,59,59}, and {1,0,0,0} becomes
		// {0,23,59,59}.
		if (t[3] > 0) {
			t[3]--;
		} else if (t[2] > 0) {
			t[2]--;
			t[3] = 59;
		} else if (t[1] > 0) {
			t[1]--;
			t[2] = 59;
			t[3] = 59;
		} else if (t[0] > 0) {
			t[0]--;
			t[1] = 23;
			t[2] = 59;
			t[3] = 59;
		} else {
			t[0] = t[1] = t[2] = t[3] = 0;
		}
		// Hours appear only when days or hours are left: {2,3,0,4} shows "2天03:00:04" and
		// {0,0,5,9} shows "05:09".
		String text = (t[0] > 0 ? t[0] + "天" : "") + (t[0] > 0 || t[1] > 0 ? two(t[1]) + ":" : "")
				+ two(t[2]) + ":" + two(t[3]);
		if (style == 1) {
			text = "剩余付款时间\n" + text;
		} else if (style == 3) {
			text = "距报名开始 " + text;
		}
		setText(text);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : "" + n;
	}
}
