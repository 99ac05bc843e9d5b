package com.mivorio.dev729177.app810913;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio473479 from the home screen: its jobs (SoundboardScreenCases) on its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio473479Test extends SoundboardScreenCases {
	public Audio473479Test() {
		super(Audio473479.class, "Signals", "Short blip", "Long beep", "Rising sweep", "Chime", "Live Radio");
	}
}
