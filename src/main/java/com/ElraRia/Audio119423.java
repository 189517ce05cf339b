/*
 * Runs an audio list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for offline copies, and asks Audio119423_PlaylistManager to
 * load, expand or save the playlist file. Updates arrive through three local broadcast receivers
 * that onStart registers and onStop removes. Their handlers replace the playlist field, sync it
 * into the bound service, and refresh the seek bar, time labels, title and the shuffle and repeat
 * indicators. Shuffle and repeat modes are kept in shared preferences and copied onto every
 * playlist that arrives. Context menu actions set a track as ringtone, notification or alarm after
 * permission checks, share or cache it, or open a track info dialog whose contents are carried
 * across rotation in the saved instance state.
 */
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio119423 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance uses the same checker; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker materialThemeChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color last passed to onToolbarSwatchReady, painted onto the music controls bar
     * there.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate fills it from ThemeResolver, and both share paths use
     * the resolved name as fallback text when a track gives no text.
     */
    int themeId = -1;

    /**
     * These codes serve twice: as request codes for the storage permission, and as the selector
     * that requestSoundSetup and onRequestPermissionsResult map to a RingtoneManager type
     * (ringtone, notification, alarm).
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; its return is handled in
     * onActivityResult, which then resumes the stored sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * The sound request and track position waiting on a permission answer. -1 in both means
     * nothing is pending; every grant, refusal, cancel and completion path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showDialog
     * and removeDialog address them by these values.
     */
    static final private int DIALOG_TRACK_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track position in the item id, and onContextItemSelected switches on the group to pick the
     * action.
     */
    static final int MENU_SET_RINGTONE = 1;
    static final int MENU_SET_NOTIFICATION_SOUND = 2;
    static final int MENU_SET_ALARM_SOUND = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_INFO = 6;
    static final int MENU_BUFFER = 11;
    static final int MENU_DOWNLOAD_FOR_OFFLINE = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_RESET = 18;
    static final int MENU_DELETE = 19;

    /**
     * Keys of the instance state bundle; onSaveInstanceState writes each of these and onCreate
     * reads it back under the same key after a rotation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys in the activity's own preferences from getPreferences, a different file from the one
     * getPrefs opens for the modes.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Keys in the getPrefs file. The stored values are enum constant names, turned back into modes
     * with valueOf.
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String START_PROGRESS_ON_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Set true while the activity hands over a configuration-change instance, and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever refresh is not
     * offered. progressRunning records a spinner request made while this is null so
     * onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    /**
     * True when the track lists can be expanded; onCreateOptionsMenu keeps the refresh item only
     * in that case.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the manager rather than straight from resources; decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onStart
     * creates and registers the missing ones, onStop unregisters and nulls them, so a repeated
     * onStart never registers twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache service connects; null before that, and the context menu actions fall
     * back to service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The running sync pass started on cache connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches for the context menu entries and the share action; each one is tested both
     * when the menu is built and again when its item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * autoPlayTrack holds a track index to start once the playlist and the service are both ready,
     * -1 for none; autoPlayPending asks the same for track 0. Whichever of onServiceConnected or
     * updateRecycler finds both ready first consumes and clears the request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean cacheServiceBound;

    /**
     * The playlist shown in the list. It is replaced on each load or expansion and, when the
     * service already holds the same playlist, by the service's own object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * One Toast object reused by showToast, so a new message replaces the text on screen instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * ARGB tints for the player icons; applyToolbarColor overwrites both once the toolbar colors
     * are known.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * bindingRequested stops onStart and playTrackAt from issuing another bindService while one is
     * already in flight; onStop resets both flags after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private AudioService audioService;

    /**
     * Next visibility the blink runnable applies to the current time label; flipped on each run.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread;
     * track info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True while the track info dialog is meant to be on screen. It is saved across rotation, and
     * onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Content of the track info dialog, written by fillTrackInfo or TrackInfoListener, read by
     * onPrepareDialog, and saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched. Non-null means a fetch is in progress; it is put in
     * the bundle so that onCreate treats the dialog as open when choosing the playlist age limit.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info page failed with a URL or connection error; hasChangedUrl
     * compares against it. volatile, so a write from any thread is visible to the thread that
     * reads it next.
     */
    volatile String lastBadUrl;

    /**
     * Receives the AudioService binding. On connect it refreshes the player bar, then reconciles
     * the displayed playlist with the service's, then serves any pending auto-play request, and
     * finally redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of a reference held by the binder; each later step tests
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The player bar is refreshed first so the seek bar, times and title follow the
            // service even before any playlist has loaded.
            refreshPlaybackUi();

            // A track left paused on this playlist shows its time blinking again, as it did before
            // the screen was left.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service already holds a non-empty playlist with the same identity, the screen
            // adopts the service's object, so both sides see the same current index and playback
            // state. Otherwise this screen's playlist is pushed into the service. In both cases
            // autoplay is switched off so binding alone never starts sound.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update list.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter exists only after updateRecycler has run; until then the new
                        // playlist is picked up when the adapter is created.
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with the displayed one,
                    // starting from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific index wins over the plain auto-play flag, and both are cleared so the
                // request runs only once. Example: a launch intent with AutoPlayTrack 3 plays
                // track 3 here and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the last object until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding and starts a cache sync pass for the displayed
     * playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The cache service is pointed at audio_cache.dat and given Audio119423_cache.dat
            // through mergeAndDeleteCache before the sync task starts, so the sync reads the state
            // left by both calls. The task needs its activity field set before execute, since
            // doInBackground reads everything through it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119423_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119423.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;

            // The loader reference is dropped when the cache service goes away.
            Audio119423.this.playlistLoader = null;
        }
    };

    // Toggles the current time view to make it blink.
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    // Each run flips the label's visibility; the Blinker decides when run is
                    // called. The null check covers runs before the label has been looked up or
                    // after it was cleared.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });

    /**
     * Polls the service once a second while it plays, rescheduling itself on the seek bar. As soon
     * as isPlaying returns false it stops rescheduling, and refreshPlaybackUi posts it again when
     * playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTimeOf(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The next tick is scheduled only while sound plays, so a pause or stop ends the
                // loop after one more update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * False when either the service or the playlist is missing; otherwise defers to
     * Playlist.isSamePlaylist. Most UI updates test this, so a service busy with another screen's
     * playlist leaves this player bar untouched.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean samePlaylist = false;

        if (audioService != null && playlist != null) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return samePlaylist;
    }

    /**
     * Requires a bound cache service and a non-empty name; the full path comes from the service
     * and its existence is checked on disk each call.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds the dialog text for a live stream. With a real result the title becomes the item
     * title, two line separators, then the song title when there is one; the stream block lists
     * online status, current and unique listeners, peak, maximum and bitrate on five lines. A null
     * or empty result leaves just the item title and no stream block. Artist, album and year are
     * always cleared for streams.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // The test against DownloadResult.empty() compares object references, so only the very
        // object that empty() returns counts as the empty case.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // Status reads online for any non-zero status value and offline for 0.
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from download callbacks and from failure paths. It clears the in-flight markers at
     * once, then posts the dialog work to handler so removeDialog and showDialog run on the main
     * thread whatever thread called it.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Order inside the runnable: the progress dialog goes first, the fields are filled,
            // the scroll offset is reset to the top, and only then is the info dialog shown so
            // onPrepareDialog sees the new text.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Pushes a freshly loaded playlist into the service while keeping the service's current track.
     * If the service holds a different playlist identity nothing changes. If it holds the same
     * identity with different contents, the current index is carried over or searched for.
     * Example: the service reports index 4 playing track X, and the loaded list has X at 2; item 4
     * is not X, indexOf finds 2, and the loaded list's current index becomes 2.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    // A different identity belongs to another screen's playlist; returning here
                    // also skips the setPlaylist call below, so that playback is left alone.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is kept while the loaded playlist's item at that index
                    // is the track the service reports as current. A value of -1, or a mismatch,
                    // starts a search in the loaded playlist.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the loaded list has an item there and
                    // it is the same track; otherwise the track is searched by object, then by
                    // uri.
                    if (newIndex == -1 || !loadedPlaylist.isValidIndex(newIndex) ||
                            !AudioItem.areSame(loadedPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Get track index.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = loadedPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index still -1 after both searches leaves the loaded list's own current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(newIndex)) {
                        loadedPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Keep playback state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Reached both after the identity checks and when the service had no playlist at all,
            // which simply receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * displayed one and is synced into the service, a missing file triggers expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field changes: true when the service has no
                // playlist or holds one with the old displayed playlist's identity, meaning the
                // new list may take over playback.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get current repeat and shuffle modes and copy them to the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes from preferences override whatever the loaded file carried, so the
                // user's last choice survives a reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static current playlist, not through
                // the intent; a null there leaves the screen as it was.
                Playlist loadedPlaylist = Audio119423_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the list is redrawn so the rows show the current index the
                    // service is really on.
                    syncServicePlaylist(playlist);

                    updateRecycler();

                    // Update player buttons.
                    updateIndicators();

                    // Save playlist.
                    savePlaylist();

                    // Hands the new list to the service again when it was following the old one,
                    // and resets the start position to 0.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update player state.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so a new list is built by expansion; its
                // PLAYLIST_EXPANDED broadcast comes back to this receiver.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for a loaded playlist, without saving here; expandPlaylist
                // already asked the manager to save after expanding.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get current repeat and shuffle modes and copy them to the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio119423_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateRecycler();

                    // Update player buttons.
                    updateIndicators();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after any expansion answer, even one with no playlist.
                stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119423.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus constant name, since valueOf throws
                // on any other text. Only ERROR_EXPANDING stops the refresh spinner; other errors
                // change nothing on screen.
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus itemStatus = PlaylistStatus.valueOf(status);
                    switch (itemStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player bar. Every broadcast is dropped while the
     * service plays a playlist other than the displayed one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Tested before the action is read, so state, position, text and errors from another
            // screen's playback never reach this screen.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException when it is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the time to 0:00 before
                    // the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is cleared unless it already shows the no-track text, so a stop
                    // leaves a blank title instead of the last track's name.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the seek bar maximum from the new duration and
                    // restarts the once-a-second polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // A paused track keeps the pause state visible by blinking the current time
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on every state change so their play and pause marks follow the
                // service.
                RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                if (itemAdapter != null) {
                    itemAdapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTimeOf(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked while the service is stopped and the title is not
                // the no-track text, matching the Stopped case above; an empty or missing text
                // shows the no-track string instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the key audio_event from a lower-cased literal and a suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing, on a background thread. The activity field must be set before execute.
     * The result is true when any record changed, so onPostExecute redraws the list once instead
     * of after every update.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio119423 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The playlist reference is read once, so a playlist replaced during the pass does not
            // change the items walked.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once so the whole pass uses one answer on whether downloads may start.
                boolean allowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service the current track is AudioItem.empty(),
                    // which the per-item matches test compares against.
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);

                            // Records without a downloaded entry skip the file checks and go
                            // straight to the play state labelling below.
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry keeps its flag only while its cached file exists;
                                // otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state comes from the record fetched above, before any update
                                // made in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is on-demand. Items still marked PLAYING or
                                // STREAMING that are not the service's current track on this
                                // playlist are set to STOPPED.
                                if (allowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is labelled from live state: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves its record alone. This labelling runs whether or not the item
                            // has a downloaded record.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file against flag reconciliation
                    // runs; play states are left untouched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed changed flag returned by doInBackground.
            Boolean changed = (Boolean) result;
            // A pass cancelled in onStop does not redraw a list that may belong to a stopped
            // screen.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A named private preferences file, separate from getPreferences, holding the repeat and
     * shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL. A stored text that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then SEQUENTIAL are used only
     * when getSavedShuffleMode returns null, which happens when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * A missing key gives OFF. A stored text that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: stored mode, then the playlist's, then the service's, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Scrolls to the row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index when
     * a playlist exists. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list, and that is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then puts both the bar and the time label back
     * to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Below API level 23 (M) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Guarded so the call is harmless if the blinker were absent.
     */
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and every other state report false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Creates the adapter on first use, with the activity as item click and context menu listener,
     * or swaps the adapter's playlist. It then restores the saved scroll position and serves a
     * pending auto-play request if the service is bound.
     */
    private void updateRecycler() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls reuse it so its view holders survive a
        // playlist swap.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio119423);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data, so the saved row exists when the list scrolls to
        // it.
        restoreListPosition();

        // Without a bound service the request stays pending for onServiceConnected to serve.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service has a track, or is paused on another
                // playlist; in every case the request is consumed so it does not fire again.
                if (audioService.hasTrack() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.hasTrack() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the index on the displayed playlist and, if the adapter has an item at that position
     * and the service is bound, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. Nothing is sent when the adapter or service is missing, but the index still
     * moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item is checked rather than the playlist's, so a position the list does
        // not show plays nothing.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startService keeps the service running after the activity unbinds; the binding only
            // delivers live updates to this screen.
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(service);

            // Clearing the cached title view makes the next refreshPlaybackUi fetch the
            // now-playing text instead of keeping the previous title.
            trackTitleView = null;

            // Bind the service to receive updates while in foreground.
            if (!serviceBound) {
                // The early return leaves the UI refresh to onServiceConnected, which runs once
                // the binding is made.
                bindingRequested = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound: the player bar is refreshed right away.
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the request first, so both the rationale dialog and the permission result can find
     * it. With WRITE_EXTERNAL_STORAGE granted it calls setTrackAsSound at once with the
     * RingtoneManager type for the code and clears the pending pair; a code other than the three
     * sound requests does nothing.
     */
    private void requestSoundSetup(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        int res;
        // Storage is needed first because the sound file is written to external storage by the
        // ringtone service.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again after the user confirms.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code read here is whatever pendingRequestCode holds when the
                                // button is tapped, which is the one stored by the call that
                                // opened this dialog unless a newer request replaced it.
                                ActivityCompat.requestPermissions(
                                        Audio119423.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Both the negative button and any other button clear the pending
                                // request, as does a cancel below.
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                // The dialog returns at once; everything else happens in the listeners above or in
                // onRequestPermissionsResult.
                showConfirmDialog(message, dismissListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The result arrives in onRequestPermissionsResult(), so the
                // pending request data is kept until then.
            }
        } else {
            // The request code picks the sound type: ringtone, notification or alarm.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    res = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackPosition, res);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    res = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackPosition, res);
                    break;
                case SET_ALARM_REQUEST:
                    res = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackPosition, res);
                    break;
            }

            // The request was served directly, so nothing waits on a permission callback.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Explains the need and, on yes, opens the system write-settings screen for package
     * com.ElraRia. The stored request and position are resumed by onActivityResult if the grant
     * was given there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        // Negative and positive buttons share one listener that switches on the button value.
        showConfirmDialog(message, dismissListener, cancelListener);
    }

    /**
     * Shared confirm dialog: yes and no go to the same click listener, and back or outside touch
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dismissListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, dismissListener)
                .setNegativeButton(android.R.string.no, dismissListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with an empty text, then its text is replaced on each
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and telephony for ringtones. Each failure shows a long toast and stops. Success passes the
     * item, the playlist folder and the sound type to SetRingtoneService, whose replies reach
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    // A live stream has no finite file to install, so it is refused with a message
                    // naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The folder travels with the item so the service can locate items stored
                    // under a playlist folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Converts the service's position or duration into display text through TimeFormatter.
     */
    private static String formatTimeOf(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up lazily, because onStop clears cached views and the player layout is
     * inflated from a stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is kept even if the view is missing; other code compares it with the no-track
     * text and it is saved across rotation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A playing flag counts only when the service plays this screen's playlist. The two buttons
     * are always set opposite: one VISIBLE, the other GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the player bar in line with the service. With no service or another playlist it
     * disables the seek bar, zeros both times, shows the no-track text and stops blinking.
     * Otherwise it sets the maximum, title, position and total, starts polling while playing, and
     * installs the seek listener.
     */
    private void refreshPlaybackUi() {
        // Looked up again each time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Without a service, or with another playlist in it, the bar shows nothing playing even if
        // sound is coming from elsewhere.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
            if (itemAdapter != null) {
                itemAdapter.notifyDataSetChanged();
            }
        } else {
            // The seek bar becomes draggable only when the service plays this playlist.
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                int position;
                String formattedTime;

                // The maximum equals the duration, so the progress the user drags to is passed to
                // seekTo unchanged.
                seekBar.setMax(duration);

                // The now-playing text is fetched only when no title is shown yet or it reads
                // no-track, so an error message already in the title is kept.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // The position is read fresh from the service; -1 shows as 0:00.
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    formattedTime = formatTimeOf(position);
                } else {
                    seekBar.setProgress(0);
                    formattedTime = "0:00";
                }
                setCurrentTimeText(formattedTime);
                // Reset so the total reads 0:00 when the duration is -1.
                formattedTime = "0:00";

                duration = audioService.getDuration();
                if (duration != -1) {
                    formattedTime = formatTimeOf(duration);
                }
                setTotalTimeText(formattedTime);

                // Starts the polling loop; progressRunnable ends it by itself once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; setProgress calls from polling arrive with
                    // fromUser false and are ignored. When another playlist plays, the drag moves
                    // only the label.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTimeOf(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The buttons follow the service's playing flag, filtered again by
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Both indicators use the modes from getShuffleMode and getRepeatMode, so they follow the
     * stored preferences first.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint; every other mode resets the
     * drawable to the shuffle icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the displayed playlist, shuffling it when turned on, and to the
     * service's playlist, then redraws the indicator, stores the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is handled separately because it can differ from the displayed
        // one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only shuffle service playlist if it does not contain the same
            // tracks as shown.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator is updated from the argument, not from preferences, since the stored value
        // is written just after.
        updateShuffleIndicator(shuffleMode);

        // Save to preferences.
        SharedPreferences prefs = getPrefs();
        // Committed under PLAYLIST_MODE_KEY, which getShuffleMode reads first, so the mode is
        // reapplied to the next loaded playlist.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
     * with the active tint; ALL_TRACKS uses the plain icon with the active tint. Any other value
     * gets the plain icon and the inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the displayed playlist, redraws the indicator, commits
     * the mode under REPEAT_MODE_KEY and shows the toast when given one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode directly, unlike shuffle, which goes through the service's
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save to preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Needs both the blinker and the time view. It ends with the view visible, so stopping
     * mid-blink never leaves the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no color was given: the toolbar theme's primary text color is used if the theme
     * attribute resolves, otherwise the current activeIconColor stays. Play, pause, previous,
     * next, title and times take the active color; shuffle and repeat start with the inactive one
     * until their indicators are updated.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }

        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme exists.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are reset to inactive here, and updateIndicators later tints the one
        // whose mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for messages. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType) {
        String type;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return type;
    }

    /**
     * Builds the text shared for a track. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)"; only a title gives "Song"; a remote item also gets a space and its uri
     * appended. With no title the uri alone is used, and with neither the text is empty. The
     * result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Tags go in brackets, separated by commas, in the order artist, album, year,
                // skipping any that are empty.
                boolean hasTags = hasArtist || hasAlbum || hasYear;
                if (hasTags) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = item.title;
                }

                // The uri is appended only for remote items, so a shared local track never exposes
                // a device path.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri itself is the text, and the remote check is skipped.
                nowPlayingText = item.uri;
            }
        }

        // Formatted even for a null item, where an empty string is passed in.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Hands the manager a playlist built from an expander with id, source, modes and owner class,
     * then sends EXPAND with the four resource arrays and the JSON file name and asks for a save
     * afterwards. The answer returns as PLAYLIST_EXPANDED or ERROR, and the refresh spinner starts
     * at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119423.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119423_PlaylistManager.class);

        // The modes come from getShuffleMode and getRepeatMode so the expanded list starts with
        // the user's current choices.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio119423/playlist_78";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager reads the playlist from its static current playlist, so it is set before the
        // EXPAND intent is sent.
        Audio119423_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119423_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119423_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119423_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119423_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119423_playlist.json");
        // Saving after expansion means the next start can load the file instead of expanding
        // again.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner waits in progressRunning if the options menu is not built yet.
        startRefreshAnimation();
    }

    /**
     * Sends SAVE for the displayed playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119423.PlaylistManager.action.SAVE",
                null, this, Audio119423_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119423_playlist.json");
        // The playlist travels through the manager's static current playlist, not the intent, so
        // it is set before the service handles the action.
        Audio119423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends LOAD for the JSON file. maxAge is in milliseconds: 86400000 used by callers is one
     * day, and 0 is passed when a track info dialog is pending. The reply comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ElraRia.Audio119423.PlaylistManager.action.LOAD",
                null, this, Audio119423_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119423_playlist.json");
        // The manager compares the file's age against this value.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With the refresh item available the spinner replaces its icon now; otherwise progressRunning
     * asks onCreateOptionsMenu to start it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressRunning = false;
        } else {
            // Start once the refresh action is available.
            progressRunning = true;
        }
    }

    /**
     * Clears both the spinner and a pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action as group id and the track position as item id, which
     * onContextItemSelected splits again. The info entry appears only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) ||
                !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Devices without telephony never see the ringtone entry, matching the refusal in
        // setTrackAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Title reported for analytics, taken from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return materialThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here. resultCode is not used; the grant is checked
     * again with canWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // With the grant, the stored pair resumes through requestSoundSetup, which may
                    // still ask for the storage permission.
                    if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        requestSoundSetup(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons. Play, pause and stop go to the service by intent,
     * previous and next go to the service only for this playlist, and the indicator buttons cycle
     * the modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the displayed playlist to the service and starts its current index, or 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start playing using current playlist.
                Intent service = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // The current index is sent explicitly so the service starts at the row the screen
                // shows as current.
                service.putExtra("com.ElraRia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(service);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent without a playlist check, so they act on whatever the
            // service plays.
            if (audioService != null) {
                Intent service = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent service = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(service);
            }
        } else if (id == R.id.prev) {
            // With this playlist in the service, previous goes to the service; otherwise only the
            // displayed index moves and the rows redraw, without any sound.
            if (isPlayingCurrentPlaylist()) {
                Intent service = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(service);
            } else {
                // Moving the index locally means a later Play starts from the newly chosen row.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: service action for this playlist, local index change with
            // MANUAL as the reason otherwise.
            if (isPlayingCurrentPlaylist()) {
                Intent service = new Intent(audioService.getNextAction(),
                        null, Audio119423.this, audioService.getClass());
                startService(service);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast for
            // each.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track position from onCreateItemContextMenu and the group id is the
     * action; an item id of -1 goes to the superclass. Each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        // -1 marks an item that carries no track position.
        if (menuId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group decides the action; getItem is called with the position for most of them.
        int groupId = menuItem.getGroupId();

        AudioItem audioItem;
        Intent intent;

        switch (groupId) {
            // The info request only records the item and shows the progress dialog;
            // onPrepareDialog starts the fetch.
            case MENU_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        // Recorded before showDialog, because onPrepareDialog reads it during that
                        // call.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The write-settings grant comes first; without it the user is sent to the system
            // screen and the request resumes from onActivityResult.
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetup(SET_RINGTONE_REQUEST, menuId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, menuId);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetup(SET_NOTIFICATION_REQUEST, menuId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, menuId);
                    }
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundSetup(SET_ALARM_REQUEST, menuId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, menuId);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    // The intent stays null on any failure, so the share sheet opens only for a
                    // found item.
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // Empty text falls back to the listening_to string filled with the
                            // theme's name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds a play intent for this track and wraps it in a PendingIntent for the cache
            // service to fire once the audio is ready, together with a second PendingIntent that
            // reloads the playlist file. With a bound cache service it calls downloadWithOptions;
            // otherwise it sends a DOWNLOAD intent with AUTOPLAY true.
            case MENU_BUFFER:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuId);
                    // Only cache on-demand audio.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so it is
                        // not matched to and replaced by another PendingIntent for the same
                        // service.
                        int requestId = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        // Targets AudioService directly, since the bound service may be absent
                        // when the PendingIntent fires.
                        intent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.ElraRia.extra.TRACK_INDEX", menuId);
                        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }

                        intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119423_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.ElraRia.extra.TITLE", itemTitle);
                        }

                        // The load intent lets the service rebuild the playlist from the file if
                        // this screen is gone by then.
                        Intent loadIntent = Audio119423_PlaylistManager.createLoadIntent(
                                this, "Audio119423_playlist.json");
                        intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));

                        // Only a non-null PendingIntent leads to a download; a null one shows the
                        // service error toast instead.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestId,
                                intent,
                                0);
                        if (pendingIntent != null) {
                            // Without the bound service the same request goes as an intent, which
                            // starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download as caching, but with AUTOPLAY false, so nothing plays when it
            // finishes.
            case MENU_DOWNLOAD_FOR_OFFLINE:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuId);
                    // Only download on-demand audio.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is silently
            // dropped.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case 15:
                playTrackAt(menuId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the position is
            // valid. The position itself is not sent, so the service pauses or stops whatever
            // track it is on.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist && playlist.isValidIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist && playlist.isValidIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinds the saved position to 0: in the service as well when this playlist is
            // playing, and in the cache record whenever the cache service is bound.
            case MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean refreshUi = false;

                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isPlayingCurrentPlaylist && playlist.isValidIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(menuId), 0);
                        }
                        refreshUi = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(menuId), 0);
                            refreshUi = true;
                        }
                    }

                    if (refreshUi) {
                        RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly through the bound service, or by a DELETE intent
            // otherwise.
            case MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the controls, buttons and list, restores the saved state, and then decides how the
     * playlist is obtained. If the manager is idle and the lists can expand, the saved file is
     * loaded; if they cannot, the playlist is built straight from resources. While the manager is
     * busy only the flags are set. The toolbar colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119423_activity_title);

        // The player controls are inflated from a stub, so their views exist only after this
        // block.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With an inflated id of View.NO_ID, the inflated layout keeps the id of its own
            // root view instead of taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);

            View stubView = viewStub.inflate();
            // With no view inflated the stub is hidden.
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every button uses the activity as click listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Used without a null check, so the layout set by setContentView must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept if already set, otherwise resolved once here.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean showTrackInfoNow;
        // Restores track info state, title text, spinner and refresh flags, and the pending
        // auto-play index from a rotation.
        if (savedInstanceState != null) {
            showTrackInfoNow = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = showTrackInfoNow;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            // A fetch in progress at save time counts like an open dialog when the playlist age
            // limit is chosen below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            if (pendingTrackInfoItem != null) {
                showTrackInfoNow = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The title is set at once so it is not blank before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running continues once the options menu is rebuilt.
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_ON_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            // Only an auto-play request not yet served comes back; the intent extra is read on a
            // fresh start alone, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState.getInt(AUTO_PLAY_TRACK_KEY, -1);
        } else {
            showTrackInfoNow = false;
        }

        // Read only on a fresh start, so the launch request is served once.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track index can request auto-play in this screen.
        autoPlayPending = false;

        // Skip the playlist state check while the playlist manager is
        // loading or expanding.
        if (!Audio119423_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists come from the manager and are reloaded from the file; others are
            // built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio119423_track_types,
                    R.array.Audio119423_track_files);
            // An expandable list gets the refresh action in the options menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load playlist regardless of its age if a track info
                // dialog is being shown.
                long maxAge = 86400000L;
                // A pending or open track info dialog accepts a file of any age, so the item it
                // refers to comes back without an expansion.
                if (showingTrackInfo || showTrackInfoNow) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Fixed lists are built synchronously and shown at once, with no manager round
                // trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119423/playlist_78";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio119423_track_files,
                        R.array.Audio119423_track_titles,
                        R.array.Audio119423_track_descriptions,
                        R.array.Audio119423_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The user's stored modes are applied before the list is drawn.
                playlist = resourceBuilder.build();

                updateRecycler();
            }
        } else {
            // After a rotation the saved flags already hold these values, so they are worked out
            // again only on a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(
                        this,
                        R.array.Audio119423_track_types,
                        R.array.Audio119423_track_files);
                playlistExpandable = refreshNeeded;
            }

            // An expansion already running shows the spinner; its PLAYLIST_EXPANDED broadcast will
            // bring the playlist.
            if (Audio119423_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume to the stream of music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A content ad is placed in the layout's ad container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // The rotation is read from the window's default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Builds the managed dialogs. The activity keeps each one until removeDialog and calls
     * onPrepareDialog before every show, so the content is filled there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so the saved state no longer
                                // reports the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface i) {
                        // Cancelling stops the running fetch and drops the dialog so a later
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio119423.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Adds the share action as always visible when enabled and keeps the refresh item only when
     * refresh is offered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action disabled the item is removed, not just hidden.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when refresh is offered, and a spinner requested earlier is
        // started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad again when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Stops any running info fetch, so its callback no longer fires for a closing screen, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays false for the two shuffle items and for repeat items without a playlist, so
     * those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;

        int id = menuItem.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Reports that there is no current track to jump to.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so updateRecycler restores it after the expansion
            // arrives.
            saveListPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            // Repeat items need a playlist; without one the choice is not stored.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text plus the uri of a remote track,
            // or from the displayed current item when the service has no track, or from the theme
            // name as a last fallback.
            String text = "";
            // The no-track string is never shared as a title.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track, the displayed current item is used through
                // buildNowPlayingText.
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Falls back to the theme's name so the share sheet never opens with empty text.
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ThemeResolver.getName(this, themeId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle items apply the mode without a toast.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.stop) {
            // Stop reaches the service only when bound, but the item counts as handled either way.
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        // Items not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position is saved each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved after super.onPause.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the track info fields, or starts the fetch when the progress
     * dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional row (artist, album, year, stream details, description) shows its
                // heading, rule line and text only when the text is non-empty, and hides all three
                // otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    // The same show-or-hide pattern repeats for each row below.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // The description row also restores the scroll offset saved before a rotation.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Only the description row touches the scroll view, so without a
                            // description the offset is not restored.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; before layout the view
                                // has no height and the offset would be clamped to the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Three sources: a live stream's info page through Downloader, an asset's file
            // descriptor through AssetInfoTask, or a remote uri through RemoteInfoTask. Each
            // stores its task in trackInfoTask so the dialog's cancel and onDestroy can stop it. A
            // null item shows an error toast instead.
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the posted runnables below see the same item even
                // after the field is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream's page is fetched only when its URL differs from
                        // lastBadUrl. Otherwise the dialog opens with DownloadResult.none(), with
                        // no stream details.
                        if (hasChangedUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            LiveTrackInfoListener listener = new LiveTrackInfoListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // On-demand items go to tag readers whose results come back through
                        // TrackInfoListener.
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        // Assets are read through the asset manager; anything else is treated as a
                        // remote uri.
                        if (item.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(listener);
                            trackInfoTask = t;
                            try {
                                String uri = item.uri;
                                // A playlist folder prefixes the asset path. Example: folder audio
                                // and uri a.mp3 give audio/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetManager assets = getAssets();
                                // openFd throws IOException for a missing asset or for one stored
                                // compressed, which it cannot map to a file descriptor.
                                t.execute(assets.openFd(uri));
                            } catch (IOException e) {
                                // On failure the dialog still opens, with just the item's title
                                // and description.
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
                            }
                        } else {
                            // Remote items are read by uri on the task's own thread.
                            RemoteInfoTask t = new RemoteInfoTask(listener);
                            trackInfoTask = t;
                            t.execute(item.uri);
                        }
                    }
                } else {
                    // No item: the progress dialog is removed and a toast explains it, posted so
                    // it runs after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio119423.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unknown mode check the off item.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a grant as the first result proceeds to setTrackAsSound with the stored position. The
     * pending pair is cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after the work, since setTrackAsSound reads pendingTrackPosition above.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * On return from the stopped state an expandable list is refreshed: an EXPANDED manager status
     * starts a new expansion, and SAVED starts a load of a file up to one day old; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed lists built from resources need no refresh.
        if (playlistExpandable) {
            AdLoader.reset();
            // The manager's status tells what it did last for this playlist.
            PlaylistStatus status = Audio119423_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that a configuration change is in progress before the superclass builds the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the failed stream URL, the
     * dialog flag and its content, the spinner and refresh flags, the pending auto-play index and
     * the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-flight fetch writes the item; onCreate then gets null otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ON_ACTION_READY_KEY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        // An unserved auto-play index survives rotation; a served one is already -1.
        outState.putInt(AUTO_PLAY_TRACK_KEY, autoPlayTrack);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service with a START intent, at most once at a time thanks to
     * bindingRequested, binds the cache service, registers the three receivers, then refreshes the
     * player bar. The connection callbacks later finish what needs the services.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a changed preference takes effect after leaving and returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked because onServiceConnected may not have run yet for a bind
        // already sent by playTrackAt.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service triggers the merge and sync in cacheServiceConnection each
        // time the screen starts.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only if onStop removed the previous one, so each receiver is registered at
        // most once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state now with whatever service reference is held; the connection
        // callback refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in order: saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopTitleBlink();
        // Saves only when the manager is not already saving or expanding, so a save does not
        // overlap one in progress.
        if (playlistExpandable && !Audio119423_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the item loop at its next check and keeps onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver is nulled after unregistering, which lets onStart register a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next refreshPlaybackUi and setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears a pending spinner request, so a later menu rebuild does not restart it.
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar colors once they are known.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 leaves the controls bar background as it is.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Applied even when the background is unchanged; -1 falls back to the theme's text color.
        applyToolbarColor(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns false for a null URL or one equal to lastBadUrl; when lastBadUrl is null, every
     * non-null URL counts as changed.
     */
    boolean hasChangedUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Handles a live stream's info download: success opens the info dialog through showTrackInfo,
     * and a URL or connection error records the URL in lastBadUrl so the next request for that
     * stream skips the download.
     */
    class LiveTrackInfoListener implements Downloader.DownloadListener {
        Audio119423 activity;
        private AudioItem audioItem;

        LiveTrackInfoListener(Audio119423 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        /**
         * showTrackInfo posts its work to the main thread, so this callback may run on any thread.
         */
        @Override
        public void onDownloaded(DownloadResult result) {
            if (activity != null) {
                activity.showTrackInfo(audioItem, result);
            }
        }

        @Override
        public void onError(String url, int code) {
            // An unreachable server (-1) or a malformed URL (-3) is kept, so that stream is not
            // asked again.
            if (activity != null && (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION)) {
                // Other error codes leave lastBadUrl as it was, so the stream is tried again next
                // time.
                activity.lastBadUrl = url;
            }
        }
    }

    /**
     * Fills the track info dialog of its activity from the tags read for an on-demand item,
     * local or remote.
     */
    class TrackInfoListener implements com.ElraRia.TrackInfoListener {
        Audio119423 activity;
        private AudioItem audioItem;

        /**
         * Holds the activity and the item whose tags are being read.
         */
        TrackInfoListener(Audio119423 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            if (activity != null) {
                // Dialog 3 goes before dialog 2 shows. Without tags (null) the artist, album
                // and year are cleared.
                activity.trackInfoTask = null;
                activity.pendingTrackInfoItem = null;
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // The title comes from the playlist item, not the tags, and stream details are
                // cleared because they apply only to live streams.
                activity.trackInfoTitle = audioItem.title;
                activity.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                activity.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                activity.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = audioItem.description;
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        }
    }
}
