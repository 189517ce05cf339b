/*
 * Plays soundboard sounds as a service built on AudioService, turning intent actions into calls to
 * its playback methods. Requests reach onStartCommand either as started intents or from the
 * audio-becoming-noisy receiver, which onCreate registers and onDestroy unregisters.
 * onStartCommand then dispatches to play, pause, skip, stop, rewind, URL change, pause-if-playing
 * or play-if-paused. Audio focus is transient and may duck; on API 26 and above one
 * AudioFocusRequest is built lazily and reused. focusState keeps focus from being requested or
 * abandoned twice in a row. The progress, URL-change and transport callbacks are left empty.
 */
package com.ElraRia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Stays null until buildFocusRequest first runs, then holds the single request shared by
     * requesting and abandoning focus.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent noisyIntent) {
            // This broadcast fires when output is about to switch to the loudspeaker, for example
            // when headphones are unplugged; sending the pause action through onStartCommand takes
            // the same branch as a pause from the user.
            if (noisyIntent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent intent = new Intent(getPauseAction(), null, context, AudioService.class);
                intent.putExtra("com.ElraRia.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(intent, 0, 0);
            }
        }
    };

    @Override
    final void play(Intent intent) {
        // A repeated play while already playing rewinds the clip to its start before super.play
        // runs, but only if the player reports that it can seek.
        if (state == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            mediaPlayer.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onProgress(String url, long position) {

    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    public final String getPlayAction() {
        return "com.ElraRia.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ElraRia.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ElraRia.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.ElraRia.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.ElraRia.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built only once, so abandonAudioFocus passes the same request object that was used when
        // focus was requested.
        if (focusRequest == null) {
            AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            AudioAttributes attributes = getAudioAttributes();
            // Because setWillPauseWhenDucked is set, the system does not lower the volume itself
            // and reports the duck to focusListener instead.
            focusRequest = builder.setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }


    @Override
    final void abandonAudioFocus() {
        // focusState becomes Unfocused only when the abandon call reports success, so after a
        // failed abandon the state stays Focused and a later call can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.Unfocused;
            }
        } else {
            //noinspection deprecation
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.Unfocused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            // Registered on the application context; any exception is swallowed so the service
            // still starts, just without pause-on-unplug.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        try {
            // If the earlier registration failed, unregistering throws; that exception is ignored
            // so shutdown can finish.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Once the player is prepared, the state becomes Playing and the localized "playing" label
        // is appended to the now-playing text before the notification is redrawn.
        setState(PlaybackState.Playing);
        updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action that matches no branch does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if(getPauseAction().equals(action)) {
                pause(true);
            } else if(getNextAction().equals(action)) {
                skip();
            } else if(getStopAction().equals(action)) {
                stop();
            } else if(getPrevAction().equals(action)) {
                rewind();
            } else if("com.ElraRia.soundboard.action.URL".equals(action)) {
                changeUrl(intent);
            } else if ("com.ElraRia.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ElraRia.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onStopped() {

    }

    @Override
    protected final void onRewound() {
        
    }

    @Override
    protected final void onSkipped() {
        
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already held, and focusState is set to Focused only
            // when the listener reports the request succeeded.
            if ((focusState != FocusState.Focused) && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            //noinspection deprecation
            if ((focusState != FocusState.Focused) && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }
}
