/*
 * A soundboard playback service built on AudioService: it supplies the action strings and mode
 * codes, then sends each start intent to the inherited playback methods. Playing again while a
 * clip is already playing first seeks back to the start. Audio focus is transient with ducking
 * allowed. It is requested and released through focusListener, using a cached AudioFocusRequest on
 * Android O and later and a focus-type constant before that. focusState records whether focus is
 * held, so repeated requests or releases are skipped. The playback and track hooks are left empty.
 */
package com.mivorio.dev729177.app810913;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // This string must stay equal to the one compared in onStartCommand, or PLAY intents would
        // no longer be dispatched.
        return "com.mivorio.dev729177.app810913.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev729177.app810913.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev729177.app810913.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev729177.app810913.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev729177.app810913.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning if already playing
        if (playState == PlayState.Playing
                && playerActions != null
                && playerActions.supportsAction(PlayerActions.Action.SEEK_TO)) {
            // Seeks only when the player is playing and reports SEEK_TO support, so super.play
            // then starts the clip again from position 0 instead of continuing it.
            playerActions.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onUrlChanged(String url) {

    }

    @Override
    protected final void onTrackUpdate(String artist, long time) {

    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // Built once and cached, so abandonAudioFocus passes the same request object that
        // requestAudioFocus used, which the O-and-later focus API requires.
        if (focusRequest == null) {
            // setWillPauseWhenDucked(true) makes the system report ducking to the listener instead
            // of lowering the volume by itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // Request audio focus for playback
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // focusState changes only when the request succeeds, so after a failed request a later
            // call tries again, while an already focused service skips the request.
            if (focusState != FocusState.Focused
                    && focusListener != null
                    && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused
                && focusListener != null
                && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            // Before O there is no request object, so the focus type constant is passed directly.
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused
                    && focusListener != null
                    && focusListener.abandonFocus(getFocusRequest())) {
                // If abandoning fails, focusState stays Focused and a later call retries.
                focusState = FocusState.NoFocusNoDuck;
            }
        } else {
            if (focusState == FocusState.Focused
                    && focusListener != null
                    && focusListener.abandonFocus()) {
                focusState = FocusState.NoFocusNoDuck;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlayState(PlayState.Playing);
        // For a track titled "Bell" the text becomes "Bell (" + the playing string + ")".
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent dispatches nothing; the service still returns START_NOT_STICKY below.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app810913.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter above, and actions that
                // match none of these strings are ignored.
                handleUrl(intent);
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev729177.app810913.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system will not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY; // Don't restart service if terminated
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }
}
