/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or obtained from
 * Audio473478_PlaylistManager, a service that loads, expands and saves it as a JSON file and
 * answers with local broadcasts. onCreate chooses the path. onStart binds the playback service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters, so
 * these steps come in pairs. Row clicks, context and options menus and the on-screen buttons end
 * in intents or direct calls on AudioService, AudioCacheService or SetRingtoneService, while
 * dialog and permission state lives in fields carried across recreation by the saved-state bundle.
 */
package com.mivorio.dev729177.app810913;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three implemented interfaces let PlaylistAdapter and the control buttons call back into this
 * activity: onClick serves the on-screen buttons, onItemClick a tapped row, and
 * onCreateContextMenu builds the long-press menu whose choices arrive in onContextItemSelected.
 */
public class Audio473478 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean debugFlag = true;
    
    
    /* HELPER METHODS */
    
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the "listening to" text. For example, title "Song", artist "A" and album artist "C"
        // give "Song (A, C)", and album "B" alone gives "Song (B)". A null item, or one with
        // neither title nor URI, yields an empty text.
        String displayName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String albumArtist  = audioItem.albumArtist;
                boolean haveArtist = true;
                boolean haveAlbum = true;
                boolean haveAlbumArtist = true;
                if (artist == null || artist.length() == 0) haveArtist = false;
                if (album == null || album.length() == 0) haveAlbum = false;
                if (albumArtist  == null || albumArtist.length() == 0) haveAlbumArtist  = false;
                displayName = title;
                if (haveArtist || haveAlbum || haveAlbumArtist) {
                    displayName += " (";
                    if (haveArtist) {
                        displayName += artist;
                        if (haveAlbum) {
                            displayName += ", " + album;
                        }
                        if (haveAlbumArtist) {
                            displayName += ", " + albumArtist;
                        }
                    } else if (haveAlbum) {
                        displayName += album;
                        if (haveAlbumArtist) {
                            displayName += ", " + albumArtist;
                        }
                    } else if (haveAlbumArtist) {
                        displayName += albumArtist;
                    }
                    displayName += ")";
                }
                // The URI part is added only in the titled branch and goes after a space. For
                // example, title "Song" with artist "A" and a URI gives "Song (A)", a space, then
                // the URI.
                if (audioItem.hasUrl()) {
                    if (displayName.length() > 0) {
                        displayName += " ";
                    }
                    displayName += audioItem.url;
                }
            } else {
                // Untitled items fall back to the URI alone, with no bracketed artist or album
                // part.
                String name = audioItem.url;
                if (name != null && name.length() > 0) {
                    displayName = audioItem.url;
                }
            }
        }
        // An empty result stays empty rather than becoming a bare "listening to" phrase, so
        // callers can test its length and choose their own fallback, as the share menu item and
        // context group 4 both do.
        return displayName.length() > 0 ? getString(R.string.listening_to, displayName) : "";
    }
    
    /**
     * type is 1, 2 or 3 for ringtone, notification and alarm sound. The type and track index are
     * parked in pendingPermissionRequest and pendingPermissionIndex because the storage permission
     * is answered asynchronously in onRequestPermissionsResult, which reads them back there. When
     * the permission is already held, the sound is set at once. A type outside 1 to 3 then does
     * nothing except clear the pending fields.
     */
    private void saveTrackWithPermission(int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int buttonID) {
                            switch (buttonID) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the parked type, so
                                    // onRequestPermissionsResult can map it back to the same
                                    // RingtoneManager sound type through its own 1, 2, 3 switch.
                                    ActivityCompat.requestPermissions(
                                        Audio473478.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;  // onRequestPermissionsResult() will be called back
                                }
                                // showConfirmDialog passes this one listener to both yes and no,
                                // so the default case is the "no" answer and it drops the parked
                                // request.
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            } else {
                // When no rationale is due, the system prompt is shown directly, again with the
                // type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the switch maps type to a RingtoneManager constant
            // exactly as onRequestPermissionsResult does for the asynchronous path.
            switch (type) {
                case 1: {
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clearing here means a later WRITE_SETTINGS result (request code 50) finds nothing
            // pending and does not repeat the save.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the playlist from the JSON file named below,
     * giving it an age limit in milliseconds. onCreate passes one day, or 0 when track info was
     * showing or pending. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the NOT_LOADED case starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        // The action string and file name here must match the ones the receiver filter in onStart,
        // savePlaylist and expandPlaylist use, or the load result will not reach this activity.
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.action.LOAD", null, this, Audio473478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio473478_playlist.json");
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Returns false while the cache service is not bound, or for a null or empty name. Otherwise
     * the name is turned into a path by the cache service and the file is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    
    /* MENUS AND DIALOGS */
    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applies the mode in three places that must agree: the bound service, the in-memory
        // playlist, and the preferences entry that getRepeatMode reads back. Any of the first two
        // may be missing (null) and is then skipped. The toast is shown only for a non-empty text,
        // so menu selections pass null and stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The same preferences file name and REPEAT_MODE key are read in getRepeatMode. The enum's
        // name() is stored so that valueOf can restore it. commit() writes synchronously before
        // the method returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app810913.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // A single Toast is created lazily and reused, so rapid taps on the repeat
                // indicator replace the text of one toast instead of queueing several.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Background pass that reconciles the cache service's records for every playlist URI with the
     * files on disk and with the live playback state. It returns whether any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute(),
     * because doInBackground dereferences it without a check.
     */
    static class AudioCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        
        Audio473478 activity;
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null  &&  activity.audioCacheService != null) {
                // When keeping the cache is switched off, storageAvailable is false, so every
                // record marked cached is uncached below, whether or not its file exists.
                boolean storageAvailable = CacheSettings.isKeepCache();
                boolean autoDownload = CacheSettings.isQueueDownloads();
                if (activity.audioService != null) {
                    // AudioService reference is valid
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    AudioItem currentAudioItem = (playlistIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled() on each item, so onStop's cancel(true) ends
                    // the pass between items.
                    for (int i = 0;  i < count  &&  !isCancelled();  i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentAudioItem);
                            // Check and repair any items in transient states
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Repair rules. A record marked cached whose file is gone, or kept
                                // while caching is off, is uncached. A record in DOWNLOADED state
                                // that is not marked cached becomes cached if its file exists, and
                                // goes back to NONE otherwise. Example: DOWNLOADED with the file
                                // present is marked cached and changed becomes true.
                                if (cacheItem.cached) {
                                    // This item is marked as cached
                                    if (!(storageAvailable  &&  activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // This item claims to be completely downloaded
                                    if (storageAvailable  &&  activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // If the auto-download feature is enabled and
                                // this item is queued, download it now.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only when auto-download is on,
                                // and only if they are downloadable and not a live stream.
                                if (autoDownload  &&  status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable()  &&  !audioItem.source.isLive()) {
                                        activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                }
                                
                                // If this item is not currently playing, ensure
                                // that it is not still marked as playing or
                                // streaming.
                                else if (status == CacheItem.Status.PLAYING  ||  status == CacheItem.Status.STREAMING) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current item in this same
                                    // playlist.
                                    if (!playlistIsPlaying  ||  !isCurrentItem) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This step is not gated by hasItem, so the current item's status is
                            // written even when no cache record was found above. A stopped player
                            // changes nothing here.
                            if (playlistIsPlaying  &&  isCurrentItem) {
                                // Update current playback status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    
                } else {
                    // AudioService reference is not valid
                    int count = activity.playlist.size();
                    // Without a bound playback service, only the cached/DOWNLOADED repair runs.
                    // Playback statuses are left as they are because there is no current item to
                    // compare against.
                    for (int i = 0;  i < count  &&  !isCancelled();  i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            
                            // Check and repair any items in transient states
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // This item is marked as cached
                                    if (!(storageAvailable  &&  activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // This item claims to be completely downloaded
                                    if (storageAvailable  &&  activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only for a pass that was not cancelled and that changed
            // something, and only while the RecyclerView exists.
            if (!isCancelled()) {
                if (result.booleanValue()  &&  activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Shared by all instances of this activity. isParentReachable asks it whether the "material"
     * parent is available.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    
    /* END MENUS AND DIALOGS */
    
    
    
    /* MISC */
    
    private static String buildEventName() {
        // Returns "soundboard_event": "Soundboard" lowercased to "soundboard", then "_event"
        // appended.
        String eventName = "Soundboard";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return(eventName);
    }
    
    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. The manager
     * is first handed an empty MANUAL playlist carrying this activity's storage key, repeat and
     * shuffle modes and owner class name. The four resource array IDs and the JSON file name then
     * travel as extras. The outcome returns as PLAYLIST_EXPANDED or ERROR, both of which stop the
     * refresh spinner started at the end of this method.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio473478_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio473478/playlist_810913_729177_473478";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The builder's playlist is passed through the manager's static setter before
        // startService, so the service finds it in place when the EXPAND intent arrives.
        Audio473478_PlaylistManager.setLoadedPlaylist(builder.build());

        // The four arrays are read by index, so the file, title, description and type arrays are
        // expected to line up item by item.
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID", R.array.Audio473478_track_files);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio473478_track_titles);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio473478_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio473478_track_types);

        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio473478_playlist.json");
        // With this extra set to true, the manager is asked to also save the expanded result to
        // the JSON file. PLAYLIST_LOADED, by contrast, is followed by an explicit savePlaylist in
        // the receiver.
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }
    
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its item-click and context-menu
        // listener. Later calls only swap in the current playlist, so the adapter's listeners stay
        // the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473478));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row that saveListPosition stored under "listIndex".
            // It defaults to 0 when nothing is stored yet.
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
        
        if (playlist != null  &&  audioService != null) {
            // A pending auto-play index, taken from the launching intent's "AutoPlayTrack" extra,
            // is used once and reset to -1 whether or not playback starts. playbackConnection
            // performs the same check, so whichever of the two first sees both the playlist and
            // the service consumes it.
            if (autoPlayTrackIndex >= 0) {
                boolean trackIsPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());
                // Playback is started only if the service is stopped, or paused on a different
                // playlist. If it is paused on this playlist, it is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !trackIsPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackOnConnect) {
                boolean trackIsPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackIsPlaying)) {
                    playTrack(0);
                }
            }
            // startPlaybackOnConnect is cleared only once both playlist and service exist. Until
            // then the request survives for playbackConnection to honour.
            startPlaybackOnConnect = false;
        }
    }
    
    /**
     * After the parent class finishes its delayed ad load, the banner is shown again in the
     * content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app810913.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored value is an enum name. OFF is the default when the key is missing, and
            // valueOf throws IllegalArgumentException for a name that is not a RepeatMode.
            String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(temp);
        }
        // The playlist, service and OFF fallbacks apply only when getSharedPreferences returns
        // null. Otherwise the preferences value wins.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    // Makes the service's playlist follow a newly loaded copy of this playlist.
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null  &&  newPlaylist != null) {
            Playlist current = audioService.getCurrentPlaylist();
            if (current != null) {
                Playlist.logDebugInfo();
                // If the service is playing something whose content differs from this activity's
                // playlist, and it is also not the same playlist as newPlaylist, the method
                // returns without touching the service. The service then keeps its foreign
                // playlist.
                if (!current.isEqualTo((Object)playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current position is carried over to the reloaded copy. If the
                    // old index is -1 or no longer points at the item the service is playing, the
                    // item is looked up in the new copy, first as an object and then by its URI.
                    // Example: the service plays the item that moved from index 3 to 5, so index 5
                    // becomes current. A -1 result leaves the new copy's index untouched, because
                    // isValidIndex rejects it.
                    int index = current.getCurrentIndex();
                    if (index == -1  ||  !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentAudioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied so that the new playlist shows the same playing or
                // paused state as the one it replaces in the service.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every place in this class that hands the service a playlist also sets playerType to
            // 1. This matches the PLAYER_TYPE extra of 1 sent in onStart, onClick and the
            // download-and-play intent.
            audioService.playerType = 1;
        }
    }
    
    /* END MISC */
    
    
    
    /* MIVORIO ACTIVITY STUFF */
    
    // Title reported to analytics for this Activity.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473478_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    
    @Override
    public String [] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes resource array.
        // isParentReachable separately decides whether that parent can be reached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAvailable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /** Called when the activity is first started or recreated. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched before onStart, which uses it to register
        // receivers, and onStop uses it to unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio473478_activity_title);
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        // The list rows do not change the RecyclerView's own size, so setHasFixedSize(true) lets
        // layout skip re-measuring the view on adapter changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state variables
        boolean didBuildList = false;
        // The keys read here mirror those written in onSaveInstanceState. A rename on one side
        // silently yields null, false or 0 on the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key holds lastBadUrl, the last stream URI whose metadata fetch
            // failed, so it is not retried after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pendingItem means a track info fetch was in progress. didBuildList then
            // forces the playlist load below to use an age limit of 0.
            if (pendingItem != null) {
                didBuildList = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status or error text back into the title view after recreation.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Handle intent extras
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        startPlaybackOnConnect = false;
        // When the manager is idle, an expandable playlist is requested from the manager, with its
        // answer coming by broadcast. Otherwise the playlist is built here synchronously from the
        // four resource arrays and shown at once. When the manager is already busy, no new request
        // is made, and the running job's broadcast is picked up once onStart registers the
        // receiver.
        if (!Audio473478_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473478_track_types, R.array.Audio473478_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start asks for a playlist file no older than one day
                // (86,400,000 ms). When track info was showing or being fetched, 0 is passed
                // instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || didBuildList)
                    maxAge = 0;
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio473478/playlist_810913_729177_473478";
                builder = builder.withResources(this, 
                    R.array.Audio473478_track_files, 
                    R.array.Audio473478_track_titles, 
                    R.array.Audio473478_track_descriptions, 
                    R.array.Audio473478_track_types);
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction were already restored
            // from the bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473478_track_types, R.array.Audio473478_track_files);
                needRefreshAction = playlistExpandable;
            }
            // When the manager is still expanding, the refresh spinner is started. If the menu
            // does not exist yet, this only sets progressStartPending for onCreateOptionsMenu.
            if (Audio473478_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        
        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        
        // The rotation at creation is kept so that onPause can tell a pause caused by rotating the
        // device from one caused by leaving the activity.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Playback is stopped with a stop intent when the activity is destroyed for good.
        // configurationChanging is set by onRetainCustomNonConfigurationInstance, which runs after
        // onStop during a configuration change, so a rotation does not stop the music.
        if (audioService != null  &&  !Audio473478.this.configurationChanging  &&  audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio473478.this, audioService.getClass());
            startService(intent);
        }
        // A running track info task is cancelled so that it does not later post a dialog for a
        // destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint() {
        // onUserLeaveHint runs when the user leaves by choice, for example with the Home button,
        // and playback is then stopped under the same rotation guard as onDestroy.
        if (audioService != null  &&  !Audio473478.this.configurationChanging  &&  audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, Audio473478.this, audioService.getClass());
            startService(intent);
        }
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, according to the manager's saved
        // status. EXPANDED re-runs the expansion, SAVED reloads the file with a one-day age limit,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio473478_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind the service if it's not bound already.
        if (!serviceBound) {
            // serviceStarted guards against binding twice between a start and the next stop.
            // onStop unbinds when either flag is set, since bindService has already been called
            // even if the connection has not arrived yet.
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.mivorio.dev729177.app810913.soundboard.action.START", null, this, SoundboardService.class);
                intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        // Register receivers if they have not already been created before
        IntentFilter filter = null;
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so a start/stop cycle registers it exactly once. All three go through
        // LocalBroadcastManager, so only broadcasts sent inside this app reach them.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a track info fetch is in progress. onCreate uses its
        // presence to force an immediate playlist reload.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is up and inflated. Otherwise the
        // key is absent and onCreate reads the default of 0.
        if (showingTrackInfo  &&  trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item appears only when shareMenuVisible is set, and is then pinned to the
        // action bar with the share icon.
        if (shareMenuVisible) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists. If a spinner was requested
        // before the menu existed (progressStartPending), it is started now that refreshMenuItem
        // is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    // option menu listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        // handled decides the return value. Items not handled here go to the parent class's
        // onOptionsItemSelected.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share: {
                String text = "";
                // The service's title is used only once the player is prepared. Without a prepared
                // player, the playlist's current item is formatted by buildNowPlayingText instead.
                if (audioService != null  &&  audioService.isPrepared()) {
                    String displayName = audioService.getCurrentTitle();
                    // Share text is chosen in order: the service's now-playing text, skipping the
                    // no_track placeholder, with the URI added for remote items; then the
                    // playlist's current item; and finally a title looked up by accentColor.
                    if (displayName != null && displayName.length() > 0 && !displayName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, displayName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null  &&  audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                // When no track text could be built, the share text names the accent color via
                // AnalyticsHelper.getAccentName. accentColor is -1 when no accent color is known.
                if (text.length() == 0) {
                    String name = AnalyticsHelper.getAccentName(this, accentColor);
                    text = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved first because the expansion replaces the playlist, and
            // refreshPlaylistView restores the saved position when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Audio473478.buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Unhandled items return whatever the parent class reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return(true);
            }
            return(false);
        }
        return(true);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null  &&  audioService.isPlaying()) {
            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // Example: created at rotation 0 and paused at rotation 0, the activity is being
                // left, so playback is stopped. Rotated to 1 before the pause, it keeps playing,
                // and the new instance records rotation 1 as its own starting value in onCreate.
                int rotation = display.getRotation();
                // Only stop playback if the pause was not caused by a rotation.
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // The list position is saved on every pause so that refreshPlaylistView can restore it
        // after recreation or a reload.
        saveListPosition();
        // The flag is cleared here, and then set again by onRetainCustomNonConfigurationInstance.
        // That callback runs after onStop and before onDestroy, so during a rotation onDestroy
        // sees true, while after an ordinary finish it sees false.
        configurationChanging = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved to its JSON file unless the manager is already saving or
        // expanding, in which case that job writes the file itself.
        if (playlistExpandable  &&  !Audio473478_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so that the next onStart binds again. The service reference
        // itself stays set until onDestroy.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped. setTrackTitle and AudioServiceReceiver look them up again
        // lazily, and a null seekBar ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Ensure that the app isn't stopped when the device orientation is changed
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor) {
        // A swatch color of -1 means none was found, and the previous toolbarColor is kept.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item that matches the stored mode, with OFF's item as the
        // default for any mode other than ONE_TRACK and ALL_TRACKS.
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /* END MIVORIO ACTIVITY STUFF */
    
    
    
    /* TRACK INFO AND PERMISSIONS */
    
    private void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        // Called from metadata callbacks, so the dialog work is posted to the main thread through
        // mainHandler. The loader and pendingItem are cleared first, which tells onCreateDialog's
        // cancel listener and onSaveInstanceState that no fetch is running any more.
        trackInfoLoader = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String shoutcast = "";
                    if (result != null && result != DownloadResult.empty()) {
                        // Example: a stream name "Radio X" makes the title the item title, two
                        // line separators, then "Radio X". An empty stream name leaves the title
                        // alone.
                        String separator = System.getProperty("line.separator");
                        trackTitle = item.title;
                        String streamTitle = result.getStreamName();
                        if (streamTitle.length() > 0) {
                            trackTitle += separator + separator + streamTitle;
                        }
                        // trackShoutcast is built as five lines: online or offline (online == 0
                        // means offline), current and total listeners, peak, maximum, and bitrate.
                        shoutcast += getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += separator;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }
    
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }
    
    /**
     * Managed dialog IDs passed to showDialog and removeDialog. Calling removeDialog on the
     * loading dialog makes the next showDialog rebuild it and run onPrepareDialog, which starts a
     * new fetch.
     */
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are created once per ID. onPrepareDialog then fills them on every
        // showing, using the track fields.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState both reach into it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case DIALOG_TRACK_INFO_LOADING: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the running fetch and forgets the pending
                        // item. If no loader exists, the dialog is simply dismissed.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Each of the five sections (artist, album, year, trackShoutcast and description) shows
        // its heading, divider and text only when its string is non-empty, and hides all three
        // otherwise. This is why the loaders store "" or null for missing data.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title is shown as the track_has_no_title string instead.
                    String title = (trackTitle != null  &&  trackTitle.length() > 0) ? trackTitle :
                        getString(R.string.track_has_no_title);
                    text.setText(title);
                }
                
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View contentHeader = trackInfoView.findViewById(R.id.artist_line);
                TextView content = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null  &&  trackArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.album_heading);
                contentHeader = trackInfoView.findViewById(R.id.album_line);
                content = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null  &&  trackAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.year_heading);
                contentHeader = trackInfoView.findViewById(R.id.year_line);
                content = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null  &&  trackYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                contentHeader = trackInfoView.findViewById(R.id.shoutcast_line);
                content = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null  &&  trackShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
                
                header = trackInfoView.findViewById(R.id.description_heading);
                contentHeader = trackInfoView.findViewById(R.id.description_line);
                content = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null  &&  trackDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackDescription);
                        content.setVisibility(View.VISIBLE);
                        
                        // The scroll is restored in a posted Runnable, after the text has been
                        // laid out, so trackInfoScrollY can reach its full range. A fresh dialog
                        // uses 0.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (contentHeader != null) {
                        contentHeader.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOADING) {
            // Preparing the loading dialog starts the fetch for pendingItem. Live items get stream
            // metadata through MetadataFetchTask. Asset files and other items get embedded tags
            // through AssetInfoTask or RemoteInfoTask. With no pending item, the spinner is
            // removed and a toast explains the failure.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // isNewUrl is false for a null URI or for the last URI that failed. Such a
                    // stream skips the network fetch, and its dialog opens at once with an empty
                    // result.
                    if (isNewUrl(item.url)) {
                        pendingItem = item;
                        HtmlParser.MetadataCallback listener = new HtmlParser.MetadataCallback() {
                            @Override
                            public void found(DownloadResult result) {
                                showTrackInfoDialog(item, result);
                            }

                            @Override
                            public void onDownloadFailed(String failedUrl, int status) {
                                // Only error codes -3 and -1 record the stream's URL in
                                // lastBadUrl. Other errors are not recorded.
                                switch (status) {
                                    // Only HTTP_ERROR and NO_STATUS failures mark the URI as bad.
                                    // Other failure codes still show the dialog but allow a retry
                                    // next time.
                                    case MetadataFetchTask.HTTP_ERROR:
                                    case MetadataFetchTask.NO_STATUS: {
                                        lastBadUrl = failedUrl;
                                        break;
                                    }
                                }
                                showTrackInfoDialog(item, DownloadResult.empty());
                            }
                        };
                        // The task is stored in trackInfoLoader so that the spinner's cancel
                        // listener and onDestroy can cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfoDialog(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    RemoteInfoTask.OnEventListener callback = new RemoteInfoTask.OnEventListener() {
                        @Override
                        public void onSuccess(final MediaMetadataRetriever trackInfo) {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                            pendingItem = null;
                            trackTitle = item.title;
                            if (trackInfo != null) {
                                trackArtist = trackInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                trackAlbum = trackInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                trackYear = trackInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoLoader = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onFailure() {
                            // Failure reuses the success path with no metadata, so the dialog
                            // still opens with the title and description.
                            onSuccess(null);
                        }
                    };
                    // Asset items are opened by path inside the APK's assets. Example: folder
                    // "sounds" and url "a.mp3" open "sounds/a.mp3", while a null or empty folder
                    // opens "a.mp3".
                    if (item.isAssetFile()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoLoader = task;
                        try {
                            String path = item.url;
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null  &&  !"".equals(prefix)) {
                                path = prefix + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor. The catch below then shows the dialog
                            // with only the title and description.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // The fallback dialog is posted to mainHandler, so it is shown after
                            // the current onPrepareDialog call returns rather than inside it.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADING);
                                        pendingItem = null;
                                        trackInfoLoader = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // The pendingItem is null here, for example when the item lookup failed. The
                // spinner is removed in a posted Runnable instead of inside onPrepareDialog
                // itself.
                if (mainHandler != null) {
                    // Must post this to the main looper
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                            Toast.makeText(Audio473478.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * The same listener serves yes and no, so it must tell them apart by the button ID. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types chosen in saveTrackWithPermission. Only the
        // first grant result is checked, because a single permission is requested.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed on to the
        // parent class, so a stale index cannot be reused.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }
    
    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is treated as held, and only from API 23 is
        // Settings.System.canWrite asked.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // WRITE_SETTINGS must be granted explicitly from API 23 on.
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }
    
    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, makes this false, which hides the ringtone option and rejects ringtone
        // requests.
        boolean phoneDevice = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneDevice = false;
            }
        }
        return phoneDevice;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request code of the system WRITE_SETTINGS screen opened by
        // requestWriteSettingsPermission. On return, the grant is checked again, because that
        // screen reports no useful result code.
        switch (requestCode) {
            case 50: {
                // Run-time permission request:  Write Settings
                if (canWriteSettings()) {
                    // With the settings permission granted, the parked request goes on to its
                    // second step, the storage permission, in saveTrackWithPermission, which
                    // stores the same type and index again.
                    if (pendingPermissionRequest == -1 || pendingPermissionIndex == -1) {
                        // No pending track saving task to complete; do nothing.
                    } else {
                        saveTrackWithPermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    // User did not allow required permissions
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void requestWriteSettingsPermission(int type, final int index) {
        // Asks the user to grant the WRITE_SETTINGS permission in the system settings.
        pendingPermissionRequest = type;
        // The type and index are parked for onActivityResult, and are cleared on "no" or cancel.
        pendingPermissionIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int buttonID) {
                    switch (buttonID) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev729177.app810913"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }
    
    /* END TRACK INFO AND PERMISSIONS */
    
    
    
    /* MIVORIO MEDIA CALLBACKS */
    
    private void setTrackTitle(String title) {
        // The text is kept in statusText so that onSaveInstanceState can restore it. The view is
        // looked up lazily because onStop and playTrack clear the cached reference.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    private void stopRefreshProgress() {
        // The refresh spinner is the refresh item's action view. Collapsing it ends the spinner,
        // and the pending flag is cleared so that onCreateOptionsMenu does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }
    
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only fully visible rows count. When none is fully visible, NO_POSITION is stored as
            // 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }
    
    private void startRefreshProgress() {
        // Before the menu exists, the request is remembered in progressStartPending, and
        // onCreateOptionsMenu starts the spinner once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.action.SAVE", null, this, Audio473478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio473478_playlist.json");
        // As in expandPlaylist, the playlist to save goes through the manager's static setter
        // before the SAVE intent is sent.
        Audio473478_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    private boolean isPlayingThisPlaylist() {
        // True only when the bound service's current playlist is this same playlist. Broadcast
        // handling and the prev/next buttons depend on this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }
    
    // Responds to user interface events, such as
    // button clicks.
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            // Play hands the whole playlist to the service and starts the playlist's current
            // index.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio473478.this, audioService.getClass());
                    int index = 0;
                    // With no playlist, the play request is still sent with index 0.
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    Audio473478.buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio473478.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio473478.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // While the service plays this playlist, previous and next go to the service as
                // rewind and skip intents. Otherwise only the local cursor moves and the list is
                // redrawn to show the new current row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, Audio473478.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, Audio473478.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void setTrackAsSound(int index, int type) {
        // Setting a sound needs mounted external storage. Otherwise a toast names the sound type,
        // for example the ringtone string for TYPE_RINGTONE.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds, and ringtones are refused on devices
                    // without telephony. Other requests are handed to SetRingtoneService with the
                    // item, the playlist folder and the RingtoneManager type.
                    if (audioItem.source.isLive()) {
                        String soundTypeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice()  &&  type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final AudioItem item = audioItem;
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID carries the track index and the group ID carries the action. These are
        // the same numbers onCreateContextMenu passes to menu.add. An ID of -1 is not a track
        // and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        final int groupId = item.getGroupId();
        // Group 6 only records pendingItem and opens the loading dialog. onPrepareDialog then
        // starts the actual fetch.
        if (groupId == 6) {
            // Get track info
            if (playlist != null) {
                audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound takes two permissions in order. WRITE_SETTINGS comes first through
            // the system settings screen (request code 50, handled in onActivityResult), then the
            // storage runtime permission in saveTrackWithPermission, and finally setTrackAsSound.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                return true;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                return true;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                return true;
            }
            case 4: {
                // The shared text comes from buildNowPlayingText for the pressed row, or the
                // accent-name fallback when that is empty. Nothing is sent when the row or
                // playlist is missing.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String text = buildNowPlayingText(item2);
                            if (text.length() == 0) {
                                String name = AnalyticsHelper.getAccentName(this, accentColor);
                                text = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }
            // Downloads the track and plays it once the download finishes. The play request is
            // wrapped in a PendingIntent for AudioService carrying the index, player type,
            // playlist ID, manager prefix, title and a PendingIntent that loads the playlist file,
            // so the service can rebuild the playlist when it starts.
            case 11: {  // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(), so
                        // the play intent and the playlist-load intent are created as separate
                        // PendingIntents rather than one being reused for the other.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String initialTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev729177.app810913.audio.action.PLAY", null, Audio473478.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                        if (p != null) {
                            // Used for notification management
                            playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX", Audio473478_PlaylistManager.getActionPrefix());
                        if (initialTitle != null && !initialTitle.isEmpty()) {
                            // Used in case the service needs to
                            // show a notification immediately
                            // upon startup.
                            playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TITLE", initialTitle);
                        }
                        Intent playlistLoadIntent = Audio473478_PlaylistManager.createLoadIntent(Audio473478.this, "Audio473478_playlist.json");
                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio473478.this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent playIntentRequest = PendingIntent.getService(Audio473478.this, requestCode, playIntent, 0);
                        if (playIntentRequest != null) {
                            // When the cache service is bound, it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent carrying the same URI, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playIntentRequest);
                            } else {
                                Intent downloadIntent
                                    = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT", playIntentRequest);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // Reached only when getService returned null. A successful request breaks
                        // out of the switch instead of returning here.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Same two routes as download-and-play, without autoplay. Live or non-downloadable
            // items are ignored.
            case 12: {  // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {  // Cancel download
                // Cancelling needs the bound cache service, because no intent fallback is sent.
                if (playlist != null  &&  audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            }
            case 14:  // Play
            // Play is the only action that breaks out of the switch and so reaches the analytics
            // calls at the end of this method. Every other group returns inside the switch.
            case 15: {
                playTrack(index);
                break;
            }
            case 16: {  // Pause
                // Pause and stop act only when the service is playing this playlist and the
                // pressed index is playable. Otherwise the menu choice is consumed without effect.
                if (audioService != null  &&  playlist != null
                        &&  playlist.isSameAs(audioService.getCurrentPlaylist())  &&  playlist.isItemPlayable(index)) {
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                    return true;
                }
                return true;
            }
            case 17: {  // Stop
                if (audioService != null  &&  playlist != null
                        &&  playlist.isSameAs(audioService.getCurrentPlaylist())  &&  playlist.isItemPlayable(index)) {
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                    return true;
                }
                return true;
            }
            case 18: {  // Reset Progress
                if (audioService != null  &&  playlist != null) {
                    boolean changed = false;
                    // If this playlist is active in the service, the player is also sought to 0.
                    // In both branches the cache service's stored progress for the URI is reset to
                    // 0, and the list is redrawn.
                    boolean trackIsPlaying = playlist.isSameAs(audioService.getCurrentPlaylist())  &&  playlist.isItemPlayable(index);
                    if (trackIsPlaying) {
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy of the row's URI, directly when the cache service is bound
            // and through a DELETE intent otherwise.
            case 19: {  // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", audioItem.url);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        Audio473478.buildEventName();
        getActivityTitleForAnalytics();
        return true;
    }
    
    /** Plays the clicked track. */
    @Override
    public void onItemClick(int index) {
        // A negative index, which the adapter may report for a row without a position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Audio473478.buildEventName();
        getActivityTitleForAnalytics();
    }
    
    /** Populates the context menu. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Group IDs 1 to 4 and 6 must match the cases in onContextItemSelected. The item ID is the
        // track index.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem currentAudioItem = playlist.getItem(index);
        // Track info is offered only for a row whose item could be read. Otherwise the header
        // falls back to the generic title.
        if (currentAudioItem != null) {
            menu.setHeaderTitle(currentAudioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone option is added only on devices with telephony, in line with the refusal in
        // setTrackAsSound.
        if (ringtoneEnabled) {
            if (isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    
    /* END MIVORIO MEDIA CALLBACKS */
    
    
    
    /* APP-SPECIFIC DATA MEMBERS */
    
    private View trackInfoView;
    
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. They are written by the loaders, read by
     * onPrepareDialog and carried across recreation in the bundle.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    
    private LocalBroadcastManager localBroadcastManager;
    
    private String statusText;
    
    /**
     * True when the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action belongs in the menu. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager
     * rather than built in place. It controls loading in onCreate and onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    
    /**
     * Request to play track 0 once both playlist and service are available. It is honoured by
     * playbackConnection or refreshPlaylistView.
     */
    private boolean startPlaybackOnConnect;
    
    /**
     * True while the info dialog is meant to be open. It is saved so that recreation can reload
     * with an age limit of 0, and it is cleared by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no accent colour is known.
     */
    int accentColor = -1;
    /**
     * Track index to play on arrival, or -1 for none. It comes from the "AutoPlayTrack" extra and
     * is reset after one use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Sound type (1 to 3) and track index waiting for a permission answer, or -1 when nothing
     * waits.
     */
    private int pendingPermissionRequest = -1, pendingPermissionIndex = -1;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_TRACK_INFO_LOADING),
     * cleared when the result or a cancel arrives, and saved as a Parcelable.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is kept so that the spinner's cancel listener and onDestroy can
     * cancel it.
     */
    PendingTrackTask trackInfoLoader;
    /**
     * Last stream URI whose metadata fetch failed with HTTP_ERROR or NO_STATUS. It is written from
     * the fetch callback and read by isNewUrl, and volatile keeps that write visible to the thread
     * that reads it.
     */
    volatile String lastBadUrl;

    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Single reusable toast for the repeat-mode messages, created lazily in setRepeatMode.
     */
    private Toast toast = null;
    
    @SuppressWarnings("unused")
    private int activeTint = -536870913, inactiveTint = -536870913;
    
    private int toolbarColor;
    
    // Service connection booleans
    private boolean serviceStarted = false;
    /**
     * serviceBound becomes true when playbackConnection connects. serviceStarted becomes true when
     * a bind has been requested. Both are cleared on unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    
    /**
     * Feature switches that decide which context menu entries exist and which context actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    
    private boolean timeLabelToggled = false;
    
    /**
     * The list and its layout manager. The layout manager also serves saveListPosition and the
     * scroll restore in refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Set only during a configuration change, between onRetainCustomNonConfigurationInstance and
     * onDestroy, to keep playback running.
     */
    private boolean configurationChanging;
    
    /**
     * Created when the activity object is constructed on the main thread, so the Runnables posted
     * to it run on the main looper, where dialogs and views can be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * -1 until onCreate reads the display rotation. onPause compares against it.
     */
    private int initialRotation = -1;
    
    /**
     * The activity's current playlist. It may be replaced by the service's instance on connect, or
     * by a newly loaded copy from the manager.
     */
    private Playlist playlist;
    private CacheController cacheLoader;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    
    // Service objects
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    // Service receiver
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Cancelled and cleared in onStop.
     */
    private AudioCacheSyncTask cacheSyncTask;
    
    // Service connections.
    // Defines callbacks for service binding, passed to bindService().
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)b.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge(PREV_CACHE_NAME);
        }
                
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    
    /**
     * Receives the playback service from its binder. If the service has no tracks, it is given
     * this activity's playlist. If it already plays the same playlist, its instance is adopted so
     * the activity and service share one object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            // All of this is skipped while the playlist has not been built or loaded yet.
            // refreshPlaylistView repeats the auto-play check once it is.
            if (playlist != null  &&  audioService != null) {
                Playlist p = audioService.getCurrentPlaylist();
                // Example: a freshly created service reports a null or zero-size playlist and
                // receives this activity's playlist, with position keeping switched off.
                if (p == null  ||  p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    
                } else {
                    // Adopt the playlist of the already running service
                    if (playlist.isSameAs(p)) {
                        // Adopting the service's object keeps its current index and play state.
                        // The adapter is pointed at it so the list shows what the service plays.
                        playlist = p;
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // A pending auto-play index takes priority over startPlaybackOnConnect, and both
                // are cleared once either one is used.
                if (autoPlayTrackIndex >= 0) {
                    // Traversing into this Activity via a Notification intent
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnConnect = false;
                } else if (startPlaybackOnConnect) {
                    playTrack(0);
                    startPlaybackOnConnect = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
                
    };
    
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is updated even when the item lookup below fails or no
            // service is bound.
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so playback starts only after
        // refreshPlaylistView has installed one. With no adapter, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setKeepPosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio473478.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // If the connection was lost, the service is bound again using the same play
                // intent.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value. The callers pass only these three.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return(getString(R.string.ringtone));
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return(getString(R.string.notification_sound));
            }
            case RingtoneManager.TYPE_ALARM: {
                return(getString(R.string.alarm_sound));
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    private static final String PREV_CACHE_NAME = "Audio473478_cache.dat";
    
    /** Receives playback broadcasts from the AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored, so this screen never reflects what a
            // different playlist is doing.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            
            // On a state change, the list is redrawn and the play and pause buttons swap
            // visibility. While playing, the seek bar's maximum becomes the track duration and
            // progressUpdater starts its one-second loop.
            if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The controls follow the player: while it plays, the seek bar runs over the track's length
                // and pause takes play's place.
                boolean playing = audioService.isPlaying();
                // The seek bar is looked up again here because onStop clears the field.
                // POSITION_CHANGED therefore updates it only after a STATE_CHANGED has set it.
                seekBar = findViewById(R.id.seekbar);
                findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
                findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
                if (playing) {
                    seekBar.setMax(audioService.getDuration());
                    progressUpdater.run();
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing. TimeFormatter turns it into
                // the elapsed-time label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text, which statusText then keeps across
                // recreation.
                String message = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers. LOADED and EXPANDED install the new playlist,
            // NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is computed against the old playlist before it is replaced. It is
                // true when the service has no playlist or plays this one, and in that case the
                // service is handed the new copy.
                boolean shouldPlay = false;
                if (audioService != null) {
                    if (audioService.getCurrentPlaylist() == null  ||  audioService.getCurrentPlaylist().isSameAs(playlist)) {
                        shouldPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist gets the stored repeat and shuffle modes, and applyPlaylist
                // carries the service's current position over to it, before the view is refreshed.
                Playlist newPlaylist = Audio473478_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved straight back to the file. The expanded
                    // case skips this step, because expansion was asked to save already.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = false;
                if (audioService != null) {
                    if (audioService.getCurrentPlaylist() == null  ||  audioService.getCurrentPlaylist().isSameAs(playlist)) {
                        shouldPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio473478_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The expansion has finished, so the refresh spinner started by expandPlaylist is
                // stopped.
                stopRefreshProgress();
            } else if ("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus. Only an expansion error changes the screen, by stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;  // no message
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;  // no message
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops silently when the service or seek bar is gone. Because onStop clears seekBar,
            // the loop ends when the activity stops.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 sets the seek bar to -1 and shows "0:00". Any other position shows
            // the time formatted by TimeFormatter.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            // The next update is scheduled on the seek bar one second later, but only while the
            // service still reports playing, so pausing or stopping ends the loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    // Progress-blinking helper object
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeLabelToggled) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelToggled = !timeLabelToggled;
            }
        }
    });
    
    /* END APP-SPECIFIC DATA MEMBERS */
    
}
