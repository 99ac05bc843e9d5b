/*
 * Stand-in for the ad service's settings, which are not rebuilt here: the ad placements that
 * AdManager takes.
 */
package com.mivorio.dev729177.app810913;

public final class AdSettings {
	public enum AdPlacement { NONE }
}
