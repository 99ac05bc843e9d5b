/*
 * Displays a timeline of tweets for a screen name read from string resources in a RecyclerView,
 * with swipe-to-refresh and a refresh menu item. refresh asks for tweets newer than the top item
 * and loadOlder asks for tweets older than the bottom one. Both go through fetchTweets, and the
 * background task reports back through onTweetsLoaded or onRateLimitExceeded, which merge results
 * into the adapter and the shared cursors map. The loading flag and the fetcher field together
 * gate requests, and onPause cancels any fetch in flight. A context menu on a tweet offers
 * following its author or sharing its text.
 */
package com.mivorio.dev729177.app810913;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * Shows a tweet timeline in a RecyclerView. Fetches run in a background TweetTask, and results
 * come back through the TweetFetcher.Callback methods. The loading flag allows one fetch at a
 * time, and only onTweetsLoaded, onRateLimitExceeded or a cancel in hideRefreshing clear it.
 */
public class Twitter20782 extends MivorioActivity implements TweetFetcher.Callback {
	int accentColor = -1;
	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";
	/**
	 * Static, so every instance shares these three values. onCreate overwrites all of them from
	 * the application resources, and screenName is read at fetch time as the argument of each
	 * TweetTask.
	 */
	private static String screenName = ""; 
	private static String listName = "";
	private static String searchString = "";
	/**
	 * Cursor strings by key, shared with every TweetTask and merged in onTweetsLoaded, where a key
	 * already present keeps its first value. For example, if the map holds page=a and a result
	 * brings page=b and next=c, the map ends as page=a, next=c.
	 */
	private final ConcurrentHashMap<String,String> cursors = new ConcurrentHashMap<String,String>(20);
	private Toast lastToast = null;
	private boolean loaded = false;
	private boolean paused = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Also read by the scroll listener in onCreate, so scrolling to the bottom doesn't queue a
	 * second fetch.
	 */
	boolean loading = false;
	private TweetAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;
	private MenuItem refreshItem;
	/**
	 * The running task, kept so hideRefreshing can cancel it; it is null again once a fetch
	 * finishes through onTweetsLoaded or is cancelled.
	 */
	private TweetFetcher fetcher = null;

	private Intent getShareIntent(int position) {
		if (position < 0)
			return null;

		if (adapter == null) return null;

		if (adapter.getItemCount() == 0)
			return null;

		Intent share = new Intent(Intent.ACTION_SEND);
		Tweet tweet = null;
		// An out-of-range index leaves tweet null, which returns null below instead of throwing.
		try {
			tweet = adapter.getTweet(position);
		}
		catch (IndexOutOfBoundsException e) { };
		if (tweet == null) return null;

		String text = "";
		if (tweet.hasStatus()) {
			text = tweet.getText() + " -- " + tweet.getUserName() + " (@" + tweet.getScreenName() + ")";
		}	

		if ((text == null) || (text.equals(""))) return null;

		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);

		return Intent.createChooser(share, getString(R.string.share_using));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item's group id is used as the tweet's adapter position for both actions.
		int position = item.getGroupId();

