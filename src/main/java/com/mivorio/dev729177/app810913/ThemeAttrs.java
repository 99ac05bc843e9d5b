/*
 * Resolves theme attributes to resource ids and colours, and derives a dimmed tint from an active
 * one. Every lookup follows references and falls back to 0 or a default when the theme lacks the
 * attribute.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes through theme attributes. */
public final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource a theme attribute points at, 0 when the theme has none. */
	public static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resourceId is 0 when the attribute holds a literal value rather than a reference, so
		// that case also gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with a theme style (a toolbar theme, for example) laid over its own theme. */
	public static Context getThemeFor(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryTint(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The active tint at the theme's alpha for disabled things, for indicators that are off. */
	public static int getInactiveTint(Context themed, int activeTint) {
		TypedValue value = new TypedValue();
		// A theme without disabledAlpha falls back to half opacity. Only the alpha channel
		// changes: an opaque tint (alpha 255) at 0.5 gives round(127.5) = 128.
		float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
				? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(activeTint) * alpha), Color.red(activeTint), Color.green(activeTint),
				Color.blue(activeTint));
	}

	/** The colour a theme attribute gives, directly or through a colour resource; 0 when none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A reference to a colour resource goes through ContextCompat, which returns the default
		// colour of a colour state list. A literal colour is read from data.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
	}
}
