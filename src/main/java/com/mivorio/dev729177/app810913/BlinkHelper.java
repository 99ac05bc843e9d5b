/*
 * Repeats an action every 500 ms on the main looper: task runs the action and posts itself again
 * only while running is true, so clearing running ends the loop at its next turn.
 */
package com.mivorio.dev729177.app810913;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set: the screen posts task
 * once and sets running, and removes task and clears running to stop.
 */
public class BlinkHelper {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	final Runnable task;

	public BlinkHelper(final Runnable action) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
