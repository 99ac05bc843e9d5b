/*
 * Lets a screen hold and cancel a fetch without knowing its type. It also defines the callbacks
 * through which a fetch reads and saves the rate-limit retry time and delivers tweets, limits or
 * messages.
 */
package com.mivorio.dev729177.app810913;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/** A running tweet fetch, which the screen may cancel. */
public interface TweetFetcher {
	/**
	 * Has the same signature as AsyncTask.cancel, so an AsyncTask subclass satisfies it with no
	 * extra code.
	 */
	boolean cancel(boolean mayInterruptIfRunning);

	/**
	 * What a fetch reports to its screen. Every fetch not cancelled ends in onTweetsLoaded or
	 * onRateLimitExceeded, a failed one in showMessage and onTweetsLoaded with no tweets.
	 */
	interface Callback {
		/** The time before which Twitter refuses more requests, as saved, or "". */
		String getRetryTime();

		void saveRetryTime(String retryTime);

		void onRateLimitExceeded(Date retryDate);

		void onTweetsLoaded(List<Tweet> statuses, HashMap<String,String> cursors, boolean newer, Paging paging);

		void showMessage(String statusMessage);
	}
}
