// Stand-in for the one member that the app calls of the bitmapfun sample's Utils, outside code that no registry serves.
package com.google.android.bitmapfun;

import android.os.Build;

public class Utils {
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
}
