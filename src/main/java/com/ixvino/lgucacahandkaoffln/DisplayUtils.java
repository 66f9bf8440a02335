package com.ixvino.lgucacahandkaoffln;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

	private DisplayUtils() {
	}

	/*
	 * Whether ColumnGridLayoutManager adapts its column count: the app's bool resource
	 * use_adaptive_columns.
	 */
	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/*
	 * The screen's width in portrait, in pixels: the smaller side of the display.
	 */
	public static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
