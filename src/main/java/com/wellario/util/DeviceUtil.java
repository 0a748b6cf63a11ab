/*
 * Converts dp to pixels by density, rounding half up: 3 dp at density 1.5 gives 4.5, so 5.
 */
package com.wellario.util;

import android.content.Context;

public class DeviceUtil {
	/**
	 * The pixels for that many dp at the display's density; negative for negative dp.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
