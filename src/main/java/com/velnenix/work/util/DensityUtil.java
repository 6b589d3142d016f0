/*
 * Converts between dp and pixels using the display density.
 */
package com.velnenix.work.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which becomes 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getWidthInPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getWidthInDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Truncates: 1080px at density 2.75 gives 392.
		return (int) (dm.widthPixels / dm.density);
	}
}
