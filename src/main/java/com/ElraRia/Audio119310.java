/*
 * Runs the screen that lists an audio playlist and drives playback through a bound AudioService,
 * with a bound AudioCacheService that tracks which tracks are stored on disk. The playlist is
 * either built here from the track resource arrays or, when those arrays call for expansion,
 * loaded or expanded by the playlist manager service, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver and replace the playlist field. Playback state returns the same way
 * through AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause
 * buttons only while the service holds this screen's playlist. Services are bound and receivers
 * registered in onStart and released in onStop, so service fields can be null or stale outside
 * that window. Ringtone, notification and alarm requests pass a write-settings check and a storage
 * permission check, with the request parked in pendingPermissionGroup and pendingPermissionItem
 * until a result comes back.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Implements three listener interfaces so the control buttons and the playlist adapter all call
 * back into this one object; onCreate passes this to every control button, and refreshPlaylistView
 * passes it for three of the adapter's constructor arguments.
 */
public class Audio119310 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returned as the analytics activity type and, lowercased with a suffix, by getEventName; with
     * the current value the event name is audio_event.
     */
    private static final String EVENT_NAME_BASE = "Audio";

    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back; both sides use these
     * constants, so a renamed key stays in step as long as neither side switches to a literal.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Stores lastBadUrl, the stream address whose metadata fetch last failed, so isNewUrl still
     * skips that address after the activity is recreated.
     */
    private static final String KEY_LAST_404_HTML = "LastBad7Html";
    private static final String KEY_SHOWN_TRACK_INFO_YET = "ShowingTrackInfo";
    /**
     * Stores pendingTrackInfoItem; when onCreate finds it, it treats track info as still pending,
     * which makes it ask for a saved playlist with a maximum age of zero.
     */
    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The six texts shown in the track info dialog; they are saved whether or not the dialog is
     * open, so onPrepareDialog can refill the dialog from these fields after recreation.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Id given to both playlists this class builds with PlaylistExpander, in expandPlaylist and in
     * onCreate.
     */
    private static final String PLAYLIST_URI = "Audio119310/playlist_50";
    /**
     * File name passed to the playlist manager on load, expand and save, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio119310_playlist.json";
    /**
     * On cache connect, SHARED_CACHE_FILENAME becomes the cache service's current file and the
     * screen-specific CACHE_FILENAME is merged into it and deleted, so entries recorded in the
     * per-screen file end up in the shared one.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Audio119310_cache.dat";

    /**
     * Intent extra keys read by the audio and cache services; the string here and the one on the
     * receiving side must match exactly, or the receiving side finds the extra absent.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ElraRia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ElraRia.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ElraRia.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.ElraRia.PlaylistManager.extra.FILENAME";
    /**
     * Action for starting AudioCacheService when no cache service is bound, used both for
     * cache-and-play and for plain caching; when the service is bound its methods are called
     * directly instead.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.ElraRia.AudioCache.action.DOWNLOAD";

    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * ringtone request only when this code comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the managed dialog callbacks: showing DIALOG_TRACK_INFO_PROGRESS is what
     * starts the metadata fetch, inside onPrepareDialog, and the fetch's result later shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group while the menu item id
     * carries the playlist index. The three sound groups also serve as permission request codes,
     * so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_SHARE_AUDIO = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Groups for caching and per-track playback control handled in onContextItemSelected; like the
     * other groups, each reads the menu item id as the track index.
     */
    private static final int MENU_CACHE_TRACK_AND_START_PLAYING = 11;
    private static final int MENU_CACHE_TRACK = 12;
    private static final int MENU_STOP_AND_UNCACHE_TRACK = 13;
    private static final int MENU_RESUME_TRACK = 14;
    private static final int MENU_REPLAY_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_UNCACHE_TRACK = 19;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the string material.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * recreation and compared against the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;
    /**
     * Set in playbackConnection.onServiceConnected and cleared only in onDestroy; uses check for
     * null because it stays unset until the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection callback and onStop's unbind; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only when null, then unregistered
     * and set back to null in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task starts on each cache connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated track info layout; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, restored in onPrepareDialog after layout and reset to
     * 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; set from the context menu before the progress dialog
     * opens, read by onPrepareDialog to start the fetch, and cleared once a result or error
     * arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose last metadata fetch failed with a connection or URL error; isNewUrl
     * returns false for it, so that address is not fetched again.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track resources call for expansion by the playlist manager; it decides in
     * onCreate between going through the manager and building from resources directly, and it
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available;
     * onCreate sets it false and the autoplay paths reset it after use.
     */
    private boolean playlistRefreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, null until the menu is created or when the refresh action
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the spinner when it sees this, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable.
     */
    private boolean needsRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancelling it
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. After onServiceConnected adopts the service's playlist it can be the
     * very object the service plays, so changes to it, such as shuffling, apply to both.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The seek bar and the text and button views below are looked up lazily and cached; onStop
     * drops seekBar and trackTitleView so the next lookup finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it in.
     */
    int themeId = -1;
    /**
     * Both are -1 when no permission request is in flight; otherwise they hold the menu group and
     * track index of a ringtone, notification or alarm request, kept across the permission dialog
     * and the settings screen.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors; if neither a toolbar theme nor a swatch color
     * is found, they stay as they are.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceConnected follows the binding callbacks; serviceBindRequested stops onStart and
     * playTrackAt from binding again while a bind is already pending. Unbinding in onStop resets
     * both so the next start binds afresh.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that decide which context menu entries appear and which selections act; all four
     * start on, and the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is shown in the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity, which is the main thread; used to move metadata callbacks onto the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index to play automatically, taken from the launching intent's AutoPlayTrack extra or
     * from saved state; -1 when none. It is cleared once acted on.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Receives the playback service. It adopts or hands over the playlist and only then serves any
     * pending autoplay; the order matters, because the playlist must be settled before playTrackAt
     * sends it to the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that can yield null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Refreshes the controls from the service before anything else, so the seek bar and
            // title match what the service is already doing.
            updatePlaybackUi();

            // Coming back to this screen while its playlist is paused restarts the blinking time
            // display that onStop switched off.
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // Worked case: the service already holds a non-empty playlist. If it is the same
                // playlist, this screen switches to the service's object and the adapter follows,
                // so both show one current index. If it is a different playlist, nothing changes
                // here and the service keeps it. Only a null or empty service playlist is replaced
                // by this screen's.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay index takes priority over a pending refresh, and both flags
                // are cleared so the track starts once. playTrackAt hands this screen's playlist
                // to the service even when the service held another one.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }

            // Runs last because the mode getters may consult the service, which is only now
            // available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Receives the cache service, merges the per-screen cache into the shared file, then starts a
     * CacheSyncTask to reconcile the list with disk and player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before the merge so the merged entries land in the shared
            // file.
            cacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference, so it is set before execute.
            cacheSyncTask.activity = Audio119310.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; cacheService keeps its reference.
            cacheBound = false;
            // playlistLoader is cleared on every cache disconnect.
            playlistLoader = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Worked sequence: blinkVisible starts false, so the first tick hides the time, the
            // next shows it, and so on; stopBlinking forces it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while the service plays; it posts itself
     * again only when isPlaying is true, so pausing ends the loop without an explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Local copy so the whole tick works with one service reference.
            AudioService svc = audioService;
            if (svc != null) {
                if (seekBar != null) {
                    String seekTime;
                    int seekPos = svc.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(seekPos);
                        seekTime = "0:00";
                    }
                    setCurrentTime(seekTime);
                    if (svc.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Worked example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999); a remote item also gets a space and its address appended. Without a
     * title only the address is used, and a null item gives an empty name. The result always goes
     * through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String stationName = "";

        if (item != null) {
            String songName = item.title;
            if ((songName != null) && (songName.length() > 0)) {
                String songArtist = item.artist;
                String songAlbum = item.album;
                String songYear = item.year;

                boolean haveArtist = (songArtist != null)
                        && (songArtist.length() > 0);
                boolean haveAlbum = (songAlbum != null)
                        && (songAlbum.length() > 0);
                boolean haveYear = (songYear != null)
                        && (songYear.length() > 0);

                String artistName = "";
                // The bracket is added only when at least one of artist, album or year is present,
                // and the parts are joined with commas in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    artistName = artistName + " (";
                    if (haveArtist) {
                        artistName = artistName + songArtist;
                        if (haveAlbum) {
                            artistName = artistName + ", " + songAlbum;
                        }
                        if (haveYear) {
                            artistName = artistName + ", " + songYear;
                        }
                    } else if (haveAlbum) {
                        artistName = artistName + songAlbum;
                        if (haveYear) {
                            artistName = artistName + ", " + songYear;
                        }
                    } else if (haveYear) {
                        artistName = artistName + songYear;
                    }
                    artistName = artistName + ")";
                }

                stationName = songName + artistName;
                // Remote items add their address after the name, so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (stationName.length() > 0) {
                        stationName = stationName + " ";
                    }
                    stationName = stationName + item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    stationName = item.uri;
                }
            }
        }

        String nowPlayingText = getString(
                com.ElraRia.R.string.listening_to,
                stationName);

        return nowPlayingText;
    }

    /**
     * Runs once write-settings access is known to be allowed. The pending group and item are
     * stored first because the rationale dialog and onRequestPermissionsResult read them later;
     * the group doubles as the permission request code. If storage permission is already granted,
     * the sound is set at once and the pending state cleared.
     */
    private void checkPermissionThenSet(
            int group, int itemId) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale is only shown if the user already denied
            // access once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(
                        getString(
                        com.ElraRia.R.string.
                        file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di,
                            int whichButton) {
                        // The positive button requests the permission with the stored group as
                        // request code; any other button clears the pending request, as does
                        // cancelling the dialog.
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio119310.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation needed; request the
                // permission
                ActivityCompat.requestPermissions(this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Permission has already been granted
            switch (group) {
                // A group other than the three sound groups sets nothing, but the pending values
                // are still cleared below.
                case MENU_SET_AS_RINGTONE: {
                        setAsRingtone(
                                itemId, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                case MENU_SET_AS_NOTIFICATION_SOUND: {
                        setAsRingtone(
                                itemId, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                case MENU_SET_AS_ALARM_SOUND: {
                        setAsRingtone(
                                itemId, RingtoneManager.TYPE_ALARM);
                        break;
                    }
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * it may have. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistWithMaxAge(long ageInMilliseconds) {
        Intent startIntent = new Intent(
                "com.ElraRia.Audio119310.PlaylistManager.action.LOAD", null,
                this, Audio119310_PlaylistManager.class);
        startIntent.putExtra(
                EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        startIntent.putExtra(
                "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageInMilliseconds);
        startService(startIntent);
    }

    /**
     * Fills the track info fields for a live stream. The result is compared with
     * DownloadResult.empty() by identity, so only that shared empty instance counts as no data.
     * Worked example: item title Radio and song title Tune give Radio, a blank line, then Tune.
     * Artist, album and year are blanked so values from an earlier item do not show.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        String shoutcastInfo;

        if ((downloadResult != null) && (downloadResult != DownloadResult.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = downloadResult.getSongTitle().length() > 0
                    ? audioItem.title + nl + nl + downloadResult.getSongTitle()
                    : audioItem.title;
            // A status of 0 reads as offline and any other value as online; the block then lists
            // current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastInfo = getString(downloadResult.status != 0
                    ? com.ElraRia.R.string.metadata_status_online
                    : com.ElraRia.R.string.metadata_status_offline)
                    + nl
                    + getString(com.ElraRia.R.string.metadata_current_listeners,
                    Integer.valueOf(downloadResult.currentListeners),
                    Integer.valueOf(downloadResult.uniqueListeners))
                    + nl
                    + getString(com.ElraRia.R.string.metadata_peak_listeners,
                    Integer.valueOf(downloadResult.peakListeners))
                    + nl
                    + getString(com.ElraRia.R.string.metadata_max_listeners,
                    Integer.valueOf(downloadResult.maxListeners))
                    + nl
                    + getString(com.ElraRia.R.string.metadata_bitrate,
                    Integer.valueOf(downloadResult.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata fetch callbacks. It clears the task and pending item at once, then
     * posts the dialog work to the UI handler, where it removes the progress dialog, fills the
     * fields, resets the scroll offset and shows the info dialog.
     */
    private void showTrackInfoDialog(final AudioItem audioItem,
            final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(audioItem, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable and uses the primary color,
     * while SEQUENTIAL and any other mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)
                findViewById(com.ElraRia.R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(
                        com.ElraRia.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                        getDrawable(
                        com.ElraRia.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, updates the icon, stores
     * the mode name under PLAYLIST_MODE for loadShuffleMode, and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        // When both playlists are the same object, or already in the same order, the local shuffle
        // above has already reordered it, so a second shuffle would reorder it again; it runs only
        // when the orders differ.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            boolean playlistsAreTheSame = false;

            if (playlist != null) {
                playlistsAreTheSame = svcPlaylist.hasSameOrder(playlist);
            }

            if (!playlistsAreTheSame && (mode == Playlist.ShuffleMode.SHUFFLE)) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String modeName = mode.name();
                edit.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so the mode is stored before any later read through
                // getShuffleMode.
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Tints the repeat indicator: OFF and unknown modes use the plain repeat icon in the secondary
     * color, ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the plain icon in
     * the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)
                findViewById(com.ElraRia.R.id.indicator_repeat);

        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().
                        getDrawable(
                        com.ElraRia.R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().
                        getDrawable(
                            com.ElraRia.R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().
                        getDrawable(
                        com.ElraRia.R.drawable.ic_repeat_black_24dp));
                    int colorForRepeatAll = ThemeUtils.resolveColor(this,
                        com.ElraRia.R.attr.colorPrimary);
                    repeatImageView.setColorFilter(colorForRepeatAll);
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().
                        getDrawable(
                        com.ElraRia.R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then updates the icon and
     * stores the name under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String modeName = mode.name();
                edit.putString("REPEAT_MODE", modeName);
                edit.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showRationaleDialog(String text,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows one of play and pause when both exist. Pause shows only when playing is true and the
     * service holds this screen's playlist, so playback from another screen leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPauseVisible = playing;

        if (playPauseVisible && !isCurrentPlaylistPlaying()) {
            playPauseVisible = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    com.ElraRia.R.id.play);
        }

        if (playButton != null) {
            if (playPauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    com.ElraRia.R.id.pause);
        }

        if (pauseButton != null) {
            if (playPauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound, when the name is null or empty, or when no file exists
     * at the path the service gives for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * True for a non-null address that differs from lastBadUrl. A null address gives false, so
     * the dialog opens without metadata.
     */
    private boolean isNewUrl(String uri) {
        boolean isNew = false;

        // lastBadUrl starts null, and equals with a null argument is false, so before any failure
        // every non-null address counts as new.
        if ((uri != null) && (!uri.equals(lastBadUrl))) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Shows a rationale and, on yes, opens the system screen where the user can allow this app to
     * modify system settings; onActivityResult continues from there with the stored group and
     * item.
     */
    private void requestSettingsPermissionThenSet(
            int group, int itemId) {
        pendingPermissionGroup = group;
        pendingPermissionItem = itemId;
        showRationaleDialog(
                getString(
                com.ElraRia.R.string.
                write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di,
                    int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            // WRITE_SETTINGS must be granted by the user
                            // from the system settings screen.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package part of this address selects which app the settings
                            // screen shows.
                            intent.setData(Uri.parse(
                                    "package:com.ElraRia"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    // Keeps the service's playlist position in step with a newly loaded playlist.
    private void prepareServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service and the new playlist both exist. When the service
        // playlist still matches the old one, only playback state is copied; when it is a
        // different playlist altogether, the method returns without handing over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {

                if (!svcPlaylist.matches((Object) playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Worked example: the service reports index 3. If item 3 of the new playlist
                    // is the service's current item, 3 is kept; if that track moved to 5, indexOf
                    // finds 5; if only the address matches, indexOfUri supplies the index.
                    int svcCurrentTrack = svcPlaylist.getCurrentIndex();

                    // The service's index is trusted only while the new playlist holds the item
                    // the service reports as current at that index. Otherwise the current item is
                    // looked up in the new playlist, first as an item and then by uri. -1 means it
                    // was not found.
                    if ((svcCurrentTrack == -1) ||
                            (!newPlaylist.isValidIndex(svcCurrentTrack)) ||
                            (!AudioItem.areSame(newPlaylist.getItem(
                            svcCurrentTrack),
                            audioService.getCurrentItem()))) {
                        AudioItem svcAudioItem = audioService.getCurrentItem();

                        if (svcAudioItem != null) {
                            svcCurrentTrack = newPlaylist.indexOf(svcAudioItem);

                            if (svcCurrentTrack == -1) {
                                svcCurrentTrack = newPlaylist.indexOfUri(svcAudioItem.uri);
                            }
                        } else {
                            svcCurrentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(svcCurrentTrack)) {
                        newPlaylist.setCurrentIndex(svcCurrentTrack);
                    }
                }

                // Copies the service's state so the list can show it once the service takes the
                // new playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service exists and the early return did not fire, including
            // when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so quick repeated actions update a single message
     * instead of queueing several.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out primary and secondary colors and tints the controls. A textColor of -1 means none
     * was given, so the primary text color of the toolbar theme is used; if there is no toolbar
     * theme, primaryColor keeps its earlier value. Secondary comes from the toolbar theme based on
     * primary, or equals primary without one.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    com.ElraRia.R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                com.ElraRia.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels take the primary color; the
        // shuffle and repeat indicators take the secondary one until their update methods tint
        // them again.
        ImageView playImageView = (ImageView) findViewById(
                com.ElraRia.R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(
                com.ElraRia.R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(
                com.ElraRia.R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(
            com.ElraRia.R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(
                com.ElraRia.R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(
                com.ElraRia.R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleImageView = (ImageView) findViewById(
                com.ElraRia.R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatImageView = (ImageView) findViewById(
                com.ElraRia.R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(
            com.ElraRia.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-null item, not a
     * live stream and, for ringtones only, a phone radio. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows its
     * own toast instead.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(
                                com.ElraRia.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else
                    if (isCellularAvailable() ||
                            (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.ElraRia.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.ElraRia.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, com.ElraRia.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.ElraRia.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.ElraRia.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    com.ElraRia.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    com.ElraRia.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, takes the item from the adapter, and if both it and the
     * service exist hands the playlist over and starts the play action with the index. Clearing
     * trackTitleView makes the next updatePlaybackUi look the view up again and refresh the title.
     * Without a connection, the same intent is used to bind, so the UI catches up in
     * onServiceConnected.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(i);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, i);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    com.ElraRia.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the base name and appends a suffix; with the current base this gives audio_event.
     */
    private static String getEventName() {
        return EVENT_NAME_BASE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm constant.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.ElraRia.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.ElraRia.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = com.ElraRia.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                    String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the title view is absent, so saved state and the no_track
     * checks elsewhere see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)
                    findViewById(com.ElraRia.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * it afterwards. The manager's current playlist is first set to one built from the id, source,
     * modes and owner class, and the result returns as a PLAYLIST_EXPANDED broadcast. The refresh
     * spinner starts here and stops on that broadcast or on an expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119310.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119310_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_URI;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio119310_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                com.ElraRia.R.array.Audio119310_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                com.ElraRia.R.array.Audio119310_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ElraRia.R.array.Audio119310_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ElraRia.R.array.Audio119310_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, restores
     * the scroll position, then serves any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.ElraRia.R.layout.audio_list_row_audio119310));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay fires only when the service is stopped, or paused on a different playlist, so a
        // paused track of this playlist or anything playing is left alone; the pending index is
        // cleared either way. Without a playlist or service the flags stay set for
        // onServiceConnected to handle.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!playlistRefreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat mode names; any activity opening the
     * same name sees the same modes, unlike getPreferences, which the list position uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the fallbacks to the playlist, the
     * service and OFF apply only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same fallback chain as getRepeatMode, ending in SEQUENTIAL; in practice the stored or
     * default preference value decides.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, and with a playlist also
     * its playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", visiblePosition);

                    if (playlist != null) {
                        edit.putString("playerState",
                            playlist.playbackState.name());
                        edit.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time label; used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(
                    com.ElraRia.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; false with no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean currentPlaylistIsPlaying = false;
        AudioService svc = audioService;

        if (svc != null) {
            if (playlist != null) {
                currentPlaylistIsPlaying = playlist.isSamePlaylist(svc.getPlaylist());
            }
        }

        return currentPlaylistIsPlaying;
    }

    /**
     * From Android M the user must grant write-settings access separately; on older versions the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True also when no TelephonyManager is returned; false only for a device that reports no
     * phone type.
     */
    private boolean isCellularAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, a ProgressBar replaces its icon at once; otherwise the request is
     * remembered in refreshAnimating for onCreateOptionsMenu to apply.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the action view so the normal refresh icon returns, and drops any remembered request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshAnimating = false;
    }

    /**
     * Syncs the controls with the service. With no service or another playlist in it, everything
     * is reset to idle, the title shows no_track and the list is redrawn. Otherwise the seek bar
     * is enabled and sized to the track, the title is filled if missing or still no_track, both
     * time labels are set, the one-second loop starts if playing, and a seek listener is attached.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(com.ElraRia.R.id.seekbar);

        if (seekBar != null) {
            if ((audioService == null) || (!isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.ElraRia.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Without a track the bar stays at 0, and the labels and title keep their earlier
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(com.ElraRia.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String seekTime;
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }

                    setCurrentTime(seekTime);

                    // A duration of -1 shows 0:00 in the total label.
                    int seekMax = audioService.getDuration();

                    if (seekMax != -1) {
                        seekTime = TimeFormatter.format(seekMax);
                    } else {
                        seekTime = "0:00";
                    }

                    setTotalTime(seekTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; in either
                // case the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then asks it to save
     * under the shared file name; the PLAYLIST_SAVED broadcast that follows is matched by the
     * receiver with no action taken.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent(
                "com.ElraRia.Audio119310.PlaylistManager.action.SAVE", null,
                this, Audio119310_PlaylistManager.class);
        startIntent.putExtra(
                EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_FILENAME);
        Audio119310_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops only when the time view is known, and leaves it visible so a pause that ends mid-blink
     * does not hide the time.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int itemId) {
        // Negative ids are ignored.
        if (itemId < 0) {
            return;
        }

        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_TRACK_INFO,
                            itemId, 0,
                            com.ElraRia.R.string.
                            audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.ElraRia.R.string.
                            audio_context_menu_title);
                }

                if (ringtoneEnabled && isCellularAvailable()) {
                    menu.add(MENU_SET_AS_RINGTONE, itemId, 0,
                            com.ElraRia.R.string.
                            audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_SET_AS_NOTIFICATION_SOUND, itemId, 0,
                            com.ElraRia.R.string.
                            audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_SET_AS_ALARM_SOUND, itemId, 0,
                            com.ElraRia.R.string.
                            audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_SHARE_AUDIO, itemId, 0,
                            com.ElraRia.R.string.
                            audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ElraRia.R.string.Audio119310_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME_BASE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parents = getResources().
            getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent) {

        // After the write-settings screen, the storage permission step continues only if access
        // was granted and a request is still pending; otherwise the request is dropped. The base
        // class is called afterwards in every case.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Continuing with pending request for writing
            // system settings.
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                if ((pendingPermissionGroup != -1) &&
                        (pendingPermissionItem != -1)) {
                    checkPermissionThenSet(pendingPermissionGroup,
                            pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the play action with the current index, or 0 without a
     * playlist; pause and stop send their actions; previous and next go through the service when
     * it holds this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX,
                            trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Worked case: with another screen's playlist in the service, pressing previous or
                // next only moves this list's current index and redraws the list; the service
                // keeps playing what it has.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            com.ElraRia.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            com.ElraRia.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle based on the stored mode, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.ElraRia.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.ElraRia.R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.ElraRia.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.ElraRia.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.ElraRia.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group picks the action; an id of -1 and unknown
     * groups go to the base class. The sound groups check write-settings access first and
     * otherwise route through requestSettingsPermissionThenSet.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        if (itemId != -1) {
            handled = true;

            switch (item.getGroupId()) {
                // Showing the progress dialog is what triggers the fetch, through onPrepareDialog
                // reading pendingTrackInfoItem.
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case MENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(MENU_SET_AS_RINGTONE,
                                    itemId);
                        } else {
                            requestSettingsPermissionThenSet(MENU_SET_AS_RINGTONE,
                                    itemId);
                        }
                    }
                    break;
                case MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(MENU_SET_AS_NOTIFICATION_SOUND,
                                    itemId);
                        } else {
                            requestSettingsPermissionThenSet(MENU_SET_AS_NOTIFICATION_SOUND,
                                    itemId);
                        }
                    }
                    break;
                case MENU_SET_AS_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(MENU_SET_AS_ALARM_SOUND,
                                    itemId);
                        } else {
                            requestSettingsPermissionThenSet(MENU_SET_AS_ALARM_SOUND,
                                    itemId);
                        }
                    }
                    break;
                case MENU_SHARE_AUDIO:
                    if (shareEnabled) {
                        // sendIntent stays null when the item or playlist is missing, so nothing
                        // is started after the error toast.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                // buildNowPlayingText formats through listening_to; the theme name
                                // is used if the result comes back empty.
                                String stationName = buildNowPlayingText(audioItem);

                                if (stationName.length() == 0) {
                                    stationName = getString(
                                            com.ElraRia.R.string.listening_to,
                                            ThemeResolver.getName(this, themeId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        stationName);
                            } else {
                                Toast.makeText(this,
                                        com.ElraRia.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    com.ElraRia.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_CACHE_TRACK_AND_START_PLAYING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        // Live streams and items that cannot be downloaded are skipped.
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. The
                            // platform treats PendingIntents with an equal request code and an
                            // equal intent, ignoring extras, as one, so a shared code would make a
                            // later track reuse an earlier track's extras.
                            int requestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.ElraRia.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra(
                                    EXTRA_TRACK_INDEX, itemId);
                            playIntent.putExtra(
                                    EXTRA_PLAYER_TYPE, 0);

                            // The play intent carries the playlist id, the manager's action prefix
                            // and, when non-empty, the title.
                            if (activePlaylist != null) {
                                playIntent.putExtra(
                                        "com.ElraRia.extra.PLAYLIST_ID",
                                        activePlaylist.id);
                            }

                            playIntent.putExtra(
                                "com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119310_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra(
                                    "com.ElraRia.extra.TITLE", title);
                            }

                            // A pending load intent for the playlist file travels with the play
                            // intent, under its own request code.
                            Intent loadIntent = Audio119310_PlaylistManager.newLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra(
                                    "com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service receives the play intent through
                                // downloadWithOptions; otherwise the cache service is started with
                                // the download action and the same pending intent as its autoplay
                                // extra.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri,
                                            false, true,
                                            pendingIntent);
                                } else {
                                    Intent startIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    startIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(startIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    com.ElraRia.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download goes through a started
                            // service with autoplay off.
                            if (cacheService == null) {
                                Intent startIntent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                startIntent.putExtra(EXTRA_FROM_URI,
                                    audioItem.uri);
                                startIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
                                    false);
                                startService(startIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_STOP_AND_UNCACHE_TRACK:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;
                case MENU_RESUME_TRACK:
                // Resume and replay both restart the chosen track through playTrackAt.
                case MENU_REPLAY_TRACK:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE_TRACK:
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist; a request for any other row does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case MENU_STOP_TRACK:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case MENU_RESET_TRACK:
                    // For the current track the service seeks to 0 and the stored cache position
                    // is zeroed too; for any other track only the cache position is reset, which
                    // needs a bound cache service. The list is redrawn only if something was
                    // reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(itemId), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(itemId), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_UNCACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Without a bound cache service, deletion goes through a started
                            // service with the DELETE action; otherwise straight to
                            // deleteCachedFile.
                            if (cacheService == null) {
                                Intent startIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                startIntent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);
                                startService(startIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the UI, restores saved state, chooses how to obtain the playlist and applies theme
     * colors. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered through this local manager in onStart, so only broadcasts sent
        // inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.ElraRia.R.string.Audio119310_activity_title);

        // Swaps the stub for the music controls layout; NO_ID leaves the inflated root with the id
        // from its layout file instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(com.ElraRia.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Needed to get the play button before call to updatePlaybackUi.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    com.ElraRia.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    com.ElraRia.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and both indicators send clicks to onClick, which tells them apart by
        // view id.
        ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager set here is the one saveListPosition and restoreListPosition query.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback names this theme.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // track info functionality
        boolean trackInfoPending;
        // Restores the track info state, the failed address, the title, the spinner request and
        // the menu flags. A saved pending item marks track info as pending even if the dialog was
        // not yet showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    KEY_SHOWN_TRACK_INFO_YET);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_404_HTML);
            // getParcelable returns null when no item was saved, since onSaveInstanceState writes
            // the key only for a pending item.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(
                    KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner requested before the recreation is carried over and applied once the menu
            // exists.
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needsRefreshAction = savedInstanceState.getBoolean(KEY_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no auto-play was requested.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            pendingAutoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;

        // If the playlist manager is idle, the playlist either goes through it, when the resources
        // call for expansion, or is built here and shown at once. If it is already loading or
        // expanding, its broadcast will deliver the result, so only the flags are recomputed on a
        // fresh start and the spinner is shown while expanding.
        if (!Audio119310_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                com.ElraRia.R.array.Audio119310_track_types,
                com.ElraRia.R.array.Audio119310_track_files);

            if (playlistExpandable) {
                needsRefreshAction = true;

                // A saved playlist up to 86400000 milliseconds old, one day, is accepted normally;
                // with track info showing or pending the age limit is 0.
                long maxAge = (!showingTrackInfo &&
                    !trackInfoPending) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_URI;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                    com.ElraRia.R.array.Audio119310_track_files,
                    com.ElraRia.R.array.Audio119310_track_titles,
                    com.ElraRia.R.array.Audio119310_track_descriptions,
                    com.ElraRia.R.array.Audio119310_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    com.ElraRia.R.array.Audio119310_track_types,
                    com.ElraRia.R.array.Audio119310_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio119310_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Rotation at creation time, read through the window service's default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; when a swatch arrives,
        // onToolbarSwatchReady calls it again with a real color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown; its OK button and cancelling both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        com.ElraRia.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(com.ElraRia.R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending item and
                // removes the dialog so the next request creates a fresh one; with no task running
                // the dialog is not removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Inflates the options menu, promotes or removes share, and keeps the refresh item only when a
     * refresh action is needed, starting its spinner if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;

        if (shareInActionBar) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats onCreate's content ad load after the base class's own handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference; unbinding
     * already happened in onStop.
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
     * Options menu actions. Refresh saves the list position before expanding so it can be restored
     * afterwards. The repeat items act only with a playlist; the shuffle items set the mode but
     * leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            // goto_current_track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, com.ElraRia.R.string.
                        no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text: with a service track, listening_to plus its now playing text unless that
            // is empty or no_track, then the address for remote items; otherwise the local current
            // item through buildNowPlayingText; failing both, listening_to with the theme name.
            case R.id.share: {
                String nowPlayingText = "";
                AudioService svc = audioService;

                if ((svc != null) && svc.hasTrack()) {
                    String trackTitle = svc.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(com.ElraRia.R.string.no_track))) {
                        nowPlayingText = getString(
                                com.ElraRia.R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem audioItem = svc.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            com.ElraRia.R.string.listening_to,
                            ThemeResolver.getName(this, themeId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the service's stop action and counts as handled even with no service.
            case R.id.stop: {
                AudioService svc = audioService;
                if (svc != null) {
                    Intent stopIntent = new Intent(svc.getStopAction(),
                            null, this, svc.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section from the fields and hides the heading, rule and text
     * of any empty one. For the progress dialog, starts the metadata fetch for
     * pendingTrackInfoItem, choosing a stream, asset or remote source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the view only while the dialog is meant to show and its layout exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = null;

                textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);

                if (textView != null) {
                    String text = "";
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(com.ElraRia.R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Artist, album, year, stream and description follow one pattern: heading, line
                // and text are all visible when the text is non-empty and all gone otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // scroll view knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Read into a final local so the listeners below keep the item after the field is
            // cleared.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams: fetch SHOUTcast metadata unless the
                    // last attempt for this address failed.
                    if (isNewUrl(audioItem.uri)) {
                        // Live streams fetch stream metadata unless isNewUrl rules the address
                        // out, in which case the dialog opens without metadata.
                        pendingTrackInfoItem = audioItem;
                        // A successful download hands the result to showTrackInfoDialog, which
                        // posts the dialog to the UI thread.
                        Downloader.DownloadListener downloadHandler = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL) {
                                    lastBadUrl = url;
                                }
                            }
                        };

                        Downloader downloader = new Downloader(downloadHandler);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }

                    showTrackInfoDialog(audioItem, DownloadResult.empty());
                    return;
                }

                // Other items read tags from the file itself: assets through AssetInfoTask,
                // everything else by address through RemoteInfoTask. Both report to sourceHandler.
                pendingTrackInfoItem = audioItem;
                TrackInfoListener sourceHandler = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo audioSource) {
                        // A null result shows the dialog with only the item's own title and
                        // description.
                        if (audioSource == null) {
                            showTrackInfoDialog(audioItem, DownloadResult.empty());
                            return;
                        }
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = audioSource.artist;
                        trackInfoAlbum = audioSource.album;
                        trackInfoYear = audioSource.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }

                    // On a source error the progress dialog is removed and no info dialog is
                    // shown.
                    public void onAudioSourceError() {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }
                };

                // Worked example: playlist folder music and item address a.mp3 open the asset
                // music/a.mp3; with no folder or an empty one, a.mp3 is opened as is. If openFd
                // throws, the dialog opens with the empty result.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(sourceHandler);
                    trackInfoTask = task;
                    try {
                        String url = audioItem.uri;
                        String assetPath = (playlist != null) ? playlist.folder : null;
                        String assetName = ((assetPath != null) && (!"".equals(assetPath)))
                                ? assetPath + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(audioItem, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                RemoteInfoTask task = new RemoteInfoTask(sourceHandler);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast says so.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        Toast.makeText(Audio119310.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            MenuItem subItem;
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            MenuItem subItem;
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default choice, so any mode other than ONE_TRACK and ALL_TRACKS
                // checks the off entry.
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound group ids from checkPermissionThenSet, and the track comes from
     * pendingPermissionItem. A cancelled request arrives with empty arrays and sets nothing. The
     * pending values are cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_AS_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_SET_AS_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable playlist, coming back to the screen expands again if the manager's stored
     * status is EXPANDED, and reloads a saved playlist up to one day old if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // AdLoader.reset runs only for expandable playlists; statuses other than EXPANDED and
        // SAVED leave the playlist alone.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119310_PlaylistManager.
                loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
     * Marks that the instance is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending autoplay index, the pending track info item if any, the failed address,
     * the dialog flag and texts, the dialog scroll offset while it shows, the spinner and menu
     * flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", pendingAutoPlayTrack);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        // Saved even when null, which onCreate reads back as no failed address.
        outState.putString(KEY_LAST_404_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWN_TRACK_INFO_YET, showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the key is left out and
        // onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y,
                    trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshAnimating);
        outState.putBoolean(KEY_NEEDS_REFRESH, needsRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the playback and cache services unless already bound or
     * pending, registers the three local receivers, and syncs the controls. The bind sends START
     * with player type 0; the UI fills in fully once onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while connected or while an earlier bind is still pending.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service; cacheBound becomes true only in the connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts covered: state, now playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ElraRia.broadcast.STATE_CHANGED");

            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.
                        registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ElraRia.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.
                        registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts covered: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119310.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.
                        registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopBlinking();

        // The playlist is saved only when it came from the manager and the manager is not already
        // writing it.
        if (playlistExpandable) {
            if (!Audio119310_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no redraw follows
        // a sync that was still running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceConnected) {
            unbindService(playbackConnection);

            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.
                    unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the lazy lookups run again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A color of -1 means no swatch color; otherwise the controls bar takes it as background. The
     * title text color is always passed on, where -1 again means resolve from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. Whether the service follows is decided before the playlist
     * is replaced, by comparing the service's playlist with the old local one; the service follows
     * only if it had none or had this same playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updateService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist localNewPlaylist =
                    Audio119310_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the screen's playlist and the service untouched.
                if (localNewPlaylist != null) {
                    playlist = localNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // prepareServicePlaylist may hand the playlist to the service itself; the
                    // updateService step below hands it over again when the earlier check allowed
                    // it.
                    prepareServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // The loaded playlist is saved back at once, with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap the controls are refreshed, and a paused track of this
                    // playlist starts blinking again.
                    updatePlaybackUi();
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getState() ==
                            AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else
            if ("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else
            if ("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as loading, without the save, which the expand request already asked
                // for, and without the controls refresh; the spinner stops here whether or not a
                // playlist came back.
                boolean updateService = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist newPlaylist = Audio119310_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    prepareServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else
            if ("com.ElraRia.Audio119310.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else
            if ("com.ElraRia.Audio119310.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusArg = intent.getStringExtra(
                        "com.ElraRia.PlaylistManager.extra.STATUS");

                if (statusArg != null) {
                    // valueOf throws if the status name is unknown; only ERROR_EXPANDING acts, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusArg);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * Mirrors playback broadcasts into the controls, ignoring all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts only concern this screen while its playlist is playing.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.
                        getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button at position zero; Stopped
                    // resets the bar and clears the title unless it already reads no_track;
                    // Playing does a full refresh; Paused shows play and starts blinking. The list
                    // is redrawn after every state broadcast.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(
                                com.ElraRia.R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only while a seek bar has been looked up; position 0 is used if the
                // extra is missing.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                        "com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else
            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped, unless the title already reads no_track, matching the Stopped handling
                // above.
                if ((nowPlayingText == null) ||
                        (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(
                            com.ElraRia.R.string.no_track);
                } else
                if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(
                                com.ElraRia.R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else
            if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else
            if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title line; a missing message leaves the title
                // as it was.
                String errorMessage = intent.getStringExtra(
                        "com.ElraRia.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache table in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services through it
         * from the background thread.
         */
        Audio119310 activity;

        /**
         * Walks the playlist and brings each downloaded entry in line with disk and player. The
         * Boolean result tells onPostExecute whether to redraw. The loop checks isCancelled on
         * each item, so onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] dataItems) {
            // Read once so the whole pass works on one playlist even if the field is replaced
            // meanwhile.
            Playlist currentPlaylist = activity.playlist;
            boolean updateListItems = false;

            if ((currentPlaylist != null) &&
                    (activity.cacheService != null)) {
                // Queued downloads start only when NetworkState allows downloading; the cached
                // file checks run regardless.
                boolean connectedForDownloading = NetworkState.isDownloadAllowed();

                // With the service running, stored download states are corrected as well as cached
                // flags. Outside this playlist, serviceAudioItem is the empty item, and
                // isPlayingNow being false keeps it from ever counting as current.
                if (activity.audioService != null) {
                    boolean isPlayingNow = currentPlaylist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = isPlayingNow ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem =
                            currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            // Worked case: only the item matching the service's current item, and
                            // only while this playlist is the service's, gets a live state below.
                            boolean isServiceItem =
                                audioItem.matches(serviceAudioItem);

                            // Only entries that isItemDownloaded reports are checked here; the
                            // others keep their cache state, apart from the live state update
                            // below.
                            if (activity.cacheService.isItemDownloaded(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.
                                    getItem(audioItemUri);

                                // A cached flag with no file behind it is cleared. A DOWNLOADED
                                // entry not yet flagged is flagged if its file exists and reset to
                                // NONE if not.
                                if (cacheItem.cached) {
                                    // Check whether the cached file still exists.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(audioItemUri, false);
                                        updateListItems = true;
                                    }
                                } else
                                if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updateListItems = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items download now if the network allows it; a PLAYING or
                                // STREAMING mark on anything other than the service's current item
                                // of this playlist becomes STOPPED.
                                if (connectedForDownloading &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else
                                if (((state ==
                                    CacheItem.CacheState.PLAYING) ||
                                    (state ==
                                    CacheItem.CacheState.STREAMING)) &&
                                    (!isPlayingNow || !isServiceItem)) {
                                    activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                    updateListItems = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's own state; a stopped service leaves its mark
                            // unchanged.
                            if (isPlayingNow && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                    }

                                    updateListItems = true;
                                } else
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    updateListItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not running.
                    int count = currentPlaylist.size();
                    // Without a service only the disk checks run; an entry that is already
                    // consistent is skipped with continue, so it does not trigger a redraw.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem =
                            currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;

                            if (activity.cacheService.isItemDownloaded(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.
                                    getItem(audioItemUri);

                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // The file is present, so the entry
                                        // needs no update and the list needs no redraw.
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(audioItemUri, false);
                                } else {
                                    if (cacheItem.state !=
                                        CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateListItems = true;
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return updateListItems;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A null result counts as no change.
            boolean updateListItems =
                ((result != null) ?
                ((Boolean) result).booleanValue() :
                false);

            // The redraw happens only for an uncancelled run that changed something and while the
            // list view exists.
            if (!isCancelled() && updateListItems &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.
                        getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
