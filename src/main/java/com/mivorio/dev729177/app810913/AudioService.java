/*
 * Drives one MediaPlayer at a time. A play command selects a track of the current Playlist,
 * prepare builds a fresh PlayerActions and prepares it asynchronously, onPrepared starts playback,
 * and onCompletion asks the playlist for the next track. Every state change goes through
 * setPlayState, which mirrors the state into the playlist and broadcasts it. The notification
 * keeps the service in the foreground only while playing. A static instance lets playlist loaders
 * on worker threads reach the live service via the main thread, and subclasses override the empty
 * hooks and the play and pause modes.
 */
package com.mivorio.dev729177.app810913;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * The player: plays the tracks of a playlist one at a time through android.media.MediaPlayer and
 * tells the screens what it does through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). A screen binds to it (ServiceBinder) to hand it its
 * playlist and to query it, and starts it with the get*Action() commands. SoundboardService is the
 * soundboards' player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
	private static final String TAG = "AudioService";
	private static final String PREFIX = "com.mivorio.dev729177.app810913.";
	private static final String NOTIFICATION_CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Set in onCreate and cleared in onDestroy only if it is still this service, so an older
	 * instance's teardown never clears a newer one.
	 */
	private static AudioService instance;

	public enum PlayState { Preparing, Playing, Paused, Stopped }

	enum FocusState { NoFocusNoDuck, Focused }

	/** The MediaPlayer of the current track, and what it can do. */
	static class PlayerActions {
		enum Action { SEEK_TO }

		final MediaPlayer player = new MediaPlayer();
		private final boolean live;
		boolean prepared;

		PlayerActions(boolean live) {
			this.live = live;
		}

		/** A live stream can't seek; nothing can before it is prepared. */
		boolean supportsAction(Action action) {
			return prepared && !live;
		}

		void seekTo(int millis) {
			player.seekTo(millis);
		}
	}

	/** Requests and gives up audio focus; when another app takes it, playback pauses. */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * The listener is created in onCreate, after the service context is attached, so
		 * getSystemService works here.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Any loss, transient or permanent, pauses playback; regaining focus only records it
			// and does not resume.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
			} else {
				focusState = FocusState.NoFocusNoDuck;
				pauseIfPlaying();
			}
		}
	}

	PlayState playState = PlayState.Stopped;
	FocusState focusState = FocusState.NoFocusNoDuck;
	FocusListener focusListener;
	PlayerActions playerActions;
	/** Where the next track starts, in ms; it goes back to 0 once used, unless setKeepPosition(true). */
	public int startPosition;
	/** The player type the bound screen plays with, as its PLAYER_TYPE extras say (1 for a soundboard). */
	public int playerType;
	private boolean keepPosition;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private String notificationText = "";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set together by play when it must wait for another list, and cleared when that list arrives
	 * or the load intent is cancelled; pendingTrackIndex and pendingLoadIntent are read only while
	 * this is non-null.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private PendingIntent pendingLoadIntent;

	/** The player type that STATE_CHANGED carries while playing, and while paused. */
	int getPlayMode() {
		// Both return 0 here; overriding them changes the PLAYER_TYPE sent with STATE_CHANGED.
		return 0;
	}

	int getPauseMode() {
		return 0;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	/** Moves on to the next track. */
	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	/** Goes back to the previous track, or to the start of the first one. */
	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusListener = new FocusListener();
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ((PREFIX + "audio.action.URL").equals(action)) {
				handleUrl(intent);
			} else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
				pauseIfPlaying();
			} else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action)) {
				playIfPaused(intent);
			}
		}
		// With START_NOT_STICKY, a killed service is not restarted just to receive a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * A playlist has been loaded from its file. A play that waits for the list with its id (one
	 * started without its screen, after a download) adopts it and plays its track. Called from the
	 * playlist managers' worker threads.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper so the service's state is touched only on the main thread,
		// where onStartCommand also runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A list with another id is ignored, as is any list when no service is alive.
				if (service != null && loaded != null && service.isWaitingFor(loaded)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * A playlist has been expanded: a play that waits for the list with its id adopts the expanded
	 * list and plays its track, as it would a loaded one.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private boolean isWaitingFor(Playlist list) {
		return pendingPlaylistId != null && pendingPlaylistId.equals(list.id);
	}

	private void sendLoadIntent() {
		try {
			pendingLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent means the list will never arrive, so the wait is dropped.
			pendingPlaylistId = null;
		}
	}

	//region Queries
	public Playlist getCurrentPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The now-playing text: the track's title, or what went wrong playing it. */
	public String getCurrentTitle() {
		return nowPlayingText;
	}

	/** The current track's title, or its url when it has none. */
	String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
	}

	public PlayState getPlayState() {
		return playState;
	}

	public boolean isPrepared() {
		return playerActions != null && playerActions.prepared;
	}

	public boolean isPlaying() {
		return playState == PlayState.Playing;
	}

	public boolean isPaused() {
		return playState == PlayState.Paused;
	}

	public boolean isStopped() {
		return playState == PlayState.Stopped;
	}

	public boolean isActive() {
		return playState != PlayState.Stopped;
	}

	/** Playing from the network rather than from the app's assets. */
	public boolean isStreaming() {
		// URL and live tracks both count; a stopped service is never streaming.
		return isActive() && currentItem != null && !currentItem.isAssetFile();
	}

	/** In ms, -1 when not known. */
	public int getDuration() {
		return isPrepared() ? playerActions.player.getDuration() : -1;
	}

	/** In ms, -1 when not known. */
	public int getPosition() {
		return isPrepared() ? playerActions.player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (playerActions != null && playerActions.supportsAction(PlayerActions.Action.SEEK_TO)) {
			playerActions.seekTo(millis);
			// The broadcast carries the requested ms, not a position read back from the player.
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	public void setKeepPosition(boolean keepPosition) {
		this.keepPosition = keepPosition;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	//endregion

	//region Commands
	/**
	 * Plays the track TRACK_INDEX of the playlist (-1: the current one). The track it is already
	 * on goes on, from where it was paused. With a PLAYLIST_ID that is not the current list's, it
	 * first sends PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings that list.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		// It waits only when both an id and a load intent come with the request; otherwise the
		// index applies to the current list.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			pendingLoadIntent = loadIntent;
			sendLoadIntent();
			return;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// Example: with TRACK_INDEX -1 and current index 3, track 3 plays. With no current
			// track, moveNext picks one by the playlist's rules, and isItemPlayable then decides
			// whether anything plays.
			index = playlist.getCurrentIndex();
		}
		if (index < 0 && playlist.moveNext(Playlist.MoveReason.MANUAL)) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isItemPlayable(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The same track while active resumes instead of preparing again, so a paused track keeps
		// its position.
		if (isActive() && item.matches(currentItem)) {
			playIfPaused(null);
		} else {
			prepare(item);
		}
	}

	private void prepare(AudioItem item) {
		// The old player is released first, so at most one MediaPlayer is held at a time.
		releasePlayer();
		currentItem = item;
		playerActions = new PlayerActions(item.source.isLive());
		final MediaPlayer player = playerActions.player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// prepared is set before onPrepared runs, because startPlayback's seek needs
				// supportsAction to pass.
				playerActions.prepared = true;
				AudioService.this.onPrepared(mediaPlayer);
			}
		});
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			player.setAudioAttributes(getAudioAttributes());
		} else {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		// The title is broadcast before the data source is set, so screens show the new track even
		// if opening it fails.
		setNowPlayingText(getTrackTitle());
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		try {
			if (item.isAssetFile()) {
				String folder = playlist != null ? playlist.folder : null;
				// Asset paths are relative to the playlist's folder: folder "tracks" and url
				// "a.mp3" open "tracks/a.mp3", and an empty folder opens the url as is.
				AssetFileDescriptor asset = getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// setDataSource has returned, after which MediaPlayer lets the caller close the
				// descriptor.
				asset.close();
			} else {
				player.setDataSource(item.url);
			}
			// Focus is requested before preparing; a refusal only leaves focusState unchanged, and
			// preparation goes on.
			requestAudioFocus();
			setPlayState(PlayState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to play " + item.url, e);
			// Failures to open become a regular player error, so the same stop and ERROR broadcast
			// follow.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** Pauses playback; with toggle, a paused track plays on. */
	void pause(boolean toggle) {
		if (playState == PlayState.Playing) {
			playerActions.player.pause();
			setPlayState(PlayState.Paused);
			// Pausing drops the foreground notification; playIfPaused posts it again through
			// updateNotification.
			stopForeground(true);
			onPlaybackPause();
		} else if (toggle) {
			playIfPaused(null);
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (playState == PlayState.Paused) {
			requestAudioFocus();
			// Paused is entered only by pause while a player is playing, so playerActions is set
			// here.
			playerActions.player.start();
			setPlayState(PlayState.Playing);
			updateNotification(notificationText);
			onPlaybackStart();
		}
	}

	void skip() {
		if (playlist != null && playlist.moveNext(Playlist.MoveReason.MANUAL)) {
			prepare(playlist.getCurrentItem());
		}
	}

	void rewind() {
		if (playlist != null && playlist.movePrevious()) {
			prepare(playlist.getCurrentItem());
		} else {
			// At the first track, or without a list, playback goes back to the start; seekTo does
			// nothing if the track is live or not yet prepared.
			seekTo(0);
		}
	}

	void stop() {
		// Releasing before broadcasting Stopped means isPrepared already reads false when screens
		// hear of it.
		releasePlayer();
		setPlayState(PlayState.Stopped);
		abandonAudioFocus();
		stopForeground(true);
		onPlaybackStop();
	}

	/** Plays the url that the intent's data names, as a list of its own titled by the TITLE extra. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			onUrlChanged(url);
			String title = intent.getStringExtra(PREFIX + "extra.TITLE");
			// Replaces the current list with a one-track list keyed by the url, with track type
			// "url".
			setPlaylist(new Playlist.PlaylistBuilder(url, title).addTracks(new String[] {url},
					new String[] {title != null ? title : url}, new String[] {""}, new String[] {"url"}).build());
			playTrack(0);
		}
	}
	//endregion

	//region Player
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlayState(PlayState.Playing);
		updateNotification(getTrackTitle());
		startPlayback();
	}

	/** Starts the prepared track at startPosition. */
	void startPlayback() {
		// The seek goes through seekTo, so a live stream ignores startPosition, though it is still
		// reset below.
		if (startPosition > 0) {
			seekTo(startPosition);
		}
		// Example: a startPosition of 30000 seeks to 30 s and then becomes 0, so the next track
		// starts from the beginning unless keepPosition is set.
		if (!keepPosition) {
			startPosition = 0;
		}
		playerActions.player.start();
		onPlaybackStart();
	}

	/** At the end of a track the playlist's repeat and shuffle modes pick the next one, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The hook runs before the playlist moves, so currentItem is still the finished track.
		onPlaybackComplete();
		if (playlist != null && playlist.moveNext(Playlist.MoveReason.COMPLETED)) {
			prepare(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The message uses the failed track's title, as stop does not clear currentItem. The text
		// is assigned after stop without a NOW_PLAYING_TEXT_CHANGED broadcast, since ERROR carries
		// it.
		String message = getString(R.string.audio_error_playing, getTrackTitle());
		stop();
		nowPlayingText = message;
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_METADATA_UPDATE && currentItem != null) {
			onTrackUpdate(currentItem.artist, System.currentTimeMillis());
		}
		return false;
	}

	private void releasePlayer() {
		if (playerActions != null) {
			// Frees the native player; playerActions becomes null, so isPrepared, getDuration and
			// getPosition report not prepared.
			playerActions.player.release();
			playerActions = null;
		}
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusListener).build();
	}

	void requestAudioFocus() {
		// API 26 and later use an AudioFocusRequest; older versions pass this listener and the
		// music stream. focusState changes only when the request is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.requestFocus(getFocusRequest())
				: focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			focusState = FocusState.Focused;
		}
	}

	void abandonAudioFocus() {
		// Focus is abandoned only while held, and focusState stays Focused if the system does not
		// confirm the release.
		if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.abandonFocus(getFocusRequest()) : focusListener.abandonFocus())) {
			focusState = FocusState.NoFocusNoDuck;
		}
	}
	//endregion

	//region Telling the screens
	void setPlayState(PlayState state) {
		playState = state;
		if (playlist != null) {
			playlist.playState = state;
		}
		// PLAYER_TYPE is the pause mode while paused and the play mode for every other state,
		// Stopped included.
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", state == PlayState.Paused ? getPauseMode() : getPlayMode()));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows the text in the player's notification, which keeps the service in the foreground while it plays. */
	void updateNotification(String text) {
		notificationText = text;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
				.setContentText(text).setOngoing(true);
		// The content intent opens the playlist owner's activity with fromNotification set;
		// FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}
	//endregion

	//region Hooks for SoundboardService
	protected void onUrlChanged(String url) {
	}

	protected void onTrackUpdate(String artist, long time) {
	}

	/**
	 * Called after start, both for a newly prepared track and for a resumed one.
	 */
	protected void onPlaybackStart() {
	}

	protected void onPlaybackPause() {
	}

	/**
	 * Called at the end of stop, including the stop inside onError and the one at the end of the
	 * playlist.
	 */
	protected void onPlaybackStop() {
	}

	protected void onPlaybackComplete() {
	}
	//endregion
}
