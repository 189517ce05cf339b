/*
 * Runs a music screen that lists a playlist's tracks and controls their playback through a bound
 * AudioService, while an AudioCacheService keeps records of downloaded copies and a playlist
 * manager service loads, expands and saves the list as a JSON file. onCreate builds the list from
 * resource arrays or asks the manager to load it, and onStart binds both services and registers
 * local broadcast receivers, which onStop unbinds and unregisters again. Commands reach the audio
 * service as started intents, while its state comes back through the binding and through
 * broadcasts that refresh the seek bar, play and pause buttons, title text and list rows.
 * Long-pressing a row offers track info, sharing, cache actions and ringtone setting, the last
 * passing through write-settings and storage permission steps that park the request in
 * pendingRequestCode and pendingTrackIndex. Shuffle and repeat modes live in a named
 * SharedPreferences file and are copied onto each playlist the activity takes.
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

/**
 * Acts as the click listener for every control button and, through PlaylistAdapter's interfaces,
 * as the row click and row context-menu listener, so one activity instance handles all user input
 * on the screen.
 */
public class Audio119287 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView; null until built from resources or delivered by the
     * playlist manager, and swapped for the service's own instance when both describe the same
     * playlist, so the two then share index and state.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause are looked up lazily and cached; updatePlayPauseButtons keeps exactly one of
     * the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color of the controls bar, set only when a toolbar swatch arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; saved under StatusText across restarts and compared with
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * -1 means not resolved yet. onCreate replaces it with the ThemeResolver default. The share
     * text uses it to name the app when nothing better is known.
     */
    int themeId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm sound) of a ringtone action that
     * is waiting on a permission step, paired with pendingTrackIndex for its row; both return to
     * -1 when the step is refused, cancelled or completed.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls bar; applyToolbarColors rewrites both, the active one for play,
     * pause, skip and the time and title texts, the inactive one for mode indicators that are off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * serviceConnected follows the connection callbacks; serviceBinding is set when a bind is
     * requested and reset only in onStop after a connection existed, so onStart does not ask to
     * bind a second time while a bind is still pending.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the long-press menu entries and the toolbar share item; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blinking time display, flipped by titleBlinker on each tick.
     */
    private boolean titleBlinkOn = false;
    private static boolean firstStart = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; task callbacks use it to reach the dialogs safely.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Shared across instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Display rotation captured in onCreate when a default display exists, -1 otherwise.
     */
    private int displayRotation = -1;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_INFO_PROGRESS_DIALOG = 3;
    /**
     * The refresh action while the menu holds it; null before the menu is built or when
     * needRefreshAction is false, in which case showRefreshButton only records its request in
     * progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item,
     * and survives restarts under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager's JSON file and can be expanded again, as
     * opposed to being built straight from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True when a spinner was asked for before the refresh item existed; onCreateOptionsMenu shows
     * it once the item is there.
     */
    private boolean progressRunning;
    /**
     * Requests to start playback once both the list and the service are available; a track index
     * of 0 or more takes precedence over autoPlayPending, and -1 means no index.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Set while the activity hands over state for a configuration change, cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can store them and
     * onPrepareDialog can redraw the dialog after a restart.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description, reapplied after layout when the dialog is shown
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched; non-null means the progress dialog is in flight, and it is
     * parcelled under GettingTrackInfo so a restarted activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Fetch that is currently running; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * If a live stream's URL equals this value, hasNewUrl returns false and the remote info fetch
     * is skipped. It survives restarts under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Binding callbacks for AudioService: on connect the activity takes the service instance,
     * reconciles playlists with it, redraws the controls and runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast to ServiceBinder and the read of its reference rely on the service running
            // in the same process as the activity.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;
            // Called only after audioService is set, so the seek bar, times and buttons reflect
            // the service at once.
            updateSeekBar();
            // A paused service that plays this screen's list resumes the blinking time display,
            // which onStop stopped when the screen went away.
            if (null != audioService && isCurrentPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (null != titleBlinker) {
                        titleBlinker.start();
                    }
                }
            }
            // Three cases: a service with no list or an empty one takes this screen's list; a
            // service holding the same playlist keeps its instance, which the activity and adapter
            // adopt so index and state are shared; a service playing a different list is left as
            // it is.
            if (null != playlist && null != audioService) {
                Playlist stationList = audioService.getPlaylist();
                if (null == stationList || stationList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(stationList)) {
                    playlist = stationList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(stationList);
                    }
                }
                // The index from the launching intent wins over autoPlayPending; each request is
                // consumed once, so a later reconnect does not start the track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAtIndex(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAtIndex(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn last because getShuffleMode and getRepeatMode may fall back
            // on the service's modes.
            updateModeIndicators();
        }

        public final void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    /**
     * Cache service binding state and instance; the instance stays set after a disconnect and is
     * only replaced on the next connection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private PlaylistLoader playlistLoader;
    /**
     * On connect the cache service is told to use audio_cache.dat as its current file and is
     * handed Audio119287_cache.dat through mergeAndDeleteCache, after which a CacheSyncTask checks
     * its records against the disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119287_cache.dat");
            // The task is kept in cacheSyncTask so onStop can cancel it if the screen leaves
            // before the pass ends.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio119287.this;
            cacheSyncTask.execute();
        }

        // playlistLoader belongs to the service that went away, so it is dropped with the
        // connection.
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * All receivers are registered with the app-local broadcast bus, so they only hear broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * Inflates the base layout for the base class, which calls this before the stubs and views
     * below are looked up.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fixed values the base class reads for analytics and window setup: this screen is an Audio
     * list screen with a toolbar, not a detail screen, and leaves window color to the base class.
     */
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio119287_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its background; the
     * status-bar swatch is passed on in every case, and applyToolbarColors treats -1 as a request
     * to use theme colors.
     */
    protected void onToolbarSwatchReady(int toolbarSwatch, int statusBarSwatch) {
        if (-1 != toolbarSwatch) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(statusBarSwatch);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Class names of screens that count as this activity's parents, read from a resource array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected void onUserLeaveHint() {
        // Called when activity is about to be put into background if user
        // presses Home
        // or if activity launches another activity. Not called if Back is
        // pressed.
    }

    /**
     * Builds the screen in a fixed order: controls are inflated and wired, the list view is set
     * up, saved state is restored, then the playlist is built or requested, and only then are ads
     * and colors applied.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio119287_activity_title);
        // The controls bar is a ViewStub; with NO_ID the inflated root keeps whatever id its own
        // layout gives it rather than taking the stub's id.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsLayout = viewStub.inflate();
            if (null == controlsLayout) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control may be missing from a given layout, so each lookup is null-checked before
        // this activity's onClick is attached.
        if (null == this.playButton) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (null != this.playButton) {
            ImageButton button = this.playButton;
            button.setOnClickListener(this);
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (null != this.pauseButton) {
            ImageButton button = this.pauseButton;
            button.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (null != imageButton) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes to the items do not change the list's
        // own size, so it can skip a full relayout on updates.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeId is only set here when it has not been resolved yet.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // True when a track info dialog was showing or being prepared before the restart
        boolean restoringTrackInfo = false;
        // Reads back exactly the keys onSaveInstanceState writes; a parcelled pendingItem also
        // counts as restoring track info, which changes the cache age used for loading below.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.pendingItem) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text goes straight to the title view so the screen shows it before
            // the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch reads AutoPlayTrack; after a restart the index stays -1, so a
        // rotation does not start the track again.
        Intent intent = this.getIntent();
        if (null != intent && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only the launching intent's track index can ask for playback
        // here.
        this.autoPlayPending = false;

        // When the manager is not already loading or expanding this list, the list is set up now:
        // an expandable list, decided from the track types and files arrays, is loaded from its
        // JSON file, and any other list is built straight from the resource arrays. When the
        // manager is busy, its broadcast delivers the list later.
        if (!Audio119287_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                                          this,
                                          R.array.Audio119287_track_types,
                                          R.array.Audio119287_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 3600 × 1000); while a track info dialog is showing
                // or being restored, the age passed is 0 instead.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds its template with this same id and owner class, so both
                // paths produce lists with one identity.
                playlistExpander.id = "Audio119287/playlist_20";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                    this,
                    R.array.Audio119287_track_files,
                    R.array.Audio119287_track_titles,
                    R.array.Audio119287_track_descriptions,
                    R.array.Audio119287_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored shuffle and repeat modes are applied as the list is built, so a
                // rebuilt list plays in the order the user last chose.
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                // The service is normally not bound yet at this point, since binding starts in
                // onStart, so auto-play is left to onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // After a restart the saved flags are kept; a fresh instance works out expandability
            // again so that the refresh action appears.
            if (null == savedInstanceState) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
                                           this,
                                           R.array.Audio119287_track_types,
                                           R.array.Audio119287_track_files);
            }
            // A running expansion gets its spinner now, or progressRunning records it until the
            // menu exists.
            if (Audio119287_PlaylistManager.isExpanding(this)) {
                this.showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        // The rotation is read only when a default display is available.
        final WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = mgr.getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's colors, before any palette swatch is known.
        this.applyToolbarColors(-1);
    }

    /**
     * Retries the content ad after the base class's delayed ad hook.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Binds both services and registers the three receivers; each step is guarded so a repeated
     * onStart without onStop does not duplicate it.
     */
    public void onStart() {
        super.onStart();

        // The player type preference is refreshed on each visit, since it may change in another
        // screen.
        this.preferredPlayerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true; // Prevent onStart() from binding
            // twice
            Intent serviceIntent = new Intent("com.ElraRia.audio.action.START",
                                              null,
                                              this,
                                              AudioService.class);
            // Player type 0 is the value every play and bind intent in this activity sends.
            serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
            // finishes the setup asynchronously.
            this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection callback starts the
        // CacheSyncTask.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when missing, since onStop unregisters and nulls them; each
        // filter lists every action its onReceive checks.
        if (null == this.audioServiceReceiver) {
            IntentFilter audioIntentFilter = new IntentFilter(
                "com.ElraRia.broadcast.STATE_CHANGED");
            audioIntentFilter
            .addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter
            .addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ElraRia.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioIntentFilter);
            }
        }

        if (null == this.ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                "com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (null != this.ringtoneReceiver) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (null == this.playlistReceiver) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter
            .addAction("com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter
            .addAction("com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter
            .addAction("com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.ElraRia.Audio119287.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistReceiver) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        // The seek bar and title view were dropped in onStop, so this looks them up again and
        // redraws from whatever service reference is still held.
        this.updateSeekBar();
    }

    /**
     * Tears down in roughly the reverse order of onStart, after saving an expandable list so the
     * file holds the latest list and modes.
     */
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap the
        // manager's own write.
        if (this.playlistExpandable && !Audio119287_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled with interruption; its loops check isCancelled on each track
        // and stop early.
        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding happens only after a connection; resetting serviceBinding here lets the next
        // onStart bind again.
        if (this.serviceConnected) {
            this.unbindService(audioConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(cacheConnection);
            this.cacheServiceBound = false;
        }

        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (null != this.ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (null != this.playlistReceiver) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next lookups find them afresh.
        this.trackTitleView = null;
        this.seekBar = null;

        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        // Clears any spinner and progressRunning, so a running expansion is not shown as pending
        // when the screen returns.
        this.hideRefreshButton();
    }

    /**
     * Shapes the toolbar menu from the feature flags: share is forced onto the bar with its icon
     * or removed, and refresh is kept only for expandable lists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With a refresh action the item is remembered so showRefreshButton can put a spinner into
        // it; a spinner asked for earlier through progressRunning is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current modes;
     * any shuffle mode other than SEQUENTIAL maps to the on entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int menuId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // OFF's entry is the default for a repeat mode the switch does not list.
                int menuId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches toolbar items; handled stays true only for items that acted, and false passes
        // the item on to the base class.
        int id = item.getItemId();
        boolean handled = true;

        switch (id) {
        // Only reports that there is no current track to jump to.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Stop is sent as a started intent with the service's own stop action and class, and only
        // while a service reference is held.
        case R.id.stop:
            if (null != this.audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // The shuffle entries return false even after acting, so the base class also sees them.
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode offShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(offShuffleMode, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode onShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(onShuffleMode, null);
            handled = false;
            break;
        // The repeat entries act only when a list exists; without one they fall through to the
        // base class.
        case R.id.repeat_mode_off:
            if (null != this.playlist) {
                Playlist.RepeatMode offRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(offRepeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != this.playlist) {
                Playlist.RepeatMode singleRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(singleRepeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (null != this.playlist) {
                Playlist.RepeatMode allRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(allRepeatMode, null);
            } else {
                handled = false;
            }
            break;
        // The shared text is chosen in order: the service's now-playing text wrapped in
        // listening_to, plus the URI when the item is remote; else the current track of this list
        // via buildTrackDescription; else listening_to with the theme's name. An empty title with
        // a remote item yields the bare URI.
        case R.id.share:
            String description = "";

            if (null != this.audioService && this.audioService.hasTrack()) {
                AudioService audioService = this.audioService;
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it is treated like an empty
                // title.
                if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                    description = this.getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem && currentItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
                description = buildTrackDescription(this.playlist.getCurrentItem());
            }

            // Reached when the service has a track but neither a usable title nor a remote URI, or
            // when neither source applies.
            if (description.length() == 0) {
                description = this.getString(R.string.listening_to,
                                            ThemeResolver.getName(this, themeId));
            }
            // Sent as plain text with ACTION_SEND, started directly without a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            break;
        // Saves the scroll position first, since expandPlaylist replaces the list and the adapter
        // restores the position when the new list arrives.
        case R.id.refresh:
            saveListState();
            this.expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row and the playback state each time the screen loses focus.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * stored status: EXPANDED starts a new expansion, SAVED loads the file with the 24-hour age
     * limit, and any other status changes nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119287_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * True only for MEDIA_MOUNTED, which means mounted with write access; a read-only mount counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument
     * (BUTTON_POSITIVE for yes); dismissing by the back key or an outside touch reaches
     * cancelListener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Asks the playlist manager to build the list again from the resource arrays named in the
     * extras and to save it to Audio119287_playlist.json; the result arrives later as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // The application context lives past this activity, so the manager's intent is not tied to
        // the screen's lifecycle.
        Context context = this.getApplicationContext();

        Intent intent = new Intent("com.ElraRia.Audio119287.PlaylistManager.action.EXPAND",
                                   null,
                                   context,
                                   Audio119287_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119287/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The template travels through setLoadedPlaylist, not through the intent, so it has to be
        // set before startService.
        Audio119287_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
            "com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio119287_track_files);
        intent.putExtra(
            "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio119287_track_titles);
        intent.putExtra(
            "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio119287_track_descriptions);
        intent.putExtra(
            "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio119287_track_types);
        intent.putExtra(
            "com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119287_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, so the EXPANDED handler
        // does not save again.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshButton();
    }

    /**
     * The current playlist goes through setLoadedPlaylist, just as in expandPlaylist. A null
     * playlist is passed on as it is.
     */
    private void savePlaylist() {
        // SAVE writes to the same JSON file that LOAD reads and EXPAND writes.
        Intent intent = new Intent("com.ElraRia.Audio119287.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio119287_PlaylistManager.class);
        intent
        .putExtra(
            "com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119287_playlist.json");
        Audio119287_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * maxAgeMillisecs travels to the manager as MAX_AGE_MILLISECS; results come back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter making the receiver expand the list
     * instead.
     */
    private void loadPlaylistFromFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ElraRia.Audio119287.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio119287_PlaylistManager.class);
        intent
        .putExtra(
            "com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119287_playlist.json");
        intent
        .putExtra(
            "com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or hands the existing adapter the current list; then restores the scroll position and runs a
     * pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (null == this.recyclerView) {
            return;
        }

        if (null == this.recyclerView.getAdapter()) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                                         this, this.playlist, R.layout.audio_list_row_audio119287));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScrollPosition();

        // Auto-play only takes over a stopped service or a paused one holding a different list, so
        // a track paused in this same list is not restarted. The index request is cleared even
        // when unused, autoPlayPending is cleared after either request, and with no request the
        // method returns at once.
        if (null != this.playlist && null != this.audioService) {
            if (autoPlayTrackIndex >= 0) {
                boolean listsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !listsMatch)) {
                    this.playTrackAtIndex(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                boolean listsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !listsMatch)) {
                    this.playTrackAtIndex(0);
                }
            } else {
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named file com.ElraRia.AudioActivity holding PLAYLIST_MODE and REPEAT_MODE; getPreferences,
     * used for the list position, is a separate file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, which findFirstCompletelyVisibleItemPosition returns
     * when no row is fully visible, is saved as 0. The list's playback state name and current
     * index are stored alongside, and commit writes synchronously.
     */
    private void saveListState() {
        if (null != this.layoutManager) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);

                    if (null != this.playlist) {
                        String playerState = this.playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and this list exist and isSamePlaylist reports the service's
     * list as this one; every control uses it to decide whether service state belongs on this
     * screen.
     */
    private boolean isCurrentPlaylistActive() {
        boolean activePlaylist = false;
        if (null != this.audioService && null != playlist) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            activePlaylist = playlist.isSamePlaylist(servicePlaylist);
        }

        return activePlaylist;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            final String shuffleModeKey = "PLAYLIST_MODE";
            String spShuffleMode = prefs
                                   .getString(shuffleModeKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(spShuffleMode);
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins; the fallbacks to this list, then the service, then SEQUENTIAL
     * apply only when getPrefs yields null, since loadSavedShuffleMode otherwise returns a
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();

        if (null == shuffleMode) {
            if (null != this.playlist) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (null != this.audioService) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            final String repeatModeKey = "REPEAT_MODE";
            String spRepeatMode = prefs.getString(repeatModeKey,
                                                  Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(spRepeatMode);
        }

        return repeatMode;
    }

    /**
     * Same precedence as getShuffleMode: stored value first, then this list, the service and
     * finally OFF, the fallbacks applying only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();

        if (null == repeatMode) {
            if (null != this.playlist) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (null != this.audioService) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer systems
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return null == mgr || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the ringtone chain on systems that restrict settings: the request is parked,
     * and a yes/no dialog offers the system write-settings screen for this package. That screen is
     * started with code 50, and onActivityResult continues with checkStoragePermission once
     * writing is allowed; refusing or cancelling clears the parked request.
     */
    private void checkWriteSettingsPermission(int requestCode, int pendingTrackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        String msg = this.getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int button) {
                Intent intent;
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ElraRia"));
                    Audio119287.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio119287.this.pendingRequestCode = -1;
                    Audio119287.this.pendingTrackIndex = -1;

                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio119287.this.pendingRequestCode = -1;
                Audio119287.this.pendingTrackIndex = -1;
            }
        };

        this.showConfirmDialog(msg, clickListener, cancelListener);
    }

    /**
     * Second step of the ringtone chain. With WRITE_EXTERNAL_STORAGE granted the request code
     * picks the ringtone type at once and the parked request is cleared; otherwise the system
     * dialog is requested with the same code, first explained in a yes/no dialog when the system
     * says a rationale should be shown, and onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermission(final int requestCode, int pendingTrackIndex) {
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        final String requiredPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, requiredPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    requiredPermission)) {

                String msg = this
                             .getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = new String[1];
                            permissions[0] = requiredPermission;
                            ActivityCompat.requestPermissions(
                                Audio119287.this,
                                permissions, pendingRequestCode);
                            break;
                        default:
                            Audio119287.this.pendingRequestCode = -1;
                            Audio119287.this.pendingTrackIndex = -1;

                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio119287.this.pendingRequestCode = -1;
                        Audio119287.this.pendingTrackIndex = -1;
                    }
                };

                this.showConfirmDialog(msg, clickListener, cancelListener);
                return;
            }
            String actualPermissions[] = new String[1];
            actualPermissions[0] = requiredPermission;
            ActivityCompat.requestPermissions(this,
                                              actualPermissions,
                                              requestCode);
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
            // pendingTrackIndex here is the parameter, which shadows the field but holds the same
            // value.
            switch (requestCode) {
            case 1:
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Shows pause only while the service plays and its list is this screen's; in every other case
     * play is shown, so a different list playing elsewhere leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaylistIsActive = this.isCurrentPlaylistActive();

        if (isPlaying && currentPlaylistIsActive) {
            if (null == this.playButton) {
                this.playButton = (ImageButton)this.findViewById(R.id.play);
            }

            if (null != this.playButton) {
                this.playButton.setVisibility(View.GONE);
            }

            if (null == this.pauseButton) {
                this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
            }

            if (null != this.pauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (null == this.playButton) {
                this.playButton = (ImageButton)this.findViewById(R.id.play);
            }
            if (null != this.playButton) {
                this.playButton.setVisibility(View.VISIBLE);
            }

            if (null == this.pauseButton) {
                this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
            }
            if (null != this.pauseButton) {
                this.pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Leaves the time text visible, since the blinker may stop during an invisible phase; while
     * currentTimeView has not been looked up, neither the blinker nor the view is touched.
     */
    private void stopTitleBlink() {
        if (null != this.titleBlinker && null != this.currentTimeView) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one Toast so repeated presses replace its text instead of queueing new toasts; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (null == text || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (null != toast) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Re-reads the seek bar on every call and resets all controls from the service: with this list
     * active the bar takes the track's duration and position, the title is refreshed when it shows
     * nothing useful, and a one-second progress loop starts while playing. Otherwise the bar is
     * disabled and times read 0:00 with the title no_track.
     */
    private final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != this.seekBar) {
            if (null != this.audioService && this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text was set or
                    // the text is no_track, so stream titles and error messages set by broadcasts
                    // stay on screen.
                    if (null == this.trackTitleView || null == this.statusText ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }

                    String timeText = "0:00";
                    int position = this.audioService.getPosition();
                    // A position of -1 means the service does not know one, and the bar and time
                    // show zero.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTime(timeText);

                    timeText = "0:00";
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    this.setTotalTime(timeText);

                    // While playing, progressUpdater runs after 1000 ms and then reposts itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call; only user drags seek, and only when this
                // list is the service's, while the time label follows the thumb whenever a service
                // is held.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    // Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                String statusText = this.getString(R.string.no_track);
                this.setTrackTitle(statusText);
                this.stopTitleBlink();

                // The rows are redrawn to match the reset controls.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible; Blinker decides when the
     * runs happen.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        public final void run() {
            if (null != currentTimeView) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Moves the bar and time text to the service's position and reposts itself every 1000 ms while
     * the service plays; the loop ends once playback stops or seekBar is null, which onStop
     * arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (null != audioService && null != seekBar) {
                int currentPosition;
                currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * False for a null URL or for the URL stored in lastBadUrl; true otherwise.
     */
    private boolean hasNewUrl(final String currentUrl) {
        return null != currentUrl && !currentUrl.equals(this.lastBadUrl);
    }

    /**
     * Records the text in statusText even when the view is missing, so saved state and later
     * checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != this.trackTitleView) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up lazily and caches it; the text is dropped when the layout has no such
     * view.
     */
    private void setCurrentTime(String time) {
        if (null == this.currentTimeView) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != this.currentTimeView) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (null == this.totalTimeView) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != this.totalTimeView) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any other mode
     * reset the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(this.getResources()
                                             .getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(this.getResources()
                                             .getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only in their tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources()
                                           .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources()
                                           .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources()
                                           .getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(primaryColor);
                imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources()
                                           .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the effective modes, so the indicators follow the stored preferences rather than only
     * this list's fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Applies the mode to the service and this list, redraws the indicator and stores the name
     * under REPEAT_MODE, which later getRepeatMode calls read first; the toast shows only for
     * non-empty text, and menu calls pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (null != this.audioService) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (null != this.playlist) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                final String repeatModeKey = "REPEAT_MODE";
                editor.putString(repeatModeKey, repeatMode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles this list, then the service's list, which is shuffled only
     * when it is not already in the same order as this one. Turning it off only changes the mode
     * fields; the current order stays as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (null != this.playlist) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist = null;
        if (null != this.audioService) {
            playlist = this.audioService.getPlaylist();
        }

        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (null == this.playlist || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                final String shuffleModeKey = "PLAYLIST_MODE";
                editor.putString(shuffleModeKey, shuffleMode.name());
                editor.commit();
            }
        }

        if (null != toastMessage && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * For a titled item the extras follow in parentheses: title Song with album A and year 1999
     * gives Song (A, 1999), and with artist B as well Song (A, B, 1999); a remote item then adds a
     * space and its URI. An untitled item yields only its URI, and the result is always wrapped in
     * listening_to, with an empty string for a null item.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";

        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (null != album && album.length() > 0);
                boolean haveArtist = (null != artist && artist.length() > 0);
                boolean haveYear = (null != year && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                String streamTitle = item.uri;
                if (null != streamTitle && streamTitle.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        String listeningToMessage = this.getString(R.string.listening_to, trackDescription);

        return listeningToMessage;
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        this.playTrackAtIndex(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (null != playlist && playlist.isValidIndex(pos)) {
            final AudioItem item = playlist.getItem(pos);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (null != this.audioService) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                                null != this.playlist ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != this.audioService) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != this.audioService) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isCurrentPlaylistActive()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (null != this.playlist) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistActive()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (null != this.playlist) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; an id of -1 is not a row and
     * goes to the base class, as do unknown groups. Every known group reports the item handled,
     * even when a disabled flag or a missing list made it do nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int pos = item.getItemId();
        boolean currentPlaylistIsActive;

        Intent intent;
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 first need write-settings access, then storage permission; the group
        // number doubles as the request code, so the later callbacks know which ringtone type to
        // set.
        case 1:
            if (this.ringtoneEnabled) {
                if (this.canWriteSettings()) {
                    checkStoragePermission(1, pos);
                } else {
                    checkWriteSettingsPermission(1, pos);
                }
            }
            break;
        case 2:
            if (this.notificationSoundEnabled) {
                if (this.canWriteSettings()) {
                    checkStoragePermission(2, pos);
                } else {
                    checkWriteSettingsPermission(2, pos);
                }
            }
            break;
        case 3:
            if (this.alarmSoundEnabled) {
                if (this.canWriteSettings()) {
                    checkStoragePermission(3, pos);
                } else {
                    checkWriteSettingsPermission(3, pos);
                }
            }
            break;
        // Shares one row's description as plain text; a missing row or list shows an error toast
        // instead.
        case 4:
            if (this.shareEnabled) {
                intent = null;
                String description;

                if (null != this.playlist) {
                    AudioItem playlistItem = this.playlist.getItem(pos);

                    if (null != playlistItem) {
                        description = buildTrackDescription(playlistItem);
                        if (description.length() == 0) {
                            description = this
                                          .getString(R.string.listening_to,
                                                     ThemeResolver
                                                     .getName(this,
                                                              this.themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (null != intent) {
                    startActivity(intent);
                }
            }
            break;
        // Stores the row's item and opens the progress dialog; onPrepareDialog then starts the
        // matching fetch.
        case 6:
            if (null != this.playlist) {
                AudioItem playlistItem = this.playlist.getItem(pos);

                if (null != playlistItem) {
                    this.pendingItem = playlistItem;
                    this.showDialog(GET_INFO_PROGRESS_DIALOG);
                }
            }

            break;
        // Download then play: for a downloadable item that is not a live stream, a play intent for
        // AudioService is wrapped in a PendingIntent under a fresh request code, so it does not
        // match an earlier one, and the cache service is asked to fire it once the file is ready.
        // Without a bound cache service the same request goes out as a DOWNLOAD intent.
        case 11:
            if (null != this.playlist) {
                AudioItem playlistItem = this.playlist.getItem(pos);

                if (null != playlistItem && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {

                    final int trackIndex = pos;
                    final int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = playlistItem.title;
                    intent = new Intent(
                        "com.ElraRia.audio.action.PLAY", null, this,
                        AudioService.class);
                    intent.putExtra(
                        "com.ElraRia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(
                        "com.ElraRia.extra.PLAYER_TYPE", 0);
                    if (null != currentPlaylist) {
                        intent.putExtra(
                            "com.ElraRia.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }
                    intent.putExtra(
                        "com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio119287_PlaylistManager.getActionPrefix());
                    if (null != title && !title.isEmpty()) {
                        intent.putExtra(
                            "com.ElraRia.extra.TITLE", title);
                    }

                    // The service also receives a PendingIntent, under another fresh code, that
                    // reloads Audio119287_playlist.json through the playlist manager.
                    Intent loadPlaylistIntent = Audio119287_PlaylistManager
                                                .createLoadIntent(this, "Audio119287_playlist.json");
                    intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                                             loadPlaylistIntent, 0));

                    final PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                                      intent, 0);

                    if (playIntent != null) {
                        if (null != this.cacheService) {
                            this.cacheService.downloadWithOptions(playlistItem.uri, false, true, playIntent);
                        } else {
                            // Start the AudioCacheService and kick off the
                            // caching task
                            String urlString = playlistItem.uri;

                            Intent cacheIntent = new Intent(
                                "com.ElraRia.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.ElraRia.extra.FROM_URI", urlString);
                            cacheIntent.putExtra(
                                "com.ElraRia.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                "com.ElraRia.extra.AUTOPLAY_INTENT",
                                playIntent);
                            this.startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only: same filter as above, with AUTOPLAY false when the cache service has to
        // be started.
        case 12:
            if (null != this.playlist) {
                AudioItem playlistItem = this.playlist.getItem(pos);

                if (null != playlistItem && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    String urlString = playlistItem.uri;
                    if (null != this.cacheService) {
                        // Start the caching task
                        this.cacheService.downloadFile(urlString);
                    } else {
                        // Start the AudioCacheService and kick off the caching task
                        Intent cacheIntent = new Intent(
                            "com.ElraRia.AudioCache.action.DOWNLOAD",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.ElraRia.extra.FROM_URI", urlString);
                        cacheIntent.putExtra(
                            "com.ElraRia.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
            }
            break;
        // Cancelling works only while the cache service is bound; there is no intent fallback.
        case 13:
            if (null != this.playlist) {
                if (null != this.cacheService) {
                    AudioItem playlistItem = this.playlist.getItem(pos);

                    if (null != playlistItem) {
                        String urlString = playlistItem.uri;
                        this.cacheService.cancelDownload(urlString);
                    }
                }
            }
            break;
        // Both groups simply play the row.
        case 14:
        case 15:
            this.playTrackAtIndex(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pauses only the row that is current in the list the service is playing; any other row is
        // ignored.
        case 16:
            if (null != this.audioService && null != playlist) {
                currentPlaylistIsActive = playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (currentPlaylistIsActive && playlist.isCurrentIndex(pos)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;
        // Stops under the same condition as pause.
        case 17:
            if (null != this.audioService && null != this.playlist) {
                currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (currentPlaylistIsActive && playlist.isCurrentIndex(pos)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            break;
        // Rewinds a row: for the current row of the active list the service seeks to 0, and a
        // bound cache service stores position 0 for the row's URI in either case. handled is set
        // only when something changed, and only then are the rows redrawn.
        case 18:
            if (null != this.audioService && null != this.playlist) {
                currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (currentPlaylistIsActive && playlist.isCurrentIndex(pos)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);

                    if (null != cacheService) {
                        String key = playlist.getUri(pos);
                        cacheService.setItemPosition(key, 0);
                    }
                    handled = true;
                } else if (null != cacheService) {
                    String key = playlist.getUri(pos);
                    cacheService.setItemPosition(key, 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy directly when the cache service is bound, otherwise through a
        // DELETE intent that starts it.
        case 19:
            if (null != this.playlist) {
                AudioItem playlistItem = this.playlist.getItem(pos);

                if (null != playlistItem) {
                    if (null != cacheService) {
                        String urlString = playlistItem.uri;
                        cacheService.deleteCachedFile(urlString);
                    } else {
                        // Start the AudioCacheService to delete the cached file
                        Intent deleteIntent = new Intent(
                            "com.ElraRia.AudioCache.action.DELETE",
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                        deleteIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                         playlistItem.uri);
                        this.startService(deleteIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state. owner must be set before execute because doInBackground dereferences it at
     * once. The pass reads owner's playlist and audio service once, on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119287 owner;

        // Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true once any record changes, telling onPostExecute to redraw the rows.
            boolean dirty = false;
            Playlist playlist = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            if (null != playlist && null != this.owner.cacheService) {
                // When downloads are allowed, QUEUED items are started during this pass.
                boolean downloadOnStart = NetworkState.isDownloadAllowed();

                if (null != audioService) {
                    AudioService service = audioService;
                    final boolean playlistsAreTheSame = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another list an empty item is compared instead, so no
                    // row of this list counts as playing.
                    AudioItem currentItem = playlistsAreTheSame ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; !isCancelled() && i < trackCount; ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (null != playlistItem) {
                            String itemKey = playlistItem.uri;
                            boolean itemIsPlaying = playlistItem.matches(currentItem);

                            // A record marked cached loses the mark when its file is gone; a
                            // record in DOWNLOADED state becomes cached when the file exists and
                            // goes back to NONE when it does not.
                            if (this.owner.cacheService.isItemDownloaded(itemKey)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(itemKey);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (null != this.owner.cacheService) {
                                        fileExists = null != cacheItem.fileName && cacheItem.fileName.length() > 0 && (new File(
                                                            this.owner.cacheService.getItemPath(cacheItem.fileName)))
                                                        .exists();
                                    }
                                    if (!fileExists) {
                                        this.owner.cacheService.setItemCached(itemKey, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (null != this.owner.cacheService) {
                                        fileExists = null != cacheItem.fileName && cacheItem.fileName.length() > 0 && (new File(
                                                            this.owner.cacheService.getItemPath(cacheItem.fileName)))
                                                        .exists();
                                    }
                                    if (fileExists) {
                                        this.owner.cacheService.setItemCached(itemKey, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (downloadOnStart && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            String urlString = playlistItem.uri;
                                            this.owner.cacheService.downloadFile(urlString);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!itemIsPlaying || !playlistsAreTheSame) {
                                        this.owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The row the service is on then gets STREAMING, PLAYING or PAUSED
                            // from the service state, whether or not it has a download record; a
                            // stopped service leaves it alone.
                            if (playlistsAreTheSame && itemIsPlaying) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        this.owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (service.isPaused()) {
                                    this.owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no play state is reset
                    // and no queued download starts.
                    int trackCount = playlist.size();
                    for (int i = 0; !isCancelled() && i < trackCount; ++i) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (null != playlistItem) {
                            String itemKey = playlistItem.uri;

                            if (this.owner.cacheService.isItemDownloaded(itemKey)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(itemKey);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (null != this.owner.cacheService) {
                                        fileExists = null != cacheItem.fileName && cacheItem.fileName.length() > 0 && (new File(
                                                            this.owner.cacheService.getItemPath(cacheItem.fileName)))
                                                        .exists();
                                    }
                                    if (!fileExists) {
                                        this.owner.cacheService.setItemCached(itemKey, false);
                                        dirty = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (null != this.owner.cacheService) {
                                        fileExists = null != cacheItem.fileName && cacheItem.fileName.length() > 0 && (new File(
                                                            this.owner.cacheService.getItemPath(cacheItem.fileName)))
                                                        .exists();
                                    }
                                    if (fileExists) {
                                        this.owner.cacheService.setItemCached(itemKey, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != playlist) {
                AudioCacheService service = this.owner.cacheService;
            }

            return Boolean.valueOf(dirty);
        }

        // Override
        protected final void onCancelled() {
        }

        // Override
        @SuppressWarnings("boxing")
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the rows are redrawn only when the pass changed something and
            // was not cancelled.
            Boolean dirty = (Boolean) result;
            if (!this.isCancelled() && dirty) {
                if (this.owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves this list to the index, then, when the adapter has an item there and a service is
     * held, gives the service this list and sends a play intent for that index. trackTitleView is
     * dropped so the next title update finds the view again.
     */
    private final void playTrackAtIndex(int index) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null != adapter ? (AudioItem) adapter.getItem(index) : null;
        if (null != selectedItem && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                                              this.audioService.getClass());
            serviceIntent.putExtra(
                "com.ElraRia.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            this.trackTitleView = null;
            // When the binding is gone, the same play intent is used to bind again, and the seek
            // bar waits for onServiceConnected.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }

    // Brings the service's playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist playlist) {
        if (null == this.audioService || null == playlist) {
            return;
        }

        // Work is needed only when the service's list is not this activity's current one by
        // matches yet is the same playlist; a different playlist leaves the service untouched, and
        // the index is aligned with the service's track.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (null != servicePlaylist) {
            if (!servicePlaylist.matches((Object) this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // The service's index is trusted only while the new list still holds the service's
                // current item at that index. Otherwise the track is searched in the new list by
                // item, then by URI. -1 (not found) leaves the new list's index as it is.
                int index = servicePlaylist.getCurrentIndex();
                // For example, a service on index 3 whose item sits at index 5 in the new list
                // makes index 5 current.
                if (index == -1 || !playlist.isValidIndex(index)
                        || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentServiceTrack = this.audioService.getCurrentItem();
                    if (null != currentServiceTrack) {
                        index = playlist.indexOf(currentServiceTrack);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentServiceTrack.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The playback state is copied whenever the service has a list, including when it
            // matches the activity's list.
            playlist.playbackState = this.audioService.getState();
        }
        // Unless the method returned early, the service takes the new list, also when it had none.
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    /**
     * Puts an indeterminate ProgressBar in the refresh item; when the menu is not built yet,
     * progressRunning records the request so onCreateOptionsMenu can show it, and it survives
     * restarts under StartProgressWhenActionReady.
     */
    private void showRefreshButton() {
        if (null != this.refreshMenuItem) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears the pending request in every case.
     */
    private void hideRefreshButton() {
        if (null != this.refreshMenuItem) {
            this.refreshMenuItem.setActionView(null);
        }

        progressRunning = false;
    }

    /**
     * -1 asks for the toolbar theme's primary text color; without that theme attribute the active
     * color keeps its previous value, its initial one at first. The inactive color is the theme's
     * secondary text color, with the active color as fallback, or the active color itself when
     * there is no theme.
     */
    private void applyToolbarColors(int statusBarSwatch) {
        int iconColor = statusBarSwatch;

        if (iconColor == -1) {
            int defaultIconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (defaultIconTheme != 0) {
                int primaryTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
                                                           defaultIconTheme));
                this.activeIconColor = iconColor = primaryTextColor;
            }
        } else {
            this.activeIconColor = iconColor;
        }

        this.inactiveIconColor = this.activeIconColor;

        int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconTheme), this.activeIconColor);
        }

        // Play, pause, skip, the title and both time texts get the active color; the shuffle and
        // repeat indicators start in the inactive color until the update methods retint them.
        ImageView iconView = (ImageView) this.findViewById(R.id.play);
        if (null != iconView) {
            iconView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.pause);
        if (null != iconView) {
            iconView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.activeIconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.activeIconColor);
        }

        iconView = (ImageView) this.findViewById(R.id.prev);
        if (null != iconView) {
            iconView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.next);
        if (null != iconView) {
            iconView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (null != iconView) {
            iconView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != iconView) {
            iconView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's list; the others update
     * the controls from state, position, now-playing text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio119287.this.isCurrentPlaylistActive()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent
                                  .getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(newState);

                switch (state) {
                // While a track loads, the screen shows the service's now-playing text, the pause
                // button and a zeroed bar and time.
                case Preparing:
                    if (null != Audio119287.this.audioService) {
                        String bufferingTitle = Audio119287.this.audioService.getNowPlayingText();
                        Audio119287.this.setTrackTitle(bufferingTitle);
                    }
                    Audio119287.this.updatePlayPauseButtons(true);
                    Audio119287.this.stopTitleBlink();

                    if (null != Audio119287.this.seekBar) {
                        Audio119287.this.seekBar.setProgress(0);
                    }
                    Audio119287.this.setCurrentTime("0:00");
                    break;
                // Zeroes the bar and time and shows play; the title is blanked unless it already
                // reads no_track.
                case Stopped:
                    if (null == Audio119287.this.seekBar) {
                        Audio119287.this.seekBar = (SeekBar) Audio119287.this
                                                   .findViewById(R.id.seekbar);
                    }
                    if (null != Audio119287.this.seekBar) {
                        Audio119287.this.seekBar.setProgress(0);
                    }
                    Audio119287.this.setCurrentTime("0:00");
                    Audio119287.this.updatePlayPauseButtons(false);
                    Audio119287.this.stopTitleBlink();
                    if (null != Audio119287.this.statusText &&
                            !Audio119287.this.statusText.equals(Audio119287.this
                                    .getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updateSeekBar restarts the progress loop now that the service plays.
                case Playing:
                    Audio119287.this.updateSeekBar();
                    Audio119287.this.updatePlayPauseButtons(true);
                    Audio119287.this.stopTitleBlink();
                    break;
                // A pause makes the time display blink until playback resumes or stops.
                case Paused:
                    Audio119287.this.updatePlayPauseButtons(false);
                    if (null != Audio119287.this.titleBlinker) {
                        Audio119287.this.titleBlinker.start();
                    }
                    break;
                default:
                }

                // Rows are redrawn after any state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = Audio119287.this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar and time jump to the position the service reports, 0 when the extra is
                // missing.
                if (null != Audio119287.this.seekBar) {
                    int seekPosition = intent.getIntExtra(
                                           "com.ElraRia.extra.SEEK_POSITION", 0);
                    Audio119287.this.seekBar.setProgress(seekPosition);
                    Audio119287.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; a text arriving while the service is
                // stopped is blanked unless the title already reads no_track.
                String title = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

                if (null != title && title.length() != 0) {
                    if (null != Audio119287.this.audioService
                            && Audio119287.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && null != Audio119287.this.statusText &&
                            !Audio119287.this.statusText.equals(Audio119287.this
                                    .getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = Audio119287.this
                            .getString(R.string.no_track);
                }
                Audio119287.this.setTrackTitle(title);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED"
                       .equals(action)) {

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra(
                                          "com.ElraRia.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    Audio119287.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes the list that the manager leaves in its static slot after a LOAD or EXPAND, applies
     * the effective repeat and shuffle modes and syncs it with the service; playlistsAreTheSame is
     * decided before the field is replaced, so it compares against the old list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                boolean playlistsAreTheSame = null != Audio119287.this.audioService &&
                                              (null == Audio119287.this.audioService.getPlaylist() ||
                                               Audio119287.this.audioService.getPlaylist()
                                               .isSamePlaylist(Audio119287.this.playlist));

                // Get the current repeat mode and use it for the newly loaded playlist
                repeatMode = getRepeatMode();

                // Get the current shuffle mode and use it for the newly loaded playlist
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio119287_PlaylistManager.getLoadedPlaylist();
                if (null != playlist) {
                    Audio119287.this.playlist = playlist;
                    Audio119287.this.playlist.repeatMode = repeatMode;
                    Audio119287.this.playlist.shuffleMode = shuffleMode;

                    Audio119287.this.syncServicePlaylist(Audio119287.this.playlist);
                    Audio119287.this.refreshPlaylistAdapter();
                    Audio119287.this.updateModeIndicators();
                    // The loaded list, now carrying the current modes, is written back to the
                    // file.
                    Audio119287.this.savePlaylist();

                    // When the service had no list or held the old one, it takes the new list even
                    // if syncServicePlaylist returned early.
                    if (playlistsAreTheSame) {
                        Audio119287.this.audioService.setPlaylist(Audio119287.this.playlist);
                        Audio119287.this.audioService.startPosition = 0;
                    }

                    Audio119287.this.updateSeekBar();
                    if (null != Audio119287.this.audioService && Audio119287.this.isCurrentPlaylistActive()) {
                        AudioService.PlaybackState state = Audio119287.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (null != Audio119287.this.titleBlinker) {
                                Audio119287.this.titleBlinker.start();
                            }
                        }
                    }
                }
            } else if (
                "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resources instead.
                expandPlaylist();
            } else if (
                "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the manager already saved the file and the
                // spinner is hidden whether or not a list arrived.
                Playlist.RepeatMode repeatMode;
                boolean playlistsAreTheSame = null != Audio119287.this.audioService &&
                                              (null == Audio119287.this.audioService.getPlaylist() ||
                                               Audio119287.this.audioService.getPlaylist()
                                               .isSamePlaylist(Audio119287.this.playlist));

                repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio119287_PlaylistManager.getLoadedPlaylist();
                if (null != playlist) {
                    Audio119287.this.playlist = playlist;
                    Audio119287.this.playlist.repeatMode = repeatMode;
                    Audio119287.this.playlist.shuffleMode = shuffleMode;

                    Audio119287.this.syncServicePlaylist(Audio119287.this.playlist);
                    Audio119287.this.refreshPlaylistAdapter();
                    Audio119287.this.updateModeIndicators();
                    if (playlistsAreTheSame) {
                        Audio119287.this.audioService.setPlaylist(Audio119287.this.playlist);
                        Audio119287.this.audioService.startPosition = 0;
                    }
                }

                Audio119287.this.hideRefreshButton();
            } else if (
                "com.ElraRia.Audio119287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if (
                "com.ElraRia.Audio119287.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, hiding the spinner; valueOf throws
                // IllegalArgumentException for a status name that matches no constant.
                String statusString = intent.getStringExtra(
                                          "com.ElraRia.PlaylistManager.extra.STATUS");

                if (null != statusString) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio119287.this.hideRefreshButton();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG: {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept for onPrepareDialog and for reading the scroll offset in
            // onSaveInstanceState.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Closing the dialog clears showingTrackInfo, so a restart does not reopen it.
                    Audio119287.this.showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Override
                public final void onCancel(DialogInterface dialog) {
                    Audio119287.this.showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;
        }
        case GET_INFO_PROGRESS_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog acts only when a fetch exists: it is cancelled,
            // forgotten and the dialog removed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if (null != trackInfoTask) {
                        Audio119287.this.trackInfoTask.cancel(true);
                        Audio119287.this.trackInfoTask = null;
                        Audio119287.this.pendingItem = null;
                        Audio119287.this.removeDialog(GET_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);

            break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO_DIALOG each optional field (artist, album, year, stream info, description)
     * shows its heading, divider and text only when non-empty, and an empty title shows
     * track_has_no_title; for GET_INFO_PROGRESS_DIALOG the fetch starts here.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && null != this.trackInfoView) {
                TextView textView;
                View viewItem;

                textView = (TextView) this.trackInfoView
                           .findViewById(R.id.title_text);
                if (null != textView) {
                    String title = this.trackInfoTitle;
                    if (null == title || title.length() <= 0) {
                        title = this
                                .getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                viewItem = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView
                           .findViewById(R.id.artist_text);
                if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0) {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewItem = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView
                           .findViewById(R.id.album_text);
                if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0) {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewItem = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView
                           .findViewById(R.id.year_text);
                if (null != this.trackInfoYear && this.trackInfoYear.length() > 0) {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewItem = this.trackInfoView
                           .findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView
                           .findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView
                           .findViewById(R.id.shoutcast_text);
                if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0) {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewItem = this.trackInfoView
                           .findViewById(R.id.description_heading);
                lineView = this.trackInfoView
                           .findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView
                           .findViewById(R.id.description_text);
                if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0) {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the description has
                        // its height, and reapplies the offset saved across a restart.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                                      .findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (null != viewItem) {
                        viewItem.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_INFO_PROGRESS_DIALOG) {
            // Picks the fetch that matches the item: Downloader for live streams, AssetInfoTask on
            // an AssetFileDescriptor for bundled assets, RemoteInfoTask for other URIs, each
            // reporting back through TrackInfoCallback.
            AudioItem item = this.pendingItem;

            if (null != item) {
                String itemUrl = item.uri;

                // A live stream gets a remote fetch unless its URL matches lastBadUrl; it then
                // shows at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (this.hasNewUrl(itemUrl)) {
                        this.pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(item);
                        Downloader task = new Downloader(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{itemUrl});
                    } else {
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        AssetFileDescriptor afd = null;

                        // Asset paths are relative to the playlist's folder when it has one: with
                        // folder sounds and file a.mp3 the path opened is sounds/a.mp3.
                        try {
                            String filePath = itemUrl;
                            String subFolder = this.playlist != null ? this.playlist.folder : null;
                            if (null != subFolder && !"".equals(subFolder)) {
                                filePath = subFolder + "/" + filePath;
                            }

                            afd = this.getAssets().openFd(filePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            afd = null;
                        }

                        // An asset that cannot be opened still yields a dialog, showing only the
                        // item's own title and description.
                        if (null != afd) {
                            task.execute(new AssetFileDescriptor[]{afd});
                        } else {
                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            if (null != this.mainHandler) {
                                this.mainHandler
                                .post(new Runnable() {
                                    // Override
                                    public final void run() {
                                        removeDialog(GET_INFO_PROGRESS_DIALOG);

                                        DownloadResult result = null;
                                        showTrackInfo(item, result);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;

                        task.execute(new String[]{itemUrl});
                    }
                }
            } else {
                // No pending item, so there is nothing to fetch and the progress dialog is
                // dismissed, with a toast, on the next loop pass.
                if (null != this.mainHandler) {
                    this.mainHandler.post(new Runnable() {
                        // Override
                        public final void run() {
                            removeDialog(GET_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Audio119287.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the in-flight state at once, then on the main thread closes the progress dialog and
     * fills the fields. A result that is neither null nor DownloadResult.empty() adds its song
     * title under the item title after two line breaks, plus a block of stream statistics; artist,
     * album and year are blanked and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (null != this.mainHandler) {
            this.mainHandler
            .post(new Runnable() {
                // Override
                public final void run() {
                    removeDialog(GET_INFO_PROGRESS_DIALOG);

                    String shoutcastInfo = "";
                    if (null != result && result != DownloadResult.empty()) {
                        final String newline = System
                                               .getProperty("line.separator");
                        String description = result.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 is shown as offline and any other value as online.
                        if (result.status != 0) {
                            shoutcastInfo = Audio119287.this
                                            .getString(R.string.metadata_status_online) + newline;
                        } else {
                            shoutcastInfo = Audio119287.this
                                            .getString(R.string.metadata_status_offline) + newline;
                        }

                        shoutcastInfo += Audio119287.this.getString(
                                             R.string.metadata_current_listeners,
                                             result.currentListeners, result.uniqueListeners) + newline;

                        shoutcastInfo += Audio119287.this.getString(
                                             R.string.metadata_peak_listeners,
                                             result.peakListeners) + newline;

                        shoutcastInfo += Audio119287.this.getString(
                                             R.string.metadata_max_listeners,
                                             result.maxListeners) + newline;

                        shoutcastInfo += Audio119287.this.getString(
                                             R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Bridges the three fetch tasks to the activity: Downloader reports through onDownloaded and
     * onError, the asset and remote tasks through onTrackInfo. Each callback posts to mainHandler,
     * so UI work runs on the main thread whatever thread the task calls from.
     */
    public class TrackInfoCallback implements Downloader.DownloadListener,
        TrackInfoListener {
        private AudioItem item;

        public TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        // Override
        public void onDownloaded(final DownloadResult result) {
            // Closes the progress dialog before handing the result to showTrackInfo.
            if (null != Audio119287.this.mainHandler) {
                Audio119287.this.mainHandler.post(new Runnable() {
                    // Override
                    public final void run() {
                        Audio119287.this.removeDialog(GET_INFO_PROGRESS_DIALOG);

                        Audio119287.this.showTrackInfo(TrackInfoCallback.this.item, result);
                    }
                });
            }
        }

        // Override
        public void onError(final String message, final int code) {
            // On an error only the progress dialog closes here; onDownloaded(null) follows.
            if (null != Audio119287.this.mainHandler) {
                Audio119287.this.mainHandler.post(new Runnable() {
                    // Override
                    public final void run() {
                        removeDialog(GET_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }

        // Override
        public void onTrackInfo(final TrackInfo result) {
            if (null != Audio119287.this.mainHandler) {
                Audio119287.this.mainHandler.post(new Runnable() {
                    // Override
                    public final void run() {
                        removeDialog(GET_INFO_PROGRESS_DIALOG);

                        // Without tags (null) the artist, album and year are cleared.
                        AudioItem item = TrackInfoCallback.this.item;
                        Audio119287.this.trackInfoTask = null;
                        Audio119287.this.pendingItem = null;
                        Audio119287.this.trackInfoTitle = item.title;
                        Audio119287.this.trackInfoArtist = result != null ? result.artist : "";
                        Audio119287.this.trackInfoAlbum = result != null ? result.album : "";
                        Audio119287.this.trackInfoYear = result != null ? result.year : "";
                        Audio119287.this.trackInfoShoutcast = "";
                        Audio119287.this.trackInfoDescription = item.description;
                        Audio119287.this.trackInfoScrollY = 0;
                        Audio119287.this.showingTrackInfo = true;
                        Audio119287.this.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is in flight, so onCreate treats its presence as a lookup to
        // restore.
        if (null != this.pendingItem) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View view = this.trackInfoView
                        .findViewById(R.id.scrollview);
            if (null != view) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    // Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Override
    public void onDestroy() {
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Refusals are shown as toasts: unmounted storage, no playlist, an invalid index, a live
     * stream, or a ringtone on a device where hasTelephony is false. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the ringtone type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a list, a valid row, not a live stream, and
        // telephony when the type is a ringtone.
        if (isExternalStorageMounted()) {
            if (null != this.playlist) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
                        String messageString = this
                                               .getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                                   SetRingtoneService.class);
                        intent
                        .putExtra(
                            "com.ElraRia.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent
                        .putExtra(
                            "com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                        intent
                        .putExtra(
                            "com.ElraRia.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
            String messageString = this.getString(
                                       R.string.unable_to_set_no_external_storage,
                                       ringtoneTypeName);
            Toast.makeText(this, messageString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int msgId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            msgId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            msgId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            msgId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "
                                               + String.valueOf(ringtoneType));
        }

        String ringtoneTypeName = this.getString(msgId);
        return ringtoneTypeName;
    }
}
