/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad and hides the
 * container an ad would fill.
 */
package com.mivorio.dev729177.app810913;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void loadContentAd(Activity activity, LinearLayout container, AdConfig.Style style) {
		loadContentAd(activity, container);
	}

	public static void loadAd(Activity activity, LinearLayout container, AdSettings.AdPlacement placement) {
		loadContentAd(activity, container);
	}

	public static void loadDefaultAd(Activity activity, LinearLayout container) {
		loadContentAd(activity, container);
	}

	public static void showBanner(Activity activity, LinearLayout container) {
		loadContentAd(activity, container);
	}

	public static void resume() {
	}
}
