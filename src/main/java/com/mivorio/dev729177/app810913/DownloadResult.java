/*
 * Holds the parsed status counts as public fields, which HtmlParser.parseStatus fills in, and the
 * stream title, which only code in this package can set.
 */
package com.mivorio.dev729177.app810913;

/** A live stream's status as its Shoutcast server reports it on /7.html. */
public class DownloadResult {
	private static final DownloadResult EMPTY = new DownloadResult();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int totalListeners;
	public int bitrate;
	String streamName = "";

	/** The one result that stands for no status; callers compare with it by reference. */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/** The title the stream is playing. */
	public String getStreamName() {
		return streamName;
	}
}
