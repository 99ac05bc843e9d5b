/*
 * doInBackground first checks the retry time the callback saved. It then builds an app-only
 * Twitter client, fetches a bearer token and reads one page of the screen name's timeline.
 * Failures are kept in retryDate or statusMessage rather than thrown. onPostExecute reports on the
 * main thread: either a rate limit alone, or an optional message followed by the tweets, which are
 * null after an error.
 */
package com.mivorio.dev729177.app810913;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fetches a user's timeline in the background with Twitter's app-only authorisation and hands the
 * result to the callback. While a saved retry time lies ahead, Twitter is not asked at all.
 */
public class TweetTask extends AsyncTask<String, Void, List<Tweet>> implements TweetFetcher {
	/** Twitter's rate-limit window, for a refusal that does not say when it ends. */
	private static final long RATE_LIMIT_WINDOW = 15 * 60 * 1000L;

	private final TweetFetcher.Callback callback;
	private final String consumerKey;
	private final String consumerSecret;
	private final Paging paging;
	private final boolean newer;
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs afterwards.
	 * Non-null means the fetch ends in onRateLimitExceeded and nothing else.
	 */
	private Date retryDate;
	private String statusMessage;

	/**
	 * The user timeline pages by id, so cursors and the user's access token go unused: app-only
	 * authorisation needs the consumer key and secret alone.
	 */
	public TweetTask(ConcurrentHashMap<String,String> cursors, TweetFetcher.Callback callback,
			String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret,
			Paging paging, boolean newer) {
		this.callback = callback;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.paging = paging;
		this.newer = newer;
	}

	@Override
	protected List<Tweet> doInBackground(String... screenNames) {
		String retryTime = callback.getRetryTime();
		// The saved value is milliseconds since the epoch, as text. If it still lies ahead, for
		// example 60000 ms from now, the fetch returns before any network call.
		if (!retryTime.isEmpty() && Long.parseLong(retryTime) > System.currentTimeMillis()) {
			retryDate = new Date(Long.parseLong(retryTime));
			return null;
		}
		try {
			Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
					.setApplicationOnlyAuthEnabled(true)
					.setOAuthConsumerKey(consumerKey)
					.setOAuthConsumerSecret(consumerSecret).build()).getInstance();
			// App-only requests need the bearer token before the timeline call.
			twitter.getOAuth2Token();
			List<Tweet> tweets = new ArrayList<Tweet>();
			// Only screenNames[0] is read; a null paging is replaced by a fresh Paging, which asks
			// for Twitter's default page.
			for (twitter4j.Status status : twitter.getUserTimeline(screenNames[0], paging == null ? new Paging() : paging)) {
				tweets.add(new Tweet(status));
			}
			return tweets;
		} catch (TwitterException e) {
			if (e.exceededRateLimitation()) {
				retryDate = e.getRateLimitStatus() == null
						? new Date(System.currentTimeMillis() + RATE_LIMIT_WINDOW)
						: new Date(e.getRateLimitStatus().getResetTimeInSeconds() * 1000L);
				// Saved so that later tasks skip the request until that time.
				callback.saveRetryTime(String.valueOf(retryDate.getTime()));
			} else {
				statusMessage = e.isErrorMessageAvailable() ? e.getErrorMessage() : e.getMessage();
			}
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<Tweet> tweets) {
		if (retryDate != null) {
			callback.onRateLimitExceeded(retryDate);
			return;
		}
		if (statusMessage != null) {
			callback.showMessage(statusMessage);
		}
		// After an error tweets is null here, because doInBackground returned null.
		callback.onTweetsLoaded(tweets, null, newer, paging);
	}
}
