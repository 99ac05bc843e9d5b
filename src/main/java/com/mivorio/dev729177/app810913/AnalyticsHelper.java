/*
 * Static lookups used when screens report themselves; the private constructor means the class is
 * never instantiated.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.util.TypedValue;

/** What the screens report about themselves. */
public final class AnalyticsHelper {
	private AnalyticsHelper() {
	}

	/** The accent colour of the context's theme. */
	public static int getAccentColor(Context context) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, theme references are followed, so data ends up holding the colour
		// value itself rather than a resource id.
		context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
		return value.data;
	}

	/** The name the screens are reported under with that accent: the app's own name. */
	public static String getAccentName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}
}
