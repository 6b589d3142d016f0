/*
 * Formats a time given in seconds as text to the minute, in the device's default time zone.
 */
package com.velnenix.work.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/** 消息时间（秒）转为 "yyyy-MM-dd HH:mm" */
	public static String convertTime(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
	}
}
