/*
 * Owns one MediaPlayer and walks it through the current playlist. play picks a track, and playItem
 * loads it from the assets, the download cache or the network and prepares it asynchronously.
 * preparedListener then starts the track and announces Playing. state is the single playback
 * state: setState mirrors it into the playlist and broadcasts it, while refreshNotification keeps
 * the notification in step. Audio focus changes, headphone unplugging and playlist loads by the
 * managers feed back into play and pause, and commands arrive through onStartCommand or calls on
 * the bound service.
 */
package com.ElraRia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the playlist an Audio screen hands it, in the background and on as a foreground service
 * while the screen is gone. The screens bind to it (action START), send it the transport actions
 * its getters name and follow it through local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing covers the time between prepareAsync and the prepared callback; a pause in that
     * time moves straight to Paused without touching the player.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Kept so focus is requested only when it is not held and abandoned only when it is.
     */
    enum FocusState {
        Unfocused,
        Focused
    }

    /**
     * What a player can do with its current source. A source that is not prepared yet, or a live
     * stream with no duration, cannot seek.
     */
    interface PlayerCapabilities {
        enum Capability {
            SEEK_TO
        }

        boolean supports(Capability capability);
    }

    /**
     * The MediaPlayer the service plays through. It remembers whether its source is prepared,
     * which MediaPlayer does not tell.
     */
    static class Player extends MediaPlayer implements PlayerCapabilities {
        /**
         * Set by the wrapped listener before the caller's listener runs and cleared by reset, so
         * it is true from a completed prepare until the next reset.
         */
        boolean prepared;

        @Override
        public void setOnPreparedListener(final OnPreparedListener listener) {
            // Wraps whatever listener is passed, so every prepare sets prepared first and the
            // service's listener already sees SEEK_TO supported.
            super.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    prepared = true;
                    listener.onPrepared(player);
                }
            });
        }

        @Override
        public void reset() {
            prepared = false;
            super.reset();
        }

        @Override
        public boolean supports(Capability capability) {
            return capability == Capability.SEEK_TO && prepared && getDuration() > 0;
        }
    }

    /**
     * Holds and gives up audio focus for the service, and follows what other apps do with it: a
     * short loss pauses until focus comes back, a lasting loss pauses for good, a duck lowers the
     * volume.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;
        private boolean resumeOnGain;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /**
         * Each overload returns whether the system granted the request.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Gaining focus always restores full volume after a duck, and resumes only a
                    // track that a transient loss paused while it was playing.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    if (resumeOnGain && state == PlaybackState.Paused) {
                        play(null);
                    }
                    resumeOnGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mediaPlayer.setVolume(0.2f, 0.2f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Recorded before pause, because pause changes state to Paused. pause(false)
                    // keeps focus held so the later gain can arrive.
                    resumeOnGain = state == PlaybackState.Playing;
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    resumeOnGain = false;
                    // A lasting loss gives up focus as well, and clears resumeOnGain so nothing
                    // resumes by itself.
                    pause(true);
                    break;
            }
        }
    }

    /**
     * Playlists the playlist managers have loaded, by id, so a play request that names a playlist
     * finds it after its load. A playlist leaves when it has been expanded into a new one.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

    /** Position in ms the next prepared track starts from: a seek made before it could seek. */
    public int startPosition;

    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.Unfocused;
    FocusListener focusListener;
    /** The player the service plays through. */
    Player mediaPlayer;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The source the player holds; null while stopped. */
    private String url;
    private boolean streaming;
    private int playerType;
    /**
     * loadPlaylist sets this to true. If it is false when the load is reported, the pending
     * request is dropped.
     */
    private boolean autoPlay;
    /**
     * Held while playlistLoadedReceiver is registered. At most one request is pending, and a newer
     * one replaces it.
     */
    private Intent pendingPlay;
    private AudioFocusRequest focusRequest;
    private String notificationText = "";
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered on the application context in onCreate and unregistered in onDestroy. Unplugging
     * headphones pauses a playing track and gives up focus.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseIfPlaying();
            }
        }
    };

    /**
     * Waits for the playlist a pending play request names. The manager has handed it to
     * onPlaylistLoaded before it broadcasts.
     */
    private BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One-shot: the receiver leaves at the first PLAYLIST_LOADED it gets, and the pending
            // request is cleared whether it plays or not.
            broadcastManager.unregisterReceiver(this);
            Intent request = pendingPlay;
            pendingPlay = null;
            // The request plays only if autoPlay is still on and the playlist it names is now in
            // loadedPlaylists; otherwise it is dropped.
            if (autoPlay && request != null && getLoadedPlaylist(request.getStringExtra("com.ElraRia.extra.PLAYLIST_ID")) != null) {
                autoPlay = false;
                // play now finds the playlist loaded, so it does not send another load request.
                play(request);
            }
        }
    };

    /** Starts the prepared track, unless a pause came while it was preparing. */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // A pause during preparation has already set Paused, so the track is neither started
            // nor announced. A later play sees prepared and starts it then.
            if (state == PlaybackState.Preparing) {
                // The deferred seek is applied before start, and it is dropped if the prepared
                // source cannot seek.
                if (startPosition > 0 && mediaPlayer.supports(PlayerCapabilities.Capability.SEEK_TO)) {
                    mediaPlayer.seekTo(startPosition);
                }
                startPosition = 0;
                mediaPlayer.start();
                // Qualified because the listener's own method has the same name. The service's
                // onPrepared makes the Playing announcement.
                AudioService.this.onPrepared(player);
            }
        }
    };

    /** Called by the playlist managers on their worker thread after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Playlists without an id are not kept, since requests find them by id.
        if (playlist != null && playlist.id != null) {
            synchronized (loadedPlaylists) {
                loadedPlaylists.put(playlist.id, playlist);
            }
        }
    }

    /** Called by the playlist managers with the playlist they have just expanded into a new one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            synchronized (loadedPlaylists) {
                // Compares by identity, so a newer load stored under the same id is not removed by
                // an older playlist's expansion.
                if (loadedPlaylists.get(playlist.id) == playlist) {
                    loadedPlaylists.remove(playlist.id);
                }
            }
        }
    }

    private static Playlist getLoadedPlaylist(String id) {
        synchronized (loadedPlaylists) {
            return loadedPlaylists.get(id);
        }
    }

    public String getPlayAction() {
        return "com.ElraRia.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ElraRia.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ElraRia.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.ElraRia.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.ElraRia.audio.action.PREV";
    }

    /**
     * The paused notification uses this id and the playing one uses the foreground id, so
     * refreshNotification can cancel one while showing the other.
     */
    int getNotificationId() {
        return R.id.audio_notification;
    }

    int getForegroundId() {
        return R.id.audio_foreground_notification;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Switched off by a screen that hands its own playlist, so a pending load no longer plays. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network rather than the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the player holds a prepared track, so duration and position are known. */
    public boolean hasTrack() {
        return mediaPlayer != null && mediaPlayer.prepared;
    }

    /**
     * Both getters return -1 rather than querying an unprepared player.
     */
    public int getDuration() {
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && mediaPlayer.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            mediaPlayer.seekTo(position);
        } else {
            startPosition = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the service reports sequential order and no repeat, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The current track's title (its address when it has none), or no_track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Plays the track the intent names (TRACK_INDEX of this playlist, or of the playlist
     * PLAYLIST_ID names once it is loaded), or the current one. A paused track resumes; the
     * track already playing goes on.
     */
    void play(Intent intent) {
        // Example: PLAYLIST_ID "b" arrives while playlist "a" is set. If "b" is in loadedPlaylists
        // it becomes the playlist now; otherwise loadPlaylist asks for it and this call returns
        // without playing.
        if (intent != null) {
            String playlistId = intent.getStringExtra("com.ElraRia.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist loaded = getLoadedPlaylist(playlistId);
                if (loaded == null) {
                    loadPlaylist(intent);
                    return;
                }
                setPlaylist(loaded);
            }
            // TRACK_INDEX applies to whichever playlist is current after the switch above.
            if (playlist != null && intent.hasExtra("com.ElraRia.extra.TRACK_INDEX")) {
                playlist.setCurrentIndex(intent.getIntExtra("com.ElraRia.extra.TRACK_INDEX", 0));
            }
        }
        // Without a playlist the item is the one changeUrl set, and nothing plays if there is
        // none.
        AudioItem item = playlist != null ? playlist.getCurrentItem() : currentItem;
        if (item == null) {
            return;
        }
        // Same source and paused means a resume. A track paused while preparing has no prepared
        // source, so it goes back to Preparing and preparedListener starts it.
        if (item.uri.equals(url) && state == PlaybackState.Paused) {
            requestAudioFocus();
            if (mediaPlayer.prepared) {
                mediaPlayer.start();
                onPrepared(mediaPlayer);
            } else {
                setState(PlaybackState.Preparing);
            }
        } else if (!item.uri.equals(url)) {
            playItem(item);
        }
    }

    /**
     * Sends the load request a play intent carries for its playlist and keeps the intent until
     * the manager reports the playlist loaded.
     */
    private void loadPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX");
        // Without both extras nothing is sent and nothing is left pending, so the play request is
        // dropped.
        if (loadIntent != null && prefix != null) {
            if (pendingPlay != null) {
                // An earlier pending request is replaced, and its receiver registration is removed
                // first so the receiver is registered only once.
                broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            }
            pendingPlay = intent;
            autoPlay = true;
            // The manager's prefix names the broadcast, so the service listens to that manager
            // only.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastManager.unregisterReceiver(playlistLoadedReceiver);
                pendingPlay = null;
            }
        }
    }

    /** Loads item into the player: an asset from the assets, a remote track from the cache or the network. */
    private void playItem(AudioItem item) {
        currentItem = item;
        url = item.uri;
        streaming = false;
        // reset returns the player to the idle state that setDataSource needs, and clears
        // prepared.
        mediaPlayer.reset();
        broadcast(new Intent("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.ElraRia.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // The new text and the track change are broadcast before loading, so even a failed load
        // has announced the track.
        onUrlChanged(url);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder, "a.mp3" is opened.
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.length() == 0 ? url : folder + "/" + url);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                descriptor.close();
            } else {
                String path = getCachedPath(url);
                // A cached file is played when there is one; otherwise the address itself is
                // streamed and streaming is set.
                streaming = path == null;
                mediaPlayer.setDataSource(streaming ? url : path);
            }
        } catch (IOException e) {
            // error stops the service and broadcasts ERROR naming the track.
            error();
            return;
        }
        // Focus, state and the foreground notification come before prepareAsync, whose result
        // arrives in preparedListener or onError.
        requestAudioFocus();
        setState(PlaybackState.Preparing);
        updateNotificationText(getNowPlayingText());
        refreshNotification();
        mediaPlayer.prepareAsync();
    }

    /** The downloaded file of a remote track when the cache that every screen selects holds it. */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isCached(url)) {
            File file = new File(cache.getPath(url));
            // An entry marked cached whose file is gone falls back to streaming.
            if (file.isFile()) {
                return file.getPath();
            }
        }
        return null;
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Pauses, giving up audio focus unless it is a short loss of focus that pauses. */
    void pause(boolean abandonFocus) {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // A preparing track has not started, so only the state changes, and preparedListener
            // then skips the start.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
            }
            setState(PlaybackState.Paused);
            if (abandonFocus) {
                abandonAudioFocus();
            }
            updateNotificationText(getNowPlayingText());
            refreshNotification();
            onPaused();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void stop() {
        // stop clears url so a later play reloads the track. stopSelf ends the service unless a
        // screen is still bound.
        mediaPlayer.reset();
        url = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        abandonAudioFocus();
        refreshNotification();
        onStopped();
        stopSelf();
    }

    /** Goes on to the next track in play order; past the end only when repeating all tracks. */
    void skip() {
        AudioItem item = playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : null;
        if (item != null) {
            // Called before playItem replaces currentItem, so the track being left is the one
            // marked STOPPED in the cache.
            onSkipped();
            playItem(item);
        }
    }

    /** Goes back to the track before the current one in play order. */
    void rewind() {
        AudioItem item = playlist != null ? playlist.previous() : null;
        if (item != null) {
            onRewound();
            playItem(item);
        }
    }

    /** Makes the intent's data the track to play, in place of the playlist. */
    void changeUrl(Intent intent) {
        String newUrl = intent.getDataString();
        if (newUrl != null) {
            // Dropping the playlist makes play fall back to currentItem. This only chooses the
            // track and does not start it.
            playlist = null;
            currentItem = new AudioItem(newUrl, intent.getStringExtra("com.ElraRia.extra.TITLE"), null,
                    newUrl.startsWith("http://") || newUrl.startsWith("https://")
                            ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET);
        }
    }

    void setState(PlaybackState state) {
        // Mirrored into the playlist so its playbackState follows the service's; PLAYER_TYPE is
        // the last value onStartCommand saw.
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent("com.ElraRia.broadcast.STATE_CHANGED")
                .putExtra("com.ElraRia.extra.STATE", state.name())
                .putExtra("com.ElraRia.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // The default category is added so that receivers whose filters add CATEGORY_DEFAULT, as
        // loadPlaylist's does, match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void error() {
        // The message is formatted before stop, and the STATE_CHANGED that stop sends goes out
        // before ERROR.
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stop();
        broadcast(new Intent("com.ElraRia.broadcast.ERROR").putExtra("com.ElraRia.extra.ERROR_MESSAGE", message));
    }

    /** Tells the download cache what the current remote track is doing, for its row in the list. */
    private void setCacheStatus(CacheItem.CacheState status) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Only remote tracks have cache rows; assets, and calls made while no cache is registered,
        // are skipped.
        if (cache != null && currentItem != null && currentItem.isRemote()) {
            cache.setStatus(currentItem.uri, status);
        }
    }

    protected void onProgress(String url, long position) {
        // The long position is narrowed to an int for the extra.
        broadcast(new Intent("com.ElraRia.broadcast.POSITION_CHANGED")
                .putExtra("com.ElraRia.extra.SEEK_POSITION", (int) position));
    }

    protected void onUrlChanged(String url) {
        broadcast(new Intent("com.ElraRia.broadcast.TRACK_CHANGED"));
    }

    protected void onPaused() {
        setCacheStatus(CacheItem.CacheState.PAUSED);
    }

    protected void onStopped() {
        setCacheStatus(CacheItem.CacheState.STOPPED);
    }

    protected void onSkipped() {
        setCacheStatus(CacheItem.CacheState.STOPPED);
    }

    protected void onRewound() {
        setCacheStatus(CacheItem.CacheState.STOPPED);
    }

    void updateNotificationText(String text) {
        notificationText = text;
    }

    /**
     * The notification follows the state: the foreground one while a track plays or prepares, a
     * plain one while paused, none when stopped. Tapping it opens the screen of the playlist.
     */
    void refreshNotification() {
        if (state == PlaybackState.Stopped) {
            // When stopped, both notifications go and the service leaves the foreground.
            stopForeground(true);
            notificationManager.cancel(getNotificationId());
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio")
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(notificationText)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // Tapping the notification opens the playlist's owner screen in a new task, flagged
            // fromNotification.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Paused leaves the foreground, removing that notification, and posts the plain one.
        // Playing or preparing cancels the plain one and shows the foreground one.
        if (state == PlaybackState.Paused) {
            stopForeground(true);
            notificationManager.notify(getNotificationId(), notification);
        } else {
            notificationManager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and reused, so abandoning passes the same request that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // API 26 and up use an AudioFocusRequest; older releases use the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.Unfocused;
            }
        } else {
            if (focusState == FocusState.Focused && focusListener.abandonFocus()) {
                focusState = FocusState.Unfocused;
            }
        }
    }

    /** The track is prepared and started: it is announced as playing. */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Reached from preparedListener after start, and from play when a prepared, paused track
        // resumes.
        setState(PlaybackState.Playing);
        updateNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        refreshNotification();
        // The cache row shows STREAMING for a network source and PLAYING for a cached file.
        setCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    }

    /** At the end of a track the playlist moves on as its repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // AUTOMATIC lets the playlist apply its repeat mode. A null item means the end, which
        // stops playback and ends the service.
        AudioItem item = playlist != null ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : null;
        if (item != null) {
            setCacheStatus(CacheItem.CacheState.STOPPED);
            playItem(item);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        error();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Screens learn the position reached after each seek.
        onProgress(url, mediaPlayer.getCurrentPosition());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("audio",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        mediaPlayer = new Player();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        // The player gets preparedListener rather than this service, so preparing always goes
        // through the Preparing check before onPrepared runs.
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(noisyReceiver);
        // The load receiver is registered only while a play request is pending.
        if (pendingPlay != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        abandonAudioFocus();
        mediaPlayer.release();
        notificationManager.cancel(getNotificationId());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A missing PLAYER_TYPE keeps the previous value.
            playerType = intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", playerType);
            // Unknown actions are ignored.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                rewind();
            }
        }
        // The system does not restart the service after killing it, and a null intent is ignored
        // in any case.
        return START_NOT_STICKY;
    }
}
