/*
 * One static timestamp is shared by all callers, so a click on any button counts against the next
 * click on any other.
 */
package com.velnenix.work.util;

public class ButtonClickDelayUtil {

	private static long lastClickTime;

	/** 在时间窗口内的第二次点击返回 true */
	public static synchronized boolean isFastDoubleClick(long windowMs) {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClickTime < windowMs;
		// The time is saved even on a fast click: with a 1000ms window, clicks at 0, 600 and 1500
		// return false, true, true.
		lastClickTime = now;
		return fast;
	}
}
