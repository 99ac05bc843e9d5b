/*
 * Stand-in for the ad service's settings, which are not rebuilt here: the ad styles the screens
 * ask the AdManager stand-in for.
 */
package com.mivorio.dev729177.app810913;

public final class AdConfig {
	private AdConfig() {
	}

	public enum Style {
		NONE
	}
}
