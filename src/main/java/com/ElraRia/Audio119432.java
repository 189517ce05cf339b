package com.ElraRia;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio119432 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file that getPrefs opens. Only the repeat and shuffle mode
     * keys are stored there; the list position keys below go into the activity's own
     * getPreferences file instead, so the two groups never share a file.
     */
    static final String prefsFileName = "com.ElraRia.AudioActivity";
    /**
     * Key for the playlist's current index, written by saveListScroll together with the player
     * state key; restoreListScroll reads back only the list index key.
     */
    static final String prefsKeyCurrentTrack = "currentTrack";
    /**
     * Key for the first completely visible row, written by saveListScroll and read by
     * restoreListScroll with a default of 0.
     */
    static final String prefsKeyListIndex = "listIndex";
    /**
     * Key for the playlist's playback state, stored as the enum constant name.
     */
    static final String prefsKeyPlayerState = "playerState";
    /**
     * Both mode keys hold an enum constant name; loadRepeatMode and loadShuffleMode turn it back
     * with valueOf, so any stored string must match a constant exactly.
     */
    static final String prefsKeyRepeatMode = "REPEAT_MODE";
    static final String prefsKeyShuffleMode = "PLAYLIST_MODE";

    private static boolean showActionMenuForResult = true;

    /**
     * Shared by every instance of this activity; isParentReachable queries it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // For options menu
    int themeId = -1;

    // Custom title/dialog colors
    private int toolbarColor;
    /**
     * Starting tint for the player controls and active indicators; applyToolbarColors, run at the
     * end of onCreate and again from onToolbarSwatchReady, replaces it.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors first copies accentColor
     * into it and then, when the toolbar theme attribute resolves, a secondary text colour derived
     * from it.
     */
    private int indicatorColor = 0xDFFFFFFF;

    // Context menu options enabled/disabled
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags are read twice: onCreateItemContextMenu adds an entry only when its flag is set,
     * and onContextItemSelected checks the flag again before acting on groups 1 to 4.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Share menu option is action if user actions are enabled
    private boolean showShareAsAction = true;

    // Automatically start playing at specified track
    private int autoPlayTrack = -1;

    // Player control buttons on page
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service binding
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from issuing a second bindService while a bind is still pending,
     * and playTrackAt sets it when it binds itself; onStop clears both flags after unbinding so
     * the next start binds again.
     */
    private boolean bindRequested = false;

    // Request code used to identify the current request to grant a permission
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index for the ringtone request that permissionRequestCode names (group 1,
     * 2 or 3). A value of -1 in both means nothing is pending, and each exit of the permission
     * flow resets both, whether the request succeeds, is declined or is cancelled.
     */
    private int pendingPosition = -1;

    // Writing settings
    private boolean canWriteSettings() {
        // Below API 23 the check is skipped and true is returned, so onContextItemSelected goes
        // straight to the storage permission step without the settings screen.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Player type (cached, URL or resource)
    private PlayerType playerType = PlayerType.STREAM;

    // Audio Cache
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection on connect and cleared on disconnect and in onStop; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private PlaylistLoader playlistLoader;
    /**
     * A new task is created on every cache service connection and cancelled in onStop; this field
     * is the only reference kept for cancelling it.
     */
    private CacheSyncTask cacheSyncTask;

    // Toasts
    private Toast toast = null;

    // Current playlist
    private Playlist playlist;

    // Playlist type (static or expandable)
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays showRefreshAction when this is set, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    // Play first track once the playlist is ready
    private boolean refreshPending;

    // Activity status
    private boolean configChanging;

    // Progress updates
    private final Handler handler = new Handler();

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null, so a second onStart never
     * registers a duplicate.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Recycler view and layout manager
    protected RecyclerView recyclerView;
    /**
     * saveListScroll and restoreListScroll both read the layout manager and do nothing while it is
     * null.
     */
    protected LinearLayoutManager layoutManager;

    // Rotation
    private int displayRotation = -1;

    // Menu items
    private MenuItem refreshMenuItem;

    // Title
    private String statusText;
    /**
     * Flipped on every blinker tick; each tick applies the current value and then inverts it, so
     * the time label alternates between visible and invisible.
     */
    private boolean titleBlinkVisible = false;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * The track info fields hold the text that onPrepareDialog copies into dialog 2;
     * onSaveInstanceState stores each one and onCreate reads them back, so an open dialog is
     * rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; saved as a parcelable so a recreated activity knows a
     * fetch was under way and loads the playlist with a cache age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True while dialog 2 is on screen; its OK button and its cancel listener both set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * volatile makes a write on one thread visible to later reads on another; isNewUrl compares
     * each stream URL against this value.
     */
    volatile String lastBadUrl;

    /*
     * Service connection for audio playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on each connection and reconnection: it refreshes the now-playing views, then
        // reconciles the activity's playlist with the service's, then starts any pending
        // auto-play, then updates the mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; the steps below test audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Done before the playlist reconciliation so the seek bar, times and title match the
            // service's state as soon as the connection exists.
            updateNowPlayingUi();

            // On reconnect with service update blinking status
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blinking starts only when the service is paused on this activity's playlist;
                // otherwise the time stays as updateNowPlayingUi left it.
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // On reconnect with service use current playlist
            if (playlist != null && audioService != null) {
                // Take the service playlist if it has one, otherwise give it the activity playlist
                Playlist p = audioService.getPlaylist();
                // With no service playlist, or an empty one, the service gets the activity's
                // playlist at position 0 and with auto-play off, so binding alone never starts
                // playback.
                if (p == null || p.size() == 0) {
                    // Set activity playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Get service playlist
                    boolean changed = playlist.isSamePlaylist(p);
                    // changed holds the result of isSamePlaylist; when it is true the activity
                    // takes the service's playlist object, so both sides refer to one instance and
                    // the rows show the service's current index.
                    if (changed) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is null until refreshPlaylistAdapter first runs, for
                        // instance when the service connects before the playlist manager has
                        // delivered a playlist.
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // Check if we should start playing a track
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            // Both indicators are refreshed after the swap above, because getShuffleMode and
            // getRepeatMode fall back to the playlist's own modes when no stored mode is
            // available.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /*
     * Service connection for audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder unwrapping as the audio connection, but the cache service reference is
            // used immediately below without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is set first, and only then is the old per-activity file name
            // handed to mergeAndDeleteCache.
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge and delete old cache files
            cacheService.mergeAndDeleteCache("Audio119432_cache.dat");
            // A fresh task per connection; its activity field must be set before execute because
            // doInBackground reads the playlist, the audio service and the cache service through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119432.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the current time while paused
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // While the time view has not been looked up yet, a tick does nothing and
            // titleBlinkVisible keeps its value.
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /*
     * Runnable for playback progress updates (see below)
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater re-posts itself every 1000 ms only while the service reports playing, so
            // a pause or stop ends the loop; updateNowPlayingUi schedules it again when playback
            // resumes.
            if (audioService != null) {
                if (seekBar != null) {
                    // Get playback position
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the else branch then shows 0:00
                    // instead of formatting a time.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // If audio is playing, check playback position again in a second
                    if (audioService.isPlaying()) {
                        // Rescheduling needs a live seekBar field; onStop sets it to null, so at
                        // most one more tick runs after the activity stops and it does not post
                        // again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();

            // Sent when the manager finished loading the saved playlist file; the loaded playlist
            // is read from the manager's static current playlist, not from the intent.
            if ("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Was the current playlist the one playing in service?
                boolean wasPlayingPlaylist = true;
                // Evaluated before playlist is replaced: the answer is false when there is no
                // service or when the service holds a non-null playlist that is not this one, and
                // true when the service has no playlist or the same one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    wasPlayingPlaylist = false;

                // Get current repeat/shuffle mode
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The PlaylistManager sent the playlist
                Playlist p = Audio119432_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Keep the current repeat/shuffle mode
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Should we adopt the loaded playlist
                    adoptPlaylist(playlist);

                    // Refresh ui
                    refreshPlaylistAdapter();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save loaded playlist
                    savePlaylist();

                    // Service is using the new playlist
                    if (wasPlayingPlaylist) {
                        // audioService cannot be null here, because wasPlayingPlaylist is true
                        // only when a service exists.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update whether we're playing current playlist
                    updateNowPlayingUi();

                    // Update blinking status
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            else if ("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The PlaylistManager didn't load the playlist, so expand it
                expandPlaylist();
            }

            else if ("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Was the current playlist the one playing in service?
                boolean wasPlayingPlaylist = true;
                // Same order as the loaded branch: the service check uses the previous playlist,
                // modes are captured, then the expanded playlist replaces it. No save is requested
                // here because expandPlaylist already asked the manager to save after expanding,
                // and the refresh spinner is hidden whether or not a playlist arrived.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    wasPlayingPlaylist = false;

                // Get current repeat/shuffle mode
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist p = Audio119432_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Keep the current repeat/shuffle mode
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Should we adopt the loaded playlist
                    adoptPlaylist(playlist);

                    // Refresh ui
                    refreshPlaylistAdapter();

                    // Update indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Service is using the new playlist
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Remove refresh icon
                hideRefreshAction();
            }

            else if ("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.ElraRia.Audio119432.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name, and valueOf throws for any other
                // string. Only ERROR_EXPANDING has an effect, stopping the refresh spinner; other
                // statuses leave the screen as it is.
                String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop spinner
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Audio service broadcast receiver --handles intents broadcast from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback started from another playlist never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                // Get new state
                String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // Handle state
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Buffering: the title comes straight from the service, the pause button
                    // shows, the time stays visible and the progress resets to 0 until position
                    // updates arrive.
                    case Preparing: // Buffering
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                    // Playback ended or was stopped: position and time go back to zero, the play
                    // button returns and the time label is made visible.
                    case Stopped:
                        // Handle playback complete
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // seekBar may be null after onStop cleared it, so it is looked up again
                        // before being reset.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // The title is blanked unless it already shows the no-track text, so that
                        // message is never overwritten with an empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Update recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so each row's play indicator matches
                // the service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle seek progress changed
                if (seekBar != null) {
                    // The service sends the new position with the broadcast, so the time label
                    // follows a seek without waiting for the one-second updater.
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text change
                String nowPlaying = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text that arrives
                // while the service is stopped is replaced by an empty string whenever the title
                // shows something other than the no-track text; for example, stopped with title
                // "Song A", incoming "Song B" leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }

            else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // Handle error
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs on a background thread to reconcile the cache service's record for each track with the
     * files on disk and, when an audio service is connected, with what that service is playing;
     * onPostExecute redraws the list only when a record changed. The task is started from
     * cacheConnection, so the cache service is connected when it begins.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio119432 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The playlist and service are read once at the start; a playlist swapped in while the
            // task runs is not seen by this pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Get cache settings
                final boolean autoDownload = NetworkState.isDownloadAllowed();

                // Check playlist
                if (audioService != null) {
                    // Check playing status
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding; when it is false every row is compared against an empty item
                    // instead of the service's current one.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items rather than partway through one.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;
                        // Only tracks the cache reports as downloaded are reconciled below, while
                        // the playback-state update at the end of the loop applies to the current
                        // track either way.
                        boolean isCurrentItem = item.matches(currentItem);

                        // Check if item present in cache
                        if (activity.cacheService.isItemDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // A record flagged cached whose file is missing, or which has no file
                            // name at all, is flagged not cached.
                            if (cacheItem.cached) {
                                // Check local file is present
                                boolean localFileReady = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Check the file exists
                                    File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (f.exists())
                                        localFileReady = true;
                                }

                                if (!localFileReady) {
                                    activity.cacheService.setItemCached(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check local file is present
                                boolean localFileReady = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Check the file exists
                                    File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (f.exists())
                                        localFileReady = true;
                                }

                                // A DOWNLOADED record is promoted to cached when its file exists
                                // and reset to NONE when it does not; changed is set in both
                                // cases.
                                if (localFileReady) {
                                    activity.cacheService.setItemCached(key, true);
                                }
                                else {
                                    // Update status
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // status comes from the CacheItem fetched before the
                            // setItemCached/setItemStatus calls above. It reflects the entry's state
                            // at the start of this item, not any state written just now.
                            CacheItem.CacheState status = cacheItem.state;

                            // Handle auto download option (if enabled)
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // Check item type
                                boolean isDownloadable = (item.isRemote() && !item.type.isLiveStream());
                                // Queued tracks start downloading only when downloads are allowed
                                // and the track is remote and not a live stream; other queued
                                // tracks stay queued.
                                if (isDownloadable) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            // Check playback status
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for a track the
                                // service is not on is set to STOPPED; for example, after the
                                // service moves from track 2 to track 3, track 2's record becomes
                                // STOPPED on the next pass.
                                if (!isPlaying || !isCurrentItem) {
                                    // Update status
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If current track, update service status
                        if (isPlaying && isCurrentItem) {
                            CacheItem.CacheState newState;
                            // For the service's current track the record becomes STREAMING or
                            // PLAYING while audio sounds and PAUSED while paused; in any other
                            // service state continue skips the write.
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.cacheService.setItemStatus(key, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a connected audio service only the file checks run; no playback
                    // states are written.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String key = item.uri;

                        // Check if item present in cache
                        if (activity.cacheService.isItemDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.cached) {
                                // Check local file is present
                                boolean localFileReady = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Check the file exists
                                    File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (f.exists())
                                        localFileReady = true;
                                }

                                if (!localFileReady) {
                                    activity.cacheService.setItemCached(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check local file is present
                                boolean localFileReady = false;
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Check the file exists
                                    File f = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    if (f.exists())
                                        localFileReady = true;
                                }

                                if (localFileReady) {
                                    activity.cacheService.setItemCached(key, true);
                                }
                                else {
                                    // Update status
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // true when at least one record was written during the pass.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Only update ui if task wasn't cancelled and changes occurred
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private final static String EVENT_INFIX = "Audio";

    /**
     * Always yields "audio_event": the lowercased infix "audio" followed by "_event".
     */
    private static String getEventKey() {
        return EVENT_INFIX.toLowerCase() + "_event";
    }

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; a read-only mount reports a
     * different state and gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Phone type PHONE_TYPE_NONE does not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a ringtone type to its label: 4 alarm, 2 notification, 1 ringtone; any other value
     * throws. Callers pass type 4 for menu group 3, so for alarms the group id and the type
     * differ.
     */
    private String getSetTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 4:
                return getString(R.string.alarm_sound);

            case 2:
                return getString(R.string.notification_sound);

            case 1:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * position is a playlist index. External storage must be mounted. Live streams are refused
     * for every type, and type 1 is refused on devices without phone support. SetRingtoneService
     * does the work, and its answer comes back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Storage is checked first; without it the toast names the requested type through
        // getSetTypeLabel, which also means an invalid type throws before any toast appears.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            // An out-of-range index or a null item leaves audioItem null and falls through to the
            // error toast below; the live-stream and no-phone refusals return earlier and show
            // their own toast instead.
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Check if file is a live stream
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSetTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if phone capable
                    if (!isPhoneCapable()) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only type 1 is refused there.
                        if (ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Start service to set ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item travels as an intent extra along with the playlist folder and the
                    // type, so the service needs no access to this activity's playlist.
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSetTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Entry point once writing system settings is allowed. The group id (1, 2 or 3) doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound was asked for,
     * and the position waits in pendingPosition for the same callback.
     */
    private void requestStorageAndSet(final int ringtoneType, final int position) {
        // Store the request code
        permissionRequestCode = ringtoneType;
        pendingPosition = position;

        // With the storage permission already granted the sound is set at once; otherwise a
        // rationale dialog or the system prompt comes first and the work resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should give rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain permission request
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter; both hold the
                                // same group id at this point unless another request has replaced
                                // it meanwhile.
                                ActivityCompat.requestPermissions(Audio119432.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the stored request so a later onActivityResult
                                // or permission result cannot resume it.
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Group ids map to ringtone types here: 1 to 1, 2 to 2, 3 to 4; any other group sets
            // nothing, and the stored request is cleared afterwards in every case.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;

                case 2:
                    setRingtoneFromItem(position, 2);
                    break;

                case 3:
                    setRingtoneFromItem(position, 4);
                    break;
            }

            // Clear cached values
            permissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * First step when the app cannot write system settings: the stored group and position survive
     * the trip to the system settings screen, and onActivityResult resumes with
     * requestStorageAndSet.
     */
    private void requestWriteSettingsAndSet(final int ringtoneType, final int position) {
        // Store the request code
        permissionRequestCode = ringtoneType;
        pendingPosition = position;

        // Explain permission request
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission using settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this app's own package, and request
                        // code 50 marks its result for onActivityResult.
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Request codes 1 to 3 are the menu group ids stored by requestStorageAndSet.
     * pendingPosition still holds the playlist index chosen in the context menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Example: alarm chosen on row 5 gives code 3, and a grant calls setRingtoneFromItem(5,
        // 4). A denial or an empty result array does nothing beyond clearing the stored request.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPosition, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones handed to the superclass, so a stale
        // position is never reused by a later request.
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; whether the permission was granted is read again from
        // canWriteSettings. If granted and a request is stored, the storage step runs with the
        // saved group and index; if not granted, the stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPosition != -1) {
                    requestStorageAndSet(permissionRequestCode, pendingPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; dismissing with
     * back or an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(android.R.string.yes, okListener);
        alertDialog.setNegativeButton(android.R.string.no, okListener);
        alertDialog.setOnCancelListener(cancelListener);
        alertDialog.create().show();
    }

    /*
     * Audio service
     */
    private AudioService audioService;

    /*
     * Update the Play/Pause buttons
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is on and the service holds this activity's
        // playlist; when both buttons exist exactly one of them is visible afterwards.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Handle media control presses
        if (view == null)
            return;

        // Dispatch by view id; play, pause and stop need a connected service and silently do
        // nothing without one.
        int controlId = view.getId();
        if (controlId == R.id.play) {
            if (audioService != null) {
                // Assign the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Before playing, the service is given the activity's playlist, replacing whatever
                // it held, and told to play the playlist's current index (0 when there is no
                // playlist). The intent names the service class explicitly and carries the
                // service's own play action, so startService delivers the command to it.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio119432.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics event key and source
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (controlId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent whichever playlist the service is playing, unlike prev
                // and next, which check isPlayingCurrentPlaylist first.
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio119432.this, audioService.getClass());
                startService(intent);
            }
        } else if (controlId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio119432.this, audioService.getClass());
                startService(intent);
            }
        } else if (controlId == R.id.prev) {
            // While the service plays this playlist the service moves to the previous track;
            // otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio119432.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio119432.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Without service playback, next advances the local index with reason MANUAL and
                // only the highlighted row changes.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (controlId == R.id.indicator_shuffle) {
            // Get the current mode
            Playlist.ShuffleMode mode = getShuffleMode();

            // Toggle requested mode:
            // sequential --> shuffle
            // shuffle --> sequential
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (controlId == R.id.indicator_repeat) {
            // Get the current mode
            Playlist.RepeatMode mode = getRepeatMode();

            // Toggle requested mode:
            // no repeat --> single repeat
            // single repeat --> repeat all
            // repeat all --> no repeat
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)  {
        // Menu ids are the item index
        int requestedItem = item.getItemId();
        // Item id -1 is left to the superclass; each entry this activity adds uses the row
        // position as its item id.
        if (requestedItem == -1)
            return super.onContextItemSelected(item);

        // Group id is set to:
        // 1 -- ringtone
        // 2 -- notification sound
        // 3 -- alarm sound
        // 4 -- share
        // 6 -- track info
        // 11 to 19 -- download and playback actions
        int id = item.getGroupId();
        switch (id) {
            case 1: // Ringtone
            case 2: // Notification
            case 3: // Alarm
                // The enabled flags are checked again here, in addition to when the menu was
                // built, before any permission step starts.
                if (id == 1 && !ringtoneMenuEnabled)
                    break;
                if (id == 2 && !notificationMenuEnabled)
                    break;
                if (id == 3 && !alarmMenuEnabled)
                    break;

                // Permission chain: writing system settings first, then storage, then the ringtone
                // service; each step stores the group and row so the next can resume them.
                if (canWriteSettings()) {
                    // We can write settings--check storage permission
                    requestStorageAndSet(id, requestedItem);
                } else {
                    // Request permission
                    requestWriteSettingsAndSet(id, requestedItem);
                }
                break;

            case 4:
                if (!shareMenuEnabled)
                    break;

                Intent share = null;
                // Sharing needs both a playlist and an item at that row; otherwise a toast says
                // which is missing and no share chooser opens.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestedItem);
                    if (audioItem != null) {
                        String message = describeTrack(audioItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (share != null)
                    startActivity(share);
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestedItem);
                    if (audioItem != null) {
                        // The item is remembered before showDialog(3), because onPrepareDialog for
                        // dialog 3 reads pendingTrackInfoItem to decide how to fetch the info.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestedItem);
                    if (audioItem != null) {
                        // Only remote, non-live tracks are downloaded; for any other track this
                        // entry does nothing.
                        boolean isDownloadable = (audioItem.isRemote() && !audioItem.type.isLiveStream());
                        if (isDownloadable) {
                            // Get an id for the pending intent
                            int pendingId = IdGenerator.next();

                            Playlist p = playlist;

                            // Intent to play the item once downloaded
                            String title = audioItem.title;
                            // The play intent is built now and wrapped in a PendingIntent so the
                            // play command can fire after the download finishes; it carries the
                            // row index, the playlist id, the manager's action prefix and, when
                            // known, the title.
                            Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", requestedItem);
                            playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119432_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.ElraRia.extra.TITLE", title);

                            // A second PendingIntent, with its own id, starts the manager's load
                            // of the playlist file; it is nested inside the play intent as an
                            // extra.
                            Intent intent = Audio119432_PlaylistManager.createLoadIntent(this, "Audio119432_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            // Distinct request codes from IdGenerator keep these PendingIntents
                            // from being matched to earlier ones built from equal intents.
                            PendingIntent pending = PendingIntent.getService(this, pendingId, playIntent, 0);

                            if (pending != null) {
                                // With the cache service connected the download starts directly
                                // with the play callback; otherwise an explicit DOWNLOAD intent
                                // starts the service with the same URI, the auto-play flag and the
                                // same callback.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pending);
                                } else {
                                    // Send intent to start downloading
                                    Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }

                                // Analytics event key and source
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestedItem);
                    if (audioItem != null) {
                        boolean isDownloadable = (audioItem.isRemote() && !audioItem.type.isLiveStream());
                        if (isDownloadable) {
                            // Download without playing: the unbound path sends AUTOPLAY false, and
                            // the bound path only queues the URI with the cache service.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                // Add to queue
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a connected cache service; without one this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(requestedItem);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                // Groups 14 and 15 both play the chosen row through playTrackAt.
                playTrackAt(requestedItem);

                // Analytics event key and source
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause current track
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently on within this
                    // playlist; any other row is ignored.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isPlayingPlaylist || !playlist.isCurrentIndex(requestedItem))
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio119432.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop current track
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!isPlayingPlaylist || !playlist.isCurrentIndex(requestedItem))
                        break;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, Audio119432.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Rewind track
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Rewind on the current row seeks the service to 0 and resets the cached
                    // position; on any other row only the cached position is reset, and only when
                    // the cache service is connected.
                    if (isPlayingPlaylist && playlist.isCurrentIndex(requestedItem)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Reset playback position in cache service
                        if (cacheService != null)
                            cacheService.setItemPosition(playlist.getUri(requestedItem), 0);

                        // Refresh list adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else if (cacheService != null) {
                        // Reset playback position in cache service
                        cacheService.setItemPosition(playlist.getUri(requestedItem), 0);

                        // Refresh list adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestedItem);
                    if (audioItem != null) {
                        // Deletion works with or without a connected cache service, through an
                        // explicit DELETE intent when unbound.
                        if (cacheService == null) {
                            // Send intent to start delete service
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            // Start delete from service
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // true is returned for every group handled above, including cases where a disabled flag or
        // missing data made the case break without acting.
        return true;
    }

    /**
     * Sets the playlist's current index, then plays only when the adapter yields an item at that
     * position and a service is connected; otherwise only the index changes.
     */
    private void playTrackAt(int requestedItem) {
        if (playlist != null)
            playlist.setCurrentIndex(requestedItem);

        // Get the selected item
        AudioItem item = null;
        // The item is looked up through the adapter, so before the adapter exists no item is found
        // and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(requestedItem);

        if (item != null && audioService != null) {
            // Assign the playlist to the service
            audioService.setPlaylist(playlist);
            // startPosition 0 and auto-play off are set before the play intent, the same
            // preparation the other play paths use.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio119432.this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", requestedItem);
            startService(intent);

            // Clearing titleView makes the next setTrackTitle and updateNowPlayingUi look the view
            // up again.
            titleView = null;

            // If service isn't bound, bind to it
            if (!serviceBound) {
                // When unbound, the play intent itself is used to bind, and bindRequested keeps
                // onStart from binding a second time; the connection callback then updates the
                // controls.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update ui since service is already bound
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get menu inflater
        MenuInflater menuInflater = getMenuInflater();

        // Inflate playlist menu
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share menu item
        if (showShareAsAction) {
            // The share item is shown as an always-visible action with its icon when sharing is
            // enabled; otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh icon if the playlist is expandable
        if (needRefreshAction) {
            // The refresh item is kept for showRefreshAction, and a spinner requested earlier
            // (progressPending) is attached now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            // refreshMenuItem stays null whenever the refresh item is removed, and
            // showRefreshAction then only records progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Indicates whether the item was handled
        boolean handled = false;

        // Handle the selected menu item
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh the playlist
                saveListScroll();
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it when the expanded playlist arrives.
                expandPlaylist();

                // Analytics event key and source
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            case R.id.share: {
                // Get message for current track
                String message = "";
                // With a track in the service the message uses its now-playing text (unless empty
                // or the no-track text) and, for a remote track, appends a space and the URI;
                // otherwise the activity playlist's current item is described, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Describe the current item
                    message = describeTrack(playlist.getCurrentItem());
                }

                // Display the share svc
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // Enable shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle choices return false so the superclass still sees the item; the
                // repeat choices return true only when a playlist exists.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                // Disable shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Disable repeat mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                // Enable single track repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                // Enable repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled above go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This managed-dialog callback runs each time showDialog is called, so dialog 2 is
        // refilled from the fields on every show and dialog 3 starts a new fetch on every show.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and the view built in
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title shows the no-title text. Each section below (artist,
                        // album, year, stream info, description) shows its heading, divider and
                        // text only when its field is non-empty, and hides all three otherwise.
                        String trackInfo = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title);
                        text.setText(trackInfo);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout pass;
                                // the saved offset from onSaveInstanceState is applied only when a
                                // description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            // Dialog 3 starts the fetch. Live streams use Downloader unless the URL equals
            // lastBadUrl. Assets open through AssetManager. Other items use RemoteInfoTask on
            // the URI. Each result ends in showTrackInfo.
            case 3: {
                // When pendingTrackInfoItem is null, no fetch starts and the progress dialog is
                // removed at the end of this case.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Only fetch stream info for a url not known to be bad
                        if (isNewUrl(item.uri)) {
                            // pendingTrackInfoItem stays set while the download runs, so
                            // onSaveInstanceState can store it.
                            pendingTrackInfoItem = item;
                            Downloader task = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // An unreachable server (-1) or a malformed URL (-3) is kept,
                                    // so that stream is not asked again.
                                    if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                        // Other error codes leave lastBadUrl unchanged, so that
                                        // URL is tried again next time.
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                            // Returning here skips the removeDialog posted at the end of this
                            // case; the result path removes dialog 3 itself.
                            return;
                        }
                        // A URL that already failed skips the network and shows the dialog with
                        // only the title and description.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    // Save reference to track info for later
                    pendingTrackInfoItem = item;
                    // The same listener serves both the asset task and the remote task below.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Dialog 3 goes before dialog 2 shows. Without tags (null) the
                            // artist, album and year are cleared.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String audioPath = item.uri;
                            String prefix = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; with a
                            // null or empty folder the URI is opened as it is.
                            if (prefix != null && !"".equals(prefix))
                                audioPath = prefix + "/" + audioPath;

                            AssetFileDescriptor assetFd = getAssets().openFd(audioPath);
                            task.execute(assetFd);
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with an
                            // empty result, posted to the handler like the other results.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Items that are neither live streams nor assets are read through
                    // RemoteInfoTask on their URI.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }

                if (handler != null) {
                    // Posted rather than called, so the removal runs after the current show has
                    // finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds the share text. Example: title "T", album "A", artist "B" and no year give "T (A,
     * B)"; title "T" with only year "Y" gives "T (Y)"; a remote item then adds a space and its
     * URI. Without a title the URI alone is used, with neither an empty string, and the result
     * always goes through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            // Get track info
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
                trackText = title + " (";
                if (hasAlbum) {
                    trackText += album;

                    if (hasArtist) {
                        trackText += ", ";
                        trackText += artist;
                    }
                    if (hasYear) {
                        trackText += ", ";
                        trackText += year;
                    }
                }
                else if (hasArtist) {
                    trackText += artist;
                    if (hasYear) {
                        trackText += ", ";
                        trackText += year;
                    }
                }
                else if (hasYear) {
                    trackText += year;
                }
                trackText += ")";
            }
            else {
                trackText = title;
            }

            if (item.isRemote()) {
                if (trackText.length() > 0)
                    trackText += " ";
                trackText += item.uri;
            }
        }
        else {
            // Get track info
            String audioUri = item != null ? item.uri : null;

            if (audioUri != null && audioUri.length() > 0)
                trackText = item.uri;
        }

        return getString(R.string.listening_to, trackText);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace its text instead of queuing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Set shuffle icon
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int color;
            // SEQUENTIAL resets the drawable and uses the inactive colour; SHUFFLE keeps the
            // current drawable and uses the accent colour. SRC_IN makes only the icon's shape take
            // the colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    // Shuffle is on
                    color = accentColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Set repeat icon
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;
            // OFF uses the plain repeat icon in the inactive colour; ONE_TRACK and ALL_TRACKS end
            // tinted with the accent colour, ONE_TRACK with the repeat-one icon. The last
            // setColorFilter call decides the final tint.
            switch (repeatMode) {
                case OFF:
                    // Repeat mode is off
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    // Repeat single track is on
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    // Repeat all tracks is on
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int title) {
        // Handle background
        if (bg != -1) {
            // A background of -1 means no colour was supplied, and the controls keep their current
            // background.
            toolbarColor = bg;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Handle title/dialog
        applyToolbarColors(title);
    }

    private void applyToolbarColors(int accent) {
        // -1 means no title colour: the toolbar theme's primary text colour is used, and when the
        // theme attribute does not resolve, accentColor keeps its previous value.
        if (accent == -1) {
            // Lookup default color
            int colorThemeId = ThemeUtils.resolveResourceId(Audio119432.this, R.attr.toolbar_theme);
            if (colorThemeId != 0) {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio119432.this, colorThemeId));
                accentColor = accent;
            }
        }
        else {
            accentColor = accent;
        }

        // Set indicator color
        indicatorColor = accentColor;
        // The indicator colour comes from the toolbar theme's secondary text colour with
        // accentColor passed in; without the theme it equals accentColor.
        int colorThemeId = ThemeUtils.resolveResourceId(Audio119432.this, R.attr.toolbar_theme);
        if (colorThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio119432.this, colorThemeId), accentColor);
        }

        // Play, pause, prev, next, the title and both time labels take accentColor, while the
        // shuffle and repeat indicators take indicatorColor; updateShuffleIndicator and
        // updateRepeatIndicator retint the indicators later by mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        // Analytics event key and source
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. The track info entry is added only when an item exists at
     * the row, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Get the item
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Create context menu for the selected item
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. A null URL gives false.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task references are cleared at once, before the posted UI work, so a cancel arriving
        // in between finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Build track info text
                    removeDialog(3);

                    // A non-empty stream result puts the song title under the item title,
                    // separated by two line separators, and builds the stream info one value per
                    // line; a status of 0 shows as offline and any other value as online.
                    if (result != null && result != DownloadResult.empty()) {
                        String delim = System.getProperty("line.separator");

                        // Track info is string, 1 item per line
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + delim + delim + result.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(delim).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(delim).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(delim).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(delim).append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Display dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(Audio119432.this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both dismissal paths clear showingTrackInfo so a later
                                        // recreation does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio119432.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running the dialog is only
                // dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel any pending track info request
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Activity lifecycle methods
     */

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed load step, the content ad is loaded into the
        // contentAdLayout container.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Cancel track info task
        if (trackInfoTask != null) {
            // The running fetch is cancelled and the pending item dropped before the superclass
            // tears the activity down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Scroll position and current track are saved on every pause, including the one that
        // precedes a configuration change.
        super.onPause();

        // Save list position in preferences
        saveListScroll();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are resynchronised: an EXPANDED status from the manager
        // triggers a new expansion, and a SAVED status reloads the saved file with a maximum age
        // of 86400000 ms; other statuses change nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            // Handle refresh during restart
            PlaylistStatus status = Audio119432_PlaylistManager.readStatus(Audio119432.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            Intent start = new Intent("com.ElraRia.audio.action.START", null, Audio119432.this, AudioService.class);
            // Player type 0 is sent with the start intent, the same value the play paths send.
            start.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound on every start until it is connected; its connection
            // callback then starts the cache sync task.
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, Audio119432.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup receivers for service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered with the local broadcast manager created in onCreate,
            // which runs before onStart.
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed even before the service connects; without a service they show the
        // idle state.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()  {
        super.onStop();

        // Save playlist
        // (but only if the playlist manager isn't currently saving/expanding)
        if (playlistExpandable && !Audio119432_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only for expandable playlists, and only when the manager is
            // not already saving or expanding, so no save is requested during another save or an
            // expansion.
            savePlaylist();
        }

        // If cache sync in progress, cancel it
        if (cacheSyncTask != null) {
            // Stops the sync between items; a cancelled task does not refresh the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound) {
            // bindRequested is cleared together with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Stop receiving broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Destroy ui references
        titleView = null;
        // Dropping the cached views forces fresh lookups after the next start; while seekBar is
        // null the progress updater stops rescheduling.
        seekBar = null;

        // Remove refresh action
        hideRefreshAction();
    }

    /**
     * True only when a service and a playlist both exist and isSamePlaylist accepts the service's
     * playlist; most UI paths use this to decide whether service state applies to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Determine if the current playlist is the one playing in service
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refresh action methods
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // A ProgressBar as the action view turns the refresh item into a spinner.
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressPending = false;
        }
        else {
            // Start once the menu item exists
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing progressPending also cancels a spinner that was requested before the menu
        // existed.
        progressPending = false;
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // including for an empty list; that case is stored as 0.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save scroll position
                    editor.putInt(prefsKeyListIndex, top);

                    if (playlist != null) {
                        editor.putString(prefsKeyPlayerState, playlist.playbackState.name());
                        editor.putInt(prefsKeyCurrentTrack, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int restoreTop = prefs.getInt(prefsKeyListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreTop);
            }
        }
    }

    /**
     * Playback position updates
     */
    private void startTitleBlink() {
        // Stop blink
        if (titleBlinker != null && currentTimeView != null) {
            // Stops the blinker and forces the time label visible, so a paused blink never leaves
            // the time hidden; nothing happens until the time view has been looked up.
            titleBlinker.stop();

            // Make time visible immediately
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private void setCurrentTime(String time) {
        // The view is looked up on first use and kept for later calls; while the layout lacks it,
        // the text is dropped.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the latest title.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private SeekBar seekBar;

    private void updateNowPlayingUi() {
        // The seek bar is looked up again on every call rather than reused.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Service state is shown only when the service plays this playlist; otherwise every
            // control falls back to the idle state below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Enable seekbar
                seekBar.setEnabled(true);

                // Update UI with nowPlaying info
                if (audioService.hasTrack()) {
                    // Set max to track duration
                    seekBar.setMax(audioService.getDuration());

                    // Update the track info
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // update seekbar and elapsed time
                    int position = audioService.getPosition();
                    // The title is replaced only when no view is cached or the stored text is null
                    // or the no-track text, so a now-playing update received by broadcast is not
                    // overwritten. The seek bar's maximum is the service duration and its progress
                    // the service position, so both use the service's own unit.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.format(position);
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update duration
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    String time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    // If audio is playing, check playback position again in a second
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater, which keeps rescheduling itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags act: they seek the service
                // when this playlist is playing, and the time label follows the thumb whenever a
                // service exists; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only handle user changes
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek only if the current playlist is playing
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // Position has changed, so update display
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, and returning here skips the idle
                // reset below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Disable seekbar
            seekBar.setEnabled(false);

            // Set progress to zero
            seekBar.setProgress(0);

            // Update status
            updatePlayPauseButtons(false);
            // Idle state: disabled seek bar, zero times, the no-track title, a visible time label
            // and redrawn rows.
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            // Update adapter values
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Update shuffle/repeat mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The activity's playlist takes the mode first and is shuffled when shuffle is switched
        // on; switching to sequential only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();

        // The service's playlist takes the same mode; it is shuffled only when there is no
        // activity playlist or when its order differs from the activity playlist's, so a playlist
        // shared by both and just shuffled above is not shuffled twice.
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only re-shuffle if the service playlist differs from the activity playlist
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // The mode is persisted by name, and getShuffleMode reads this stored value before any
        // playlist's own mode.
        SharedPreferences options = getPrefs();
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                editor.putString(prefsKeyShuffleMode, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        // The service is told directly, then the activity playlist; the preference written below
        // is what getRepeatMode returns afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences options = getPrefs();
        if (options != null) {
            SharedPreferences.Editor editor = options.edit();
            if (editor != null) {
                editor.putString(prefsKeyRepeatMode, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Start loading data
     */
    private void loadPlaylistFromCache(long maxAge) {
        // Create intent for playlist manager
        Intent intent = new Intent("com.ElraRia.Audio119432.PlaylistManager.action.LOAD", null,
                this, Audio119432_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // the receiver expand the playlist from resources. maxAge is passed through unchanged:
        // onCreate and onRestart use 86400000, and onCreate uses 0 when restoring a track info
        // dialog.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119432_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start service
        startService(intent);
    }

    private void adoptPlaylist(Playlist p) {
        // Determine if we should assign the loaded playlist
        if (audioService != null && p != null) {
            // Without a connected service or a loaded playlist nothing happens. When the service
            // holds a playlist that neither matches the activity's current one nor is the same
            // playlist as p, the method returns without handing p over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(p))
                        return;

                    // Find the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when that slot in p holds the service's current
                    // item; otherwise the item is looked up in p, first as an object and then by
                    // URI. Example: service on index 4 playing x.mp3, which sits at 6 in p, so
                    // slot 4 differs, indexOf gives 6 and p's current index becomes 6; when
                    // nothing is found p's index stays as loaded.
                    if (index == -1 || !p.isValidIndex(index) || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = p.indexOf(item);
                            if (index == -1)
                                index = p.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (p.isValidIndex(index))
                        p.setCurrentIndex(index);
                }

                // Copy playback state
                p.playbackState = audioService.getState();
            }

            // Assign the playlist
            audioService.setPlaylist(p);
            // Also reached when the service had no playlist; p then becomes the service's playlist
            // at position 0.
            audioService.startPosition = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119432.PlaylistManager.action.SAVE", null,
                this, Audio119432_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119432_playlist.json");

        // The playlist is handed to the manager through its static current playlist before the
        // SAVE intent starts, since the intent carries only the file name.
        Audio119432_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119432.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119432_PlaylistManager.class);

        // The builder gets no resource arrays here; their ids travel in the intent below, and the
        // built playlist is set as the manager's current playlist with the fixed id, modes and
        // owner class.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio119432/playlist_90";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();

        // Assign current playlist
        Audio119432_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Pass arrays to playlist manager
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119432_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119432_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119432_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119432_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119432_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file once done, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding the playlist
        startService(intent);

        // Show refresh icon
        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created on the first call and later playlists reach it through
        // setPlaylist, so the same adapter instance stays attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119432));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Every refresh scrolls back to the saved top row.
        restoreListScroll();

        // Start a pending track if the service isn't busy with this playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; && binds tighter than ||, so a stopped service plays even on this
                // playlist. Example: paused on this playlist gives no play, but autoPlayTrack is
                // still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh play the method returns here, leaving refreshPending
                // false.
                if (!refreshPending)
                    return;
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist)
                    playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Methods that handle activity layout
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio119432_activity_title);

        // Handle audio controls added in a standard way
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout defines, so R.id.play and the other
            // controls resolve below.
            controls.setInflatedId(View.NO_ID);
            // The controls stub is inflated with the shared music controls layout; when inflation
            // yields no view the stub is hidden.
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Attach listeners for play/pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Buttons are looked up after the stub is inflated, and any the layout lacks are skipped
        // rather than failing.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Handle prev/next and shuffle/repeat buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create layout manager for playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // recyclerView is used without a null check, so the layout must contain R.id.recycler;
        // setHasFixedSize(true) tells the RecyclerView that item changes do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set app title
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);

        // Track info dialog showing or being fetched
        boolean trackInfoPending;
        // Saved state restores the track info fields, the last bad URL, the title and the refresh
        // flags; trackInfoPending becomes true when a dialog was showing or a fetch was in
        // progress.
        if (savedInstanceState != null) {
            // Get fetching state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            // Get track info item
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Get progress state
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch intent's auto-play index is read only on a fresh start, so recreation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Start playlist using playlist manager
        if (!Audio119432_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the playlist type is decided from the resource arrays: an
            // expandable playlist is loaded from the manager's saved file, and a static one is
            // built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119432_track_types, R.array.Audio119432_track_files);
            if (playlistExpandable) {
                // Load from cache (ignore cache age when restoring track info)
                needRefreshAction = true;
                // Example: with no track info dialog involved the maximum age is 86400000; with a
                // dialog being restored it is 0.
                long cacheTime = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylistFromCache(cacheTime);
            } else {
                // Build a static playlist
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio119432/playlist_90";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio119432_track_files,
                        R.array.Audio119432_track_titles,
                        R.array.Audio119432_track_descriptions,
                        R.array.Audio119432_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                // The static playlist uses the same fixed id as expandPlaylist, and its modes come
                // from getShuffleMode and getRepeatMode, so the stored preferences apply.
                playlist = playlistBuilder.build();

                // Update the adapter
                refreshPlaylistAdapter();
            }
        }
        else {
            // When the manager is already busy its broadcast will deliver the playlist; only on a
            // fresh start is the expandable flag recomputed, since recreation restored it from the
            // saved state.
            if (savedInstanceState == null) {
                // Check type (used for save instance state)
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119432_track_types, R.array.Audio119432_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh indicator if playlist is being expanded
            if (Audio119432_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // Get rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Set initial colors
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here mirror those read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Dialog info
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The dialog's current scroll offset is read so onPrepareDialog can restore it
                // after recreation; when the dialog is not showing, the last stored value is kept.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the state of the shuffle mode menu
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // The submenu entry matching the current shuffle mode is checked each time the
                // menu is prepared.
                MenuItem selectedShuffleMenu = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleMenu != null) {
                    selectedShuffleMenu.setChecked(true);
                }
            }
        }

        // Set the state of the repeat mode menu
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Get the current selected value
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF's entry is the default; ONE_TRACK and ALL_TRACKS select their own entries.
                int selectedRepeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedRepeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                // Check the appropriate item
                MenuItem selectedRepeatMenu = submenu.findItem(selectedRepeatItemId);
                if (selectedRepeatMenu != null) {
                    selectedRepeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Settings --> Preferences
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    // Get/set play mode methods
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference comes first and defaults to OFF when unset; the playlist, the
        // service and finally OFF are consulted only when no preferences object is available.
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences options = getPrefs();
        // An unset key yields OFF's name, while a stored name that matches no constant makes
        // valueOf throw.
        return options != null
                ? Playlist.RepeatMode.valueOf(options.getString(prefsKeyRepeatMode, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode: stored preference, defaulting to SEQUENTIAL when
        // unset, then playlist, service and SEQUENTIAL only without a preferences object.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences options = getPrefs();
        return options != null
                ? Playlist.ShuffleMode.valueOf(options.getString(prefsKeyShuffleMode, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }
}
