/*
 * Shows Tweet rows in a RecyclerView and offers actions per row. Each TweetHolder fills its two
 * text views and builds a two-item context menu. The screen later turns the chosen item back into
 * a row through getTweet or performAction. The adapter keeps the very list it was given, so the
 * screen changes that list and then notifies the adapter.
 */
package com.mivorio.dev729177.app810913;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The timeline's rows. A row's context menu carries the row's position as its group id, which the
 * screen hands back to getTweet and performAction.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.TweetHolder> {
	/** performAction's action that opens the tweet's user's page, to follow them there. */
	static final int ACTION_FOLLOW_USER = 1;

	final List<Tweet> tweets;
	private final Context context;

	public TweetAdapter(Context context, List<Tweet> tweets) {
		this.context = context;
		this.tweets = tweets;
	}

	public Tweet getTweet(int position) {
		// No bounds check here: an out-of-range position, such as a group id of -1, throws
		// IndexOutOfBoundsException.
		return tweets.get(position);
	}

	@Override
	public int getItemCount() {
		return tweets.size();
	}

	@Override
	public TweetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TweetHolder(LayoutInflater.from(context).inflate(R.layout.twitter_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TweetHolder holder, int position) {
		Tweet tweet = tweets.get(position);
		// A null tweet, or one without a status, is bound with empty text, which also clears a
		// recycled row.
		boolean shown = tweet != null && tweet.hasStatus();
		// Shown as the name followed by " @" and the screen name.
		holder.user.setText(shown ? tweet.getUserName() + " @" + tweet.getScreenName() : "");
		holder.text.setText(shown ? tweet.getText() : "");
	}

	/** Runs a row's action; a position with no tweet does nothing. */
	public void performAction(Context context, int position, int action) {
		// Guards against NO_POSITION (-1) and against rows with nothing to act on; for example,
		// position 3 in a list of 3 returns at once.
		if (position < 0 || position >= tweets.size() || tweets.get(position) == null
				|| !tweets.get(position).hasStatus()) {
			return;
		}
		// Only ACTION_FOLLOW_USER is handled; any other action value does nothing.
		if (action == ACTION_FOLLOW_USER) {
			try {
				IntentHelper.startViewActivity(context, "https://twitter.com/" + tweets.get(position).getScreenName());
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
		}
	}

	class TweetHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
		final TextView user;
		final TextView text;

		TweetHolder(View row) {
			super(row);
			user = (TextView) row.findViewById(R.id.tweet_user);
			text = (TextView) row.findViewById(R.id.tweet_text);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The group id is the row's position. Orders 0 and 1 put follow before share.
			menu.add(getAdapterPosition(), R.id.follow_user, 0, R.string.twitter_follow_user);
			menu.add(getAdapterPosition(), R.id.share, 1, R.string.twitter_share);
		}
	}
}
