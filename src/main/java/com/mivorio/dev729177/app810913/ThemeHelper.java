/*
 * Applies the theme's dark primary colour to the status bar.
 */
package com.mivorio.dev729177.app810913;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;

/** Styles a screen's window after its layout is set. */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	/** Colours the status bar with the theme's colorPrimaryDark. */
	public static void apply(Activity activity) {
		TypedValue value = new TypedValue();
		// setStatusBarColor exists from API 21 on; below that, or when the theme lacks the
		// attribute, the window is left as it is.
		if (Build.VERSION.SDK_INT >= 21
				&& activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
			activity.getWindow().setStatusBarColor(value.data);
		}
	}
}
