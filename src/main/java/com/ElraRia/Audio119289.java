/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays or loads it through
 * Audio119289_PlaylistManager, binds to AudioService for playback and to AudioCacheService for
 * downloads, and keeps the controls and list rows in step with local broadcasts. The manager's
 * LOADED and EXPANDED broadcasts return the new list through its static getLoadedPlaylist slot.
 * syncServicePlaylist and refreshList then pass that list to the service and to the RecyclerView.
 * Both service bindings and the three receivers are set up in onStart and torn down in onStop.
 * Shuffle and repeat modes are kept in shared preferences, and the context menu offers track info
 * dialogs, ringtone setting behind two permission gates, sharing and cache actions.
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

public class Audio119289 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the playback service's local broadcasts and dispatches on the action string,
     * updating title, play and pause buttons, seek bar, time labels and list rows. It is
     * registered in onStart and unregistered in onStop, so it only runs while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service holds a playlist other than this
            // screen's. Playback started from another screen therefore never moves these controls,
            // and the early return also skips the row refresh at the end.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is absent.
                // The service must always send a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: the title takes the service's now-playing text, and the pause
                    // button shows. The time label stops blinking and is left visible, and the
                    // seek bar and label go back to zero before the new track's duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showLoadingIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing: updateSeekBar reloads max, position, labels and title from the
                    // service and schedules the one-second progress loop. showLoadingIndicator
                    // then stops any blinking left over from a pause.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showLoadingIndicator();
                        break;
                    }
                    // Paused: the play button returns and the current time label starts blinking
                    // through titleBlinker. The blinking stops at the next Preparing, Playing or
                    // Stopped broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Stopped: position and label reset to 0:00. The title is cleared unless it
                    // already reads the no-track string, so that message stays on screen after a
                    // stop.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showLoadingIndicator();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // All rows are rebound after each state broadcast so the adapter can redraw the
                // row of the track whose state changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0. The value goes to the seek bar as
                    // is, and TimeFormatter turns it into the label text.
                    int seekPosition = intent
                            .getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text follows the same rule as the Stopped case. Missing or empty text shows
                // the no-track string. Non-empty text is blanked while the service is stopped,
                // unless the title already reads no-track.
                String nowPlayingText = intent
                        .getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. Its message replaces the title, and a
                // missing message leaves the title unchanged.
                String errorMessage = intent
                        .getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)
                    || "com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded list replaces the
     * local playlist and is pushed to the service. A missing saved list starts an expansion from
     * resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoStart;
            if ("com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before playlist is replaced. isSamePlaylist must compare the
                // service's list with the list shown until now, not with the freshly loaded one.
                autoStart = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and then applied to the new list. Because
                // getRepeatMode and getShuffleMode consult preferences first, the user's saved
                // choice overrides any modes stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getLoadedPlaylist reads the manager's static hand-off slot. A null result leaves
                // the current playlist, the service and the list view untouched.
                Playlist loaded = Audio119289_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the new list only when it has none or holds the same
                    // playlist, and it keeps its current track index and playback state.
                    // refreshList then rebinds the adapter and may run a pending auto-play.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The list is written back at once through the manager's slot, so the saved
                    // file carries the preference modes applied just above.
                    savePlaylist();
                    // autoStart can only be true when audioService was non-null as it was
                    // computed, which is why this call has no null check. The service gets the new
                    // list again, with its start position reset to 0.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // updateSeekBar redraws the controls against the new list. A paused service
                    // that holds this playlist restarts the blinking time label, because the
                    // refresh may have left it steady.
                    updateSeekBar();
                    if ((audioService != null)
                            && isCurrentPlaylistPlaying()
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so expandPlaylist asks the manager to rebuild it from the
                // resource arrays and starts the refresh spinner.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the PLAYLIST_LOADED path, with two differences: nothing is saved
                // here, because expandPlaylist already asks the manager to save after expanding,
                // and the spinner stops even when no list came back.
                autoStart = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio119289_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119289.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored. valueOf throws for a name that is not a
                // PlaylistStatus constant. ERROR_EXPANDING stops the spinner that expandPlaylist
                // started, and other statuses change nothing on screen.
                String statusName = intent
                        .getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Connection for the playback service, bound from onStart and from playTrackAt. On connect it
     * takes the service from the binder, reconciles the two playlists, and then carries out any
     * auto-play the launch intent asked for.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder exposes the service through serviceRef. The null checks that follow cover
            // a reference that yields null.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            // There are three cases. A service with no list or an empty one takes this screen's
            // list without auto-play. A service holding the same playlist keeps it, and the screen
            // adopts that object, so both share one list and the adapter shows the service's
            // current index. Any other playlist stays in the service untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView
                                    .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack extra, with -1 when absent, and is
                // consumed here once. onCreate reads that extra only on a fresh start, so a
                // recreated activity does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; audioService keeps pointing at the last service
            // object.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service. On connect it sets the service's current cache file and
     * calls mergeAndDeleteCache with this screen's own cache file name. It then starts a
     * CacheSyncTask that reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119289_cache.dat");
            // activity must be set before execute, because doInBackground reads the playlist and
            // both services through it. onStop cancels the task and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119289.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts the service's list, this
     * may be the same object the service plays, so index changes made here are seen by the service
     * too.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * -1 means no pending auto-play. Any other value is the index to start once both the service
     * and the playlist exist, and it is consumed in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner then, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it from
     * playlistExpandable, or restores it from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Inflated for dialog 2. onSaveInstanceState reads the offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The fields from here through showingTrackInfo fill the track info dialog. They are saved and
     * restored with the instance state, so after recreation the dialog returns with the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the last text passed to setTrackTitle, even while the title view is missing. Other
     * code compares it with the no-track string before clearing a title, and it is saved across
     * recreation.
     */
    private String statusText;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop, then recreated on each cache service connection.
     */
    private Audio119289.CacheSyncTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Passed to ThemeResolver.getName to fill the default share text.
     */
    int themeId = -1;
    /**
     * These two fields hold a ringtone request across the permission dialogs. pendingRequestCode
     * is the context-menu group (1 ringtone, 2 notification, 3 alarm), and pendingRingtoneType
     * holds the list position. Both go back to -1 once the request is handled or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Default tints, used until applyThemeColors resolves the toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * serviceBound is set on connection. bindRequested stops onStart from binding a second time
     * while a bind is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * When true, track 0 starts as soon as the service and the playlist are both present. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track arrays describe a playlist the manager must expand and save. onStop and
     * onRestart act on it.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Holds the visibility the next blinker tick applies; it flips on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * The Handler is created with the activity on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Holds the track whose info the progress dialog 3 is fetching. It is saved as a parcelable
     * while set, and onCreate uses it to pick a zero max age for the playlist reload.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling dialog 3 cancels it, and each completion path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status lookup returned null; hasNewUrl uses it to skip
     * repeating that lookup.
     */
    volatile String lastBadUrl;

    // Toggles the visibility of the current time while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each tick applies the current flag and then flips it, so the label alternates between
        // visible and invisible on successive ticks.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // All service and playlist broadcasts are exchanged through this local manager, which
        // onStart and onStop use to register and unregister the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119289_activity_title);

        // The control bar is inflated into the stub. NO_ID leaves the inflated root with the id
        // from its own layout file, which onToolbarSwatchReady later finds through
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet cached, and a missing view is skipped, so a
        // layout without a given control still works.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is required. Unlike the buttons, it is used without a null check here
        // and in the receivers, updateSeekBar and playTrackAt.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, and the activity's theme is resolved.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // gettingTrackInfo is true when a track info fetch was running before recreation. Either
        // it or showingTrackInfo makes the reload below pass a max age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away, before any service broadcast arrives. A null
            // value leaves the layout's own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launch extras are read only on a fresh start. After recreation autoPlayTrack stays
        // -1, so a rotation does not start the track again.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent, because the
        // result reaches PlaylistManagerReceiver. The spinner is restarted only for an expansion.
        if (Audio119289_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119289_track_types, R.array.Audio119289_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119289_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119289_track_types, R.array.Audio119289_track_files);
            // An expandable playlist is read from the saved JSON file through the manager. The max
            // age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day, in the normal case, and 0
            // while track info is shown or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with a
                // constant id, the preference modes and this class as owner. It is then shown
                // without any round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119289/playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this, R.array.Audio119289_track_files,
                                R.array.Audio119289_track_titles, R.array.Audio119289_track_descriptions,
                                R.array.Audio119289_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Records the display rotation at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        // onToolbarSwatchReady may later pass a concrete color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the music_controls stub, the recycler and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the control bar background unchanged. The text color is applied in
        // every case, and -1 there again means the toolbar theme's color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * primaryColor tints play, pause, previous, next and the three text labels. accentColor is
     * derived from it as the theme's secondary text color and tints the shuffle and repeat
     * buttons. With textColor -1 and no toolbar_theme attribute, the earlier primaryColor is kept
     * and accentColor equals it.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils
                    .resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, attr);
                primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            primaryColor = textColor;
        }
        accentColor = primaryColor;
        int attr = ThemeUtils
                .resolveResourceId(this, R.attr.toolbar_theme);
        // accentColor stays equal to primaryColor unless the toolbar theme resolves. The mode
        // indicators keep this tint until updateModeIndicators recolors them for the active modes.
        if (attr != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, attr);
            accentColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the manager service to read Audio119289_playlist.json. maxAgeMillis is passed on
     * unchanged for the manager to apply, and the outcome arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new android.content.Intent(
                "com.ElraRia.Audio119289.PlaylistManager.action.LOAD", null, this,
                Audio119289_PlaylistManager.class);
        loadIntent.putExtra(
                "com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119289_playlist.json");
        loadIntent.putExtra(
                "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from download and tag-reading callbacks, so every UI step is posted to mainHandler.
     * The task and pending item are cleared first, so onSaveInstanceState no longer saves the item
     * and a recreated screen does not treat a fetch as running.
     */
    private void showTrackInfo(final AudioItem track, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // A null result and the shared empty() result both show the playlist title
                    // alone. Otherwise the fetched song title goes below a blank line. For
                    // example, title Radio with song Tune shows Radio, an empty line, then Tune,
                    // and an empty song title shows Radio alone.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + separator + separator
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // status 0 reads as offline and any other value as online. The lines that
                        // follow fill current and unique listeners, peak and max listeners, and
                        // bitrate into string resources, one per line.
                        trackInfoShoutcast =
                                getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + separator
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                        + separator
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + separator
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + separator
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and then runs onPrepareDialog,
                    // which copies the fields set above into the views.
                    showDialog(2);
                    hasNewUrl(track.uri);
                }
            });
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int accent;
            // OFF shows the plain repeat icon in accentColor. ONE_TRACK swaps in the repeat-one
            // icon in primaryColor. ALL_TRACKS shows the plain icon in primaryColor, because the
            // filter applied after the switch replaces the one set in that case.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    accent = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    accent = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    accent = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode in three places: the service, the local playlist and the REPEAT_MODE
     * preference. getRepeatMode reads that preference first, so it decides the mode on the next
     * start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously, on the UI thread.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int accent;
            // SHUFFLE keeps the current icon and tints it primaryColor. SEQUENTIAL sets the
            // shuffle icon and tints it accentColor, so the tint tells the two modes apart.
            switch (mode) {
                case SHUFFLE:
                    accent = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    accent = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled too unless
     * hasSameOrder reports that it matches the local list. With no local list, the service's list
     * is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // For SEQUENTIAL only the mode field changes; the item order is left as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differs = (playlist != null)
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true;
                if (differs) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // PLAYLIST_MODE is the key that loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws both indicators from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved with the
     * instance state. The view is looked up again after onStop or playTrackAt clears the cached
     * reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is found lazily. Calls made before the controls exist only take effect once the
     * view is present.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up if onStop cleared it, and the label is reset even when no seek bar
     * exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service holds this screen's playlist, so a list that is playing
     * elsewhere shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.ElraRia.Audio119289.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119289_PlaylistManager.class);
        // Places a playlist built from the id, modes and owner in the manager's static slot before
        // EXPAND starts; no resource arrays are applied to it here. The resource ids go in the
        // intent so the service can expand from the same arrays onCreate uses for a fixed list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119289/playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119289_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119289_track_files);
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119289_track_titles);
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119289_track_descriptions);
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119289_track_types);
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119289_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the JSON file once it has expanded the
        // list, which is why the EXPANDED handler does not save.
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner starts now. If the menu is not built yet, it starts later through
        // startProgressWhenActionReady.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as item click and context menu
        // listener. Later calls hand the existing adapter the current playlist object.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio119289));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play runs only while a service is bound. It starts track autoPlayTrack, or 0 when
        // autoPlayPending is set, if the service is stopped or is paused on a different playlist,
        // so a paused track from this same list is not restarted.
        if (playlist != null) {
            if (audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    // autoPlayTrack is consumed whether or not playback started. The else branch
                    // returns early so autoPlayPending stays as it is when neither auto-play is
                    // pending.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null list makes this a no-op. A service that holds no playlist skips
        // straight to taking the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    // A service already holding an unrelated playlist keeps it. Nothing is handed
                    // over and startPosition is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new list holds the playing
                    // item at that index. Otherwise the current item is looked up in the new list,
                    // first as an item and then by URL, and -1 is kept when neither matches.
                    if ((serviceIndex == -1)
                            || !newPlaylist.isValidIndex(serviceIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Example: the new list has one track inserted in front of the playing
                            // one. The service's index 3 then points at a different item, so
                            // indexOf finds the playing item at 4 and that becomes the current
                            // index.
                            serviceIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows match what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed on every start, before the bindings are made.
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still pending. The START action
        // with player type 0 only identifies the bind intent, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start when not already bound. Its connection callback
        // starts the cache sync task.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, guarded by a null check. onStop unregisters
        // it and nulls the field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            // The CATEGORY_DEFAULT category on each filter must be matched by the broadcasts the
            // services send.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ElraRia.Audio119289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the controls with whatever service reference is held. Once the connection
        // completes, onServiceConnected redraws them again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop, unless the manager is already saving or expanding,
        // in which case it writes the file itself.
        if (playlistExpandable) {
            if (!Audio119289_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Teardown mirrors onStart. The cache task is cancelled, both services are unbound, and
        // all three receivers are unregistered. The title and seek bar references are dropped so
        // they are looked up again, and the blinker and spinner stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved so that restoreListPosition can scroll back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable list is refreshed according to the
        // manager's last recorded status. EXPANDED starts a new expansion, SAVED reloads with a
        // one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119289_PlaylistManager.readStatus(Audio119289.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAgeMillis = 86400000L;
                    loadPlaylist(maxAgeMillis);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending, so onCreate can tell from its
        // presence that one was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The title text is saved last, and onCreate puts it back into the title view.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The entry for the effective mode is checked each time the menu opens. Any
                // shuffle mode other than SEQUENTIAL checks shuffle on.
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = subMenu
                        .findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, the share item is forced into the action bar with its icon.
        // Otherwise the item is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts here, and without the item the reference is cleared so
        // startRefreshAnimation defers again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled = false;
        int id = aItem.getItemId();
        // The repeat items need a playlist and count as handled only when one exists. The shuffle
        // items apply even without a playlist, but handled stays false, so those ids are also
        // passed to the superclass.
        switch (id) {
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The list position is saved first, so the rebuilt list can scroll back to it.
            // expandPlaylist then rebuilds the list from the resource arrays.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.share: {
                handled = true;
                String streamInfo = "";
                // The share text is chosen in order: the service's now-playing text plus the track
                // URL when the track is remote, then a description of the local current item, then
                // listening_to with the theme name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        streamInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (streamInfo.length() > 0) {
                            streamInfo += " ";
                        }
                        streamInfo += track.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // describeTrack always wraps its text in listening_to, so this branch never
                    // leaves streamInfo empty.
                    streamInfo = describeTrack(playlist.getCurrentItem());
                }
                if (streamInfo.length() == 0) {
                    streamInfo = getString(R.string.listening_to,
                            ThemeResolver.getName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, streamInfo);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                handled = true;
                // Stop is sent as a service intent with the service's own stop action. With no
                // service reference, nothing happens.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default:
                break;
        }
        // Ids that are not handled fall back to the superclass.
        return handled || super.onOptionsItemSelected(aItem);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119289_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the shared static parentChecker.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service first, so it switches
                    // the service to this list. The start index is the list's current index, or 0
                    // with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop reach the service through its own action strings. Nothing is sent
                // while no service reference is held.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, the service itself moves to the previous
                // track. Otherwise only the local current index moves and the rows are redrawn,
                // and nothing starts playing. With no playlist, a toast is shown.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // Works the same as previous, moving forward with a MANUAL advance reason when the
                // service holds another list.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        // Positions outside the list get no menu. Each entry stores the row position as its item
        // id and the action as its group id, and onContextItemSelected reads both back.
        if ((playlist == null)
                || !playlist.isValidIndex(position)) {
            return;
        }
        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio. Notification, alarm and
        // share entries depend only on their allowed flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, and the group id selects the action. An id of -1
        // is not a row entry.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // The track is remembered and progress dialog 3 is shown; onPrepareDialog then
                // starts the fetch for it.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 first need WRITE_SETTINGS on API 23 and above. Without it the user
                // is asked, and onActivityResult resumes with the saved group and position.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // The share text comes from describeTrack. An error toast is shown when the item
                // or the playlist is missing, and in that case no chooser starts.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String streamInfo = describeTrack(track);
                                if (streamInfo.length() == 0) {
                                    streamInfo = getString(R.string.listening_to,
                                            ThemeResolver.getName(this,
                                                    themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, streamInfo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    // Download the track and start playing it once it is cached.
                    if (playlist != null) {
                        // Only downloadable tracks that are not live streams are downloaded. The
                        // PLAY intent names the track index, the playlist id, the manager's action
                        // prefix and the title when it has one.
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Two separate IdGenerator codes keep the two PendingIntents distinct,
                            // because getService with the same code and an equal intent returns
                            // the existing PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio119289_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio119289_PlaylistManager.createLoadIntent(this,
                                    "Audio119289_playlist.json");
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // autoplayIntent goes straight to the bound cache service. Without
                                // a bound service it is packed into a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(track.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ElraRia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queues a download without auto-play, through the bound service or a DOWNLOAD
                    // intent. Live streams and tracks that cannot be downloaded are skipped.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without one this does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups start the row's track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds. Other rows do nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind the track to its start.
                    if ((audioService != null) && (playlist != null)) {
                        // The playing track's row seeks the service back to 0 and resets the
                        // stored position in the cache. Any other row resets only the stored
                        // position, and that needs the cache service. Rows are redrawn when either
                        // reset happened.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // The cached file is deleted through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        track.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above consumes the event, including ones that changed nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private SharedPreferences getAudioPreferences() {
        // This is a named preference file, so the modes stored here are shared with any code that
        // opens the same name. getPreferences, used for the list position, is private to this
        // activity class.
        return getSharedPreferences("com.ElraRia.AudioActivity",
                MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF, so the playlist and service fallbacks apply only when
        // no preference file is available.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, the preference with its SEQUENTIAL default decides the mode whenever the
        // file is available.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // A value of -1 means no row is fully visible, for example in an empty list, and is
            // stored as 0. The playlist's state name and current index are stored with it.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that is not a RepeatMode constant.
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode constant.
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    private static boolean isExternalStorageMounted() {
        // Only the state string mounted counts as available. A read-only mount does not.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void saveRingtoneWithPermission(final int requestCode,
                                            final int position) {
        // This is the second gate after WRITE_SETTINGS. The group and position are stored before
        // the storage permission is checked, so the permission result can finish the request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the group number, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio119289.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With storage access granted, groups 1, 2 and 3 map to the ringtone, notification and
            // alarm types, and the pending fields are cleared right away.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions check it
        // at runtime.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        String message =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // On yes, the system settings page for this package opens with
                                // request code 50, which onActivityResult matches.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The permission is rechecked with canWriteSettings instead of being read from
            // resultCode. When granted, the stored request re-enters saveRingtoneWithPermission,
            // which may still ask for storage access.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingRingtoneType != -1)) {
                    saveRingtoneWithPermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. A cancel
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean hasTelephony() {
        // Telephony is assumed when the TelephonyManager is unavailable. Only PHONE_TYPE_NONE
        // counts as no phone.
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType()
                    == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created and then reused, so a new message replaces the text of the one
            // on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private String describeTrack(AudioItem track) {
        String fullTitle = "";
        if (track != null) {
            String initialTitle = track.title;
            if ((initialTitle != null) && (initialTitle.length() > 0)) {
                fullTitle = initialTitle;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean artistPresent = (artist != null) && (artist.length() > 0);
                boolean albumPresent = (album != null) && (album.length() > 0);
                boolean yearPresent = (year != null) && (year.length() > 0);
                // Example: title Song, artist A and album B give Song (A, B). A remote track adds
                // a space and its URL.
                if (artistPresent || albumPresent || yearPresent) {
                    fullTitle += " (";
                    if (artistPresent) {
                        fullTitle += artist;
                        if (albumPresent) {
                            fullTitle += ", " + album;
                        }
                        if (yearPresent) {
                            fullTitle += ", " + year;
                        }
                    } else if (albumPresent) {
                        fullTitle += album;
                        if (yearPresent) {
                            fullTitle += ", " + year;
                        }
                    } else if (yearPresent) {
                        fullTitle += year;
                    }
                    fullTitle += ")";
                }
                if (track.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += track.uri;
                }
            } else {
                // With no title, the URL alone is used. With neither, the text inside listening_to
                // is empty.
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    fullTitle = track.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, so it is never an empty string.
        fullTitle = getString(R.string.listening_to, fullTitle);
        return fullTitle;
    }

    private void setRingtoneFromItem(int position, final int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type. Its result comes back as a broadcast that
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(Audio119289.this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the group (1 to 3) from saveRingtoneWithPermission, and
        // pendingRingtoneType holds the row position. A denied permission sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are reset after every result, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void startRefreshAnimation() {
        boolean spinnerStarted = true;
        if (refreshMenuItem == null) {
            spinnerStarted = false;
        } else {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
        }
        // Without a refresh menu item yet, the request is remembered in
        // startProgressWhenActionReady so onCreateOptionsMenu can start the spinner.
        startProgressWhenActionReady = !spinnerStarted;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Also clears any deferred start, so a later onCreateOptionsMenu does not start a
            // spinner for a finished expansion.
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist, duration, position and title are copied from it.
            // Otherwise the idle state is shown: disabled bar, 0:00 labels and the no-track title.
            if ((audioService != null)
                    && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is set or it reads
                    // no-track, so an error message shown earlier stays.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int duration;
                    String labelText;
                    // A position or duration of -1 shows as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        labelText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        labelText = "0:00";
                    }
                    setCurrentTime(labelText);
                    duration = audioService.getDuration();
                    labelText = duration != -1
                            ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(labelText);
                    // The one-second progress loop is scheduled only while the service reports
                    // playing.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only on user drags, and only while the service holds this
                // list. Otherwise a drag moves just the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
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
                // The buttons follow the service's playing flag, whether or not it has a track.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This branch also runs when no service is bound. All rows are redrawn to show the
                // idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showLoadingIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every second only while the service reports playing, so the loop ends on
     * pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void startTitleBlink() {
        if (titleBlinker != null) {
            // Starts the Blinker that toggles the current time label.
            titleBlinker.start();
        }
    }

    private void showLoadingIndicator() {
        // Stops the blinker and leaves the time label visible. Until setCurrentTime has found the
        // label, nothing happens here.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ElraRia.Audio119289.PlaylistManager.action.SAVE", null,
                this, Audio119289_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119289_playlist.json");
        // The list goes to the manager through its static slot, and then the SAVE intent asks the
        // manager to write it to the JSON file.
        Audio119289_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so the dialog
            // is not restored after recreation.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
            // task, clears the pending item and removes the dialog, and this happens only while a
            // task exists.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set. The title falls back to the no-title
                // string, and each other section is shown only when its field is non-empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text;
                        String var;
                        var = trackInfoTitle;
                        text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            if ((var != null) && (var.length() > 0)) {
                                text.setText(var);
                            } else {
                                text.setText(R.string.track_has_no_title);
                            }
                        }
                        var = trackInfoArtist;
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((var != null) && (var.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(var);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        var = trackInfoAlbum;
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((var != null) && (var.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(var);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        var = trackInfoYear;
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((var != null) && (var.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(var);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        var = trackInfoShoutcast;
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((var != null) && (var.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(var);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        var = trackInfoDescription;
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((var != null) && (var.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(var);
                                text.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, restoring the
                                // saved offset. It happens only when a description is shown.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // With no pending item, the progress dialog is removed and a toast shown by a
                // posted message rather than inside onPrepareDialog itself.
                if (pendingTrackItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio119289.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (pendingTrackItem.type.isLiveStream()) {
                    // Live streams are queried through Downloader for their stream status. The
                    // result reaches showTrackInfo, which posts the dialog update to the main
                    // thread.
                    final AudioItem targetItem = pendingTrackItem;
                    // A live stream whose last status lookup gave a null result is not queried
                    // again; it shows the title with DownloadResult.empty() instead. A null result
                    // records the URL in lastBadUrl for that check.
                    if (hasNewUrl(targetItem.uri)) {
                        pendingTrackItem = targetItem;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                if (result == null) {
                                    lastBadUrl = targetItem.uri;
                                }
                                showTrackInfo(targetItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{targetItem.uri});
                    } else {
                        showTrackInfo(targetItem, DownloadResult.empty());
                    }
                } else {
                    // Tags of local assets and remote files are read by a task. The callback below
                    // is shared by both tasks.
                    final AudioItem targetItem = pendingTrackItem;
                    pendingTrackItem = targetItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // Tags that could not be read (null) show the title and description alone.
                            if (trackInfo == null) {
                                showTrackInfo(targetItem, DownloadResult.empty());
                                return;
                            }
                            // The fields are cleared before posting, so a recreation after this
                            // point no longer sees a pending fetch.
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The title is the playlist item's.
                                        trackInfoTitle = targetItem.title;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = targetItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        // A failed read only closes the progress dialog; no info dialog follows.
                        public void onError() {
                            pendingTrackItem = null;
                            trackInfoTask = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // The asset is opened on the main thread. A missing asset shows the title-only
                    // dialog through showTrackInfo with a null result.
                    if (targetItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetsPath = targetItem.uri;
                            // Asset paths are prefixed by the playlist folder unless it is null or
                            // empty: folder "audio" and url "a.mp3" open "audio/a.mp3". A playlist
                            // still loading adds no folder.
                            if (playlist != null && playlist.folder != null) {
                                if (!"".equals(playlist.folder)) {
                                    assetsPath = playlist.folder + "/" + assetsPath;
                                }
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetsPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(targetItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote files are passed to RemoteInfoTask by URL.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{targetItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True whenever the service holds the same playlist as this one, whether it is playing,
     * paused or stopped. Every receiver and button path uses it to decide whether service state
     * belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist
                .isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for null and for the URL recorded in lastBadUrl.
     */
    private boolean hasNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean isCachedFileAvailable(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getItemPath(path)).exists();
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The local index is set first. The item is then read through the adapter, and with no
            // item or no service nothing is sent.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        // The service receives this playlist and a PLAY intent for the position, with auto-play
        // cleared and the start position set to 0.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The title view reference is dropped so that the next setTrackTitle looks it up
            // again.
            trackTitleView = null;
            // When not bound, a bind starts with the same intent and onServiceConnected completes
            // the setup. Otherwise the controls are redrawn at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * activity must be set before execute(). doInBackground reads the activity's playlist and
     * audio service once, off the main thread, and a cancelled task skips the row refresh.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio119289 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            // The playlist and service references are read once. Later changes on the main thread
            // do not affect this run, and a null playlist or cache service skips all work.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null)
                    && (activity.cacheService != null)) {
                // QUEUED downloads start only when NetworkState allows downloading at the start of
                // the run.
                boolean onlineState = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean sameList = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    // With another playlist in the service, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrackOrEmpty = sameList
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Cancellation is checked once per item, so a cancel from onStop ends the
                        // loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.matches(currentTrackOrEmpty);
                        if (activity.cacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService
                                    .getItem(url);
                            // A pinned item stays pinned only with its file present; otherwise
                            // the pin is cleared.
                            if (cacheItem.cached) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry marked DOWNLOADED but not pinned is pinned when its
                                // file exists, and reset to NONE when the file is gone.
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState fileStatus = cacheItem.state;
                            if (onlineState && (fileStatus == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (((fileStatus == CacheItem.CacheState.PLAYING)
                                    || (fileStatus == CacheItem.CacheState.STREAMING))
                                    && (!sameList || !isCurrentTrack)) {
                                // Rows still marked PLAYING or STREAMING are set to STOPPED unless
                                // they are this list's current track in the service.
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's row follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused. A stopped service leaves the row as it is.
                        if (sameList && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the pin and DOWNLOADED checks run. No play
                    // states change and nothing is queued.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService
                                    .getItem(url);
                            if (cacheItem.cached) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemCached(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            // Any change to a downloaded entry marks the run as updated, so
                            // onPostExecute redraws the rows.
                            updated = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
