/*
 * Wraps a twitter4j Status for the timeline.
 */
package com.mivorio.dev729177.app810913;

import twitter4j.Status;

/** One row of the timeline: a status from Twitter. */
public class Tweet {
	/**
	 * May be null. Every getter except hasStatus reads it directly, so callers check hasStatus
	 * first, as TweetAdapter does.
	 */
	private final Status status;

	public Tweet(Status status) {
		this.status = status;
	}

	public boolean hasStatus() {
		return status != null;
	}

	public long getId() {
		return status.getId();
	}

	public String getText() {
		return status.getText();
	}

	public String getUserName() {
		return status.getUser().getName();
	}

	public String getScreenName() {
		return status.getUser().getScreenName();
	}
}
