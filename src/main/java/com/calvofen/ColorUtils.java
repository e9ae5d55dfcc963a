/*
 * Classifies colors as light or dark.
 */
package com.calvofen;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * Weighted root of squared channels: white gives 255, pure blue about 66; above 130 counts as
	 * light.
	 */
	public static boolean isLight(int color) {
		double perceivedLightness = Math.sqrt(Color.red(color) * Color.red(color) * 0.241
				+ Color.green(color) * Color.green(color) * 0.691
				+ Color.blue(color) * Color.blue(color) * 0.068);
		return 130 < perceivedLightness;
	}
}
