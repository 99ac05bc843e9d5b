package com.mivorio.dev729177.app810913;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio473478 from the home screen: its jobs (SoundboardScreenCases) on its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio473478Test extends SoundboardScreenCases {
	public Audio473478Test() {
		super(Audio473478.class, "Tones", "Low tone", "Middle tone", "High tone", "Chime", "Live Radio");
	}
}
