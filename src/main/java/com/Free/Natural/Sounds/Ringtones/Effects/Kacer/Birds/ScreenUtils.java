/*
 * Gives two screen measurements that the app's grid layouts are sized from: a tablet test and the
 * width of the screen in portrait.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts used to lay out the app's grids.
 */
public final class ScreenUtils {

	/**
	 * A tablet has a smallest screen width of 600dp or more.
	 */
	static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The width of the screen in portrait, in pixels: the shorter side of the display.
	 */
	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taking the smaller side makes the result independent of rotation: a 1080x1920 display
		// gives 1080 whether it is held upright or sideways.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