		switch (item.getItemId()) {
			case (R.id.follow_user):
				adapter.performAction(this, position, TweetAdapter.ACTION_FOLLOW_USER);
				break;
			case (R.id.share):
				if (position < 0) {
					return super.onContextItemSelected(item);
				}
				Intent share = getShareIntent(position);
				if (share != null) {
					// With no app able to take the share, the action is ignored rather than
					// crashing the screen.
					try {
						startActivity(share);
					}
					catch (ActivityNotFoundException e) {
						// do nothing
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}		

	/**
	 * Creates a new task for each request, since each one carries its own paging and direction,
	 * and records it in fetcher before starting it so that hideRefreshing can cancel it.
	 */
	private void fetchTweets(Paging paging, boolean newer) {
		// Run Twitter in the background.
		TweetTask twitterTask = new TweetTask(cursors, this,
				this.consumerKey, this.consumerSecret,
				this.accessToken, this.accessTokenSecret, paging, newer);

		fetcher = twitterTask;
		twitterTask.execute(screenName);
	}

	/**
	 * Both indicators are optional: swipeRefresh is null if the layout has no swipe_container, and
	 * refreshItem stays null until onCreateOptionsMenu has run.
	 */
	private void showRefreshing() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(true);
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshing() {
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Any running fetcher is cancelled and dropped here. onPause relies on this to stop work
		// when the screen leaves. A cancelled fetch never calls back, so loading is cleared here.
		if (fetcher != null) {
			fetcher.cancel(true);
			fetcher = null;
			loading = false;
		}
	}

	/**
	 * Asks for tweets strictly older than the last one shown by setting max id one below its id.
	 * For example, a bottom tweet with id 1000 gives max id 999, so that tweet isn't fetched
	 * again. Returns null when the adapter is missing, the list is empty or the last item has no
	 * status.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;

		if (adapter == null) return paging;

		final int lastPos = adapter.getItemCount()-1;
		if (lastPos < 0) return paging;

		try {
			if (lastPos < adapter.getItemCount()) {
				Tweet tweet = adapter.getTweet(lastPos);
				if ((tweet != null) && (tweet.hasStatus())) {
					paging = new Paging();
					paging.setMaxId(tweet.getId()-1);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		};

		return paging;
	}

	/**
	 * Asks for tweets newer than the top one through since id, and unlike getOlderPaging it never
	 * returns null. With no usable top tweet, the paging has no bounds. onTweetsLoaded reads the
	 * since id back to drop the top tweet if it comes again.
	 */
	private Paging getNewestPaging() {
		Paging paging = new Paging();

		if (adapter == null) return paging;

		try {
			if (adapter.getItemCount() > 0) {
				Tweet tweet = adapter.getTweet(0);
				if ((tweet != null) && (tweet.hasStatus())) {
					paging.setSinceId( tweet.getId() );
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		};

		return paging;
	}

	/**
	 * The loading guard keeps menu taps, swipes and scroll callbacks from starting overlapping
	 * fetches, and the flag is set before the task starts.
	 */
	final void refresh() {
		if (loading) return;

		loading = true;
		showRefreshing();

		fetchTweets(getNewestPaging(), true);
	}

	/**
	 * On the first call from onCreate the list is empty, so getOlderPaging returns null and the
	 * task receives no paging.
	 */
	final void loadOlder() {
		if (loading) return;

		loading = true;
		showRefreshing();

		fetchTweets(getOlderPaging(), false);
	}

	@Override
	public final String getRetryTime() {
		// Reads the value that saveRetryTime stores under RETRY_TIME in the private TWITTER_PREFS
		// file; it is an empty string when nothing has been saved.
		SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		if (prefs != null) {
			return prefs.getString("RETRY_TIME", "");
		}
		return "";
	}

	@Override
	public final void saveRetryTime(final String retryTime) {
		if (retryTime == null) return;

		SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString("RETRY_TIME", retryTime);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	@Override
	public final void onRateLimitExceeded(final Date retryDate) {
		final String retryTime = retryDate.toString();
		Toast toast;
		final long now = System.currentTimeMillis();
		// Milliseconds until the retry time; the value is negative if that time has already
		// passed.
		final long ms = retryDate.getTime() - now;
		String text;

		if (ms != 0L) {
			// Integer division rounds down, and anything below one minute shows as 1. For example,
			// 150000 ms gives 2 minutes, while 30000 ms or a time already past gives 1.
			final long minutes = ms/(1000*60);
			text = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes > 0 ? minutes : 1);
		} else {
			// Reached only when the retry time equals the current millisecond; the text then shows
			// the clock time in 12-hour form.
			final SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
			formatter.setTimeZone(TimeZone.getDefault());
			text = getString(R.string.twitter_rate_limit_exceeded_time, formatter.format(retryDate));
		}

		toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}

		// hideRefreshing cancels the task still held in fetcher and clears the indicators.
		hideRefreshing();
		loading = false;
		return;
	}

	/**
	 * Merges a finished fetch into the list. Results that arrive while adapter is null are
	 * dropped, but the cursors are still merged and the fetch is still ended.
	 */
	@Override
	public final void onTweetsLoaded(List<Tweet> statuses, HashMap<String,String> cursors, final boolean newer, final Paging paging) {
		if ((adapter != null) && (statuses != null)) {
			// process the tweets
			if (newer) {
				// scan in reverse
				for (ListIterator<Tweet> iter = statuses.listIterator(statuses.size()); iter.hasPrevious();) {
					// Walking backwards and inserting each tweet at position 0 keeps the batch's
					// own order at the top. For [A, B, C] the inserts are C, then B, then A,
					// leaving A, B, C above the tweets already shown.
					Tweet currentTweet = iter.previous();
					if (currentTweet == null) continue;
					if (!currentTweet.hasStatus()) continue;

					if (paging != null) {
						// The since id is the id of the tweet already at the top, so a tweet with
						// that id is skipped to avoid showing it twice. With a null paging,
						// nothing from a newer batch is added.
						if (currentTweet.getId() != paging.getSinceId()) {
							this.adapter.tweets.add(0, currentTweet);
							this.adapter.notifyItemInserted(0);
						}
					}
				}
			} else {
				// Scan normally if not at start
				for (Tweet currentTweet : statuses) {
					// Older batches are appended in order, without the null and status checks of
					// the newer path.
					this.adapter.tweets.add(currentTweet);
					this.adapter.notifyItemInserted(this.adapter.getItemCount() - 1);
				}
			}
		};

		if (cursors != null) {
			for (Map.Entry<String, String> cursor : cursors.entrySet()) {
				if (this.cursors.get(cursor.getKey()) == null) {
					this.cursors.put(cursor.getKey(), cursor.getValue());
				}
			}			
		}

		// fetcher is cleared first so hideRefreshing doesn't cancel the finished task. Its cancel
		// branch is then skipped, which is why loading is reset here.
		fetcher = null;
		hideRefreshing();
		loading = false;
	}

	@Override
	public final void showMessage(String statusMessage) {
		Toast toast = Toast.makeText(this, statusMessage, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter20782_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Twitter";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Twitter20782_activity_title);

		swipeRefresh = findViewById(R.id.swipe_container);

		// The accent colour is resolved only once per instance.
		if (this.accentColor == -1) {
			this.accentColor = AnalyticsHelper.getAccentColor(this);
		};

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The static fields are refreshed on every create, so the last instance created decides
		// what all instances fetch.
		final Resources res = getApplicationContext().getResources();
		if (res != null) {
			screenName = res.getString(R.string.Twitter20782_screen_name);
			listName = res.getString(R.string.Twitter20782_list_name);
			searchString = res.getString(R.string.Twitter20782_search_string);
		};

		// The adapter starts empty; the loadOlder call at the end of onCreate fills it.
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrolled(RecyclerView view, int dx, int dy) {
				super.onScrolled(view, dx, dy);
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				// Fires when the last item is visible: with 10 children shown from position 40 of
				// 50 items, 10 + 40 >= 50 loads older tweets. An empty list gives 0 + -1 >= 0,
				// which is false, so scrolling alone never starts the first load.
				if (!loading
						&& (visibleItemCount + firstVisibleItem >= totalItemCount)) {
					loadOlder();
				}
			}
		});

		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					refresh();
				}
			});
		}

		// Starts the first load before the options menu exists, so at this point only the swipe
		// indicator can show it.
		loadOlder();

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.twitter_list_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		
		// A fetch started in onCreate can still be running when the menu is built, so the refresh
		// item is expanded here to match.
		if (loading) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.NONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				refresh();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any fetch in flight through hideRefreshing. onResume starts nothing, so the list
		// only grows again after a scroll, swipe or menu refresh.
		hideRefreshing();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.twitter_main);
	}

}
