/*
 * Drives an audio playlist screen: it shows a list of tracks, plays them through a bound
 * AudioService, and offers per-track actions such as track info, sharing, caching and setting a
 * system sound. onCreate either builds the playlist directly from resource arrays or asks
 * Audio119296_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers the broadcast
 * receivers, and onStop undoes all of it. The activity and the service share the Playlist object,
 * and shuffle and repeat modes are kept in SharedPreferences and pushed to both. Track info runs
 * through managed dialogs 2 and 3, which are filled by background tasks. Setting a ringtone,
 * notification or alarm sound first passes through the write-settings and storage-permission
 * steps.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ElraRia.AudioService.PlaybackState;
import com.ElraRia.CacheItem.CacheState;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio119296 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once with ThemeResolver,
     * and the share actions use it for their fallback text.
     */
    int themeId = -1;
    /**
     * Swatch color from onToolbarSwatchReady, painted as the music-controls background.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists. It is saved
     * under "StatusText", and the code compares it with the no_track string to decide whether a
     * title is already shown.
     */
    private String statusText;
    /**
     * The item whose info dialog 3 is fetching. It is set before showDialog(3) and cleared when
     * the fetch finishes or is cancelled. onSaveInstanceState stores it as "GettingTrackInfo", so
     * a recreated activity knows a fetch was in flight.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch: a Downloader, AssetInfoTask or RemoteInfoTask. Cancelling dialog 3
     * or destroying the activity cancels it through this reference.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored under the key "LastBad7Html". volatile makes writes from another thread
     * visible to isNewUrl.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is up. OK or cancel clears it. onPrepareDialog fills the dialog only
     * when it is true, and onSaveInstanceState records the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the description ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog restores it, and it is set back to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields live on the activity rather than in the dialog, so they survive
     * recreation through the saved bundle. In dialog 2, a null or empty value hides that field's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Request type for a pending permission flow: 1 for ringtone, 2 for notification, 3 for alarm.
     * -1 means no flow is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingItemId = -1;
    /**
     * True when the playlist comes from the playlist manager (load or expand) instead of being
     * built directly from resources. Only then do onRestart reload it and onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshList starts track 0 and then clears the flag. An
     * autoplay index takes priority over it.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or refresh was removed.
     * startRefreshAnimation uses it to tell whether it can show the spinner right now.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is there. It is kept across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action. The code sets it true only for an
     * expandable playlist.
     */
    private boolean needRefresh;
    /**
     * Read again on each onStart from PodcastPreferences; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist on screen. PlaylistManagerReceiver replaces it, and after the service connects
     * it may be the very object the service plays.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    /**
     * One Toast reused for every message, so quick mode toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Started when the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onServiceConnected and reset in onStop together with bindRequested.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart, or playItem, does not bind again while a bind is
     * still pending.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. All start true, and shareAsAction shows the share
     * action as a toolbar icon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Toggled on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background callbacks post their UI work
     * through it.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioService audioService;
    private AudioCacheService audioCache;
    private boolean cacheBound;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    private View trackInfoView;
    private TextView titleView;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh launch. -1 means none. The
     * service connection or refreshList uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is non-null only while registered. onStop sets them back to null so the next
     * onStart registers them again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    public Audio119296() {
    }

    /**
     * Returns true only for the MEDIA_MOUNTED state, so a read-only or missing card counts as
     * unavailable.
     */
    private static boolean hasExternalStorage() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ticks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL ticks "on", and any repeat mode outside ALL_TRACKS and ONE_TRACK ticks "off". A
     * missing item or submenu is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem offItem = submenu.findItem(id);
                if (offItem != null) offItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:    id = R.id.repeat_mode_all;      break;
                    case ONE_TRACK:     id = R.id.repeat_mode_single;   break;
                    case OFF:
                    default:            id = R.id.repeat_mode_off;      break;
                }
                MenuItem offItem = submenu.findItem(id);
                if (offItem != null) offItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, refreshes the
     * indicator, and stores the mode under "PLAYLIST_MODE". getShuffleMode reads that preference
     * first, so the stored value is what makes the change stick. A null or empty message shows no
     * toast, which keeps menu selections silent.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        Playlist playlist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // Shuffles the service's list only when there is no local list or hasSameOrder
                // says the two differ. This stops the shared object, or an identically ordered
                // copy, from being shuffled a second time into an order different from the one
                // shown.
                if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right afterward already
                // sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: it inflates the controls, wires the buttons and list, and restores saved
     * state. It then either asks the playlist manager to load or expand the playlist or builds it
     * directly, and sets up volume keys, the ad and the theme colors. The playlist order matters:
     * a manager already running is left alone and only reflected in the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119296_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
            // instead of taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
        // The buttons are cached in fields because updatePlayButtons switches their visibility
        // often. The null checks let a layout without a control go on working.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not trigger a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // initialize state
        if (themeId == -1) themeId = ThemeResolver.resolve(this);
        // Becomes true when the info dialog was showing or an info fetch was in flight. In either
        // case the playlist load below is given a maximum age of 0.
        boolean trackInfoPending;        // track info is shown or being fetched
        if (savedInstanceState != null) {
            // showing track info
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // info task
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            // track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back before any service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // options menu
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // handle the autoplay parameters
        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // read the playlist
        refreshPending = false;
        // When the manager is idle, this decides how the playlist is obtained. An expandable list
        // is loaded from the saved file. Otherwise it is built synchronously from four parallel
        // resource arrays and shown at once.
        if (!Audio119296_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119296_track_types, R.array.Audio119296_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: on a fresh launch with no dialog involved, this is 86,400,000 ms, one
                // day, and that value goes with the LOAD request as MAX_AGE_MILLISECS. Any pending
                // track info passes 0 instead.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same fixed id as startPlaylistExpand, so both ways of building the list
                // produce the same playlist identity.
                pe.id = "Audio119296/playlist_36";
                pe = pe.fromResources(this, R.array.Audio119296_track_files, R.array.Audio119296_track_titles, R.array.Audio119296_track_descriptions, R.array.Audio119296_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the stored preferences, so the built list starts in the user's
                // last shuffle and repeat settings.
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                currentPlaylist = pe.build();
                refreshList();
            }
        } else {
            // the activity was recreated while the playlist manager service was running
            if (savedInstanceState == null) {
                // Without saved state the flags have to be recomputed here. With saved state, the
                // values restored from the bundle above are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119296_track_types, R.array.Audio119296_track_files);
            }
            // The spinner shows only for an expand, not for a plain load or save.
            if (Audio119296_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // banner ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
        // remember the current display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The default display may be null, and rotation then stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 makes applyThemeColor take its colors from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Reconnects to everything onStop released. It reads the player type, binds the audio service
     * unless a bind is done or pending, binds the cache service, and registers the three local
     * receivers. updateControls then paints the state currently known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // initialize the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent aboutToStartIntent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 goes to the service with the START action.
            aboutToStartIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. audioConnection later
            // receives the instance.
            bindService(aboutToStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // register for broadcasts from the audio service
        if (audioReceiver == null) {
            // These are local broadcasts through LocalBroadcastManager, so only senders in the
            // same process reach the receiver.
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // register for broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // register for broadcasts from the playlist manager
        if (playlistReceiver == null) {
            // The action names carry this activity's prefix, so each playlist screen hears only
            // its own manager.
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Without a connected service this shows the idle "no track" state. After a restart,
        // onStop has not cleared audioService, so the old reference is used until the connection
        // callback runs.
        updateControls();
    }

    /**
     * On returning from the background, an expandable list is refreshed according to the status
     * the manager recorded. EXPANDED starts a new expand, SAVED reloads the file with a one-day
     * maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119296_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // Candidate parent activities are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background. The second
     * argument then goes to applyThemeColor, where -1 selects the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themeId) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            // Cast to LinearLayout; the root of the music_controls layout is expected to be a
            // LinearLayout carrying this id.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it later.
        saveListPosition();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info and is built once; its view is
     * kept in trackInfoView so onPrepareDialog can refill it on each show. Dialog 3 is an
     * indeterminate progress dialog shown while the info is fetched. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3: {
                // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the task stops its result from arriving. removeDialog(3)
                        // discards the managed dialog so the next showDialog(3) builds a fresh
                        // one. The listener acts only while a task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    // onPrepareDialog is called right before the dialog is displayed; responsible
    // for updating the metadata in the dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // if we're showing track info, update the data
                if (showingTrackInfo && trackInfoView != null) {
                    // title
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // artist
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }
                    // album
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }
                    // year
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }
                    // shoutcast
                    View shoutCastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeader != null) shoutCastHeader.setVisibility(View.VISIBLE);
                        if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
                        if (shoutCastView != null) {
                            shoutCastView.setText(trackInfoShoutcast);
                            shoutCastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeader != null) shoutCastHeader.setVisibility(View.GONE);
                        if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
                        if (shoutCastView != null) shoutCastView.setVisibility(View.GONE);
                    }
                    // description
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted, so the scroll runs after the ScrollView has laid out the
                                // new description text.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descView != null) descView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Copied into a final local so the callbacks below keep the item even after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live item whose url equals lastBadUrl skips the network fetch and shows
                    // only its title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // The Downloader callbacks cover both outcomes: onDownloaded fills
                            // dialog 2, and onError only records the URL.
                            Downloader streamTask = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // An unreachable server (-1) or a malformed URL (-3) is kept,
                                    // so that stream is not asked again.
                                    if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                        lastBadUrl = url;
                                    }
                                }
                            });
                            // Stored so that cancelling dialog 3 or destroying the activity can
                            // cancel the request.
                            infoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        } else {
                            // A URL already recorded as bad goes straight to the plain dialog with
                            // an empty result.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener infoHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Without tags (null) the artist, album and year are cleared.
                                infoTask = null;
                                // The listener finishes the fetch itself: it clears the task state
                                // and closes dialog 3 before showing dialog 2.
                                pendingItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                // Only stream results fill the stream field, so file items clear
                                // it.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // Asset urls are relative to the playlist folder unless the folder
                                // is null or empty. Example: folder "a" and url "b.mp3" open
                                // "a/b.mp3". A playlist still loading adds no folder.
                                String assetPath = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    uri = assetPath + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, for example when it is missing or stored compressed.
                                // The catch below then falls back to the plain info.
                                AssetFileDescriptor file = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] {file});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted, so dialog 3 is removed and dialog 2 shown after the
                                    // current prepare call has returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoHandler);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Reached when dialog 3 is prepared with no item, for example when it is
                    // restored without "GettingTrackInfo". Posting removes it only after
                    // preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio119296.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Finishes a stream info fetch. The task state is cleared at once on the calling thread, and
     * the dialog switch is posted to the main-thread handler so it works whichever thread delivers
     * the result. Example: item title "Radio" with song title "Tune" gives a title of "Radio", a
     * blank line, then "Tune". The stream field lists online or offline status, listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result or the very object DownloadResult.empty() returns takes the
                    // plain branch, which shows the title and description only.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online and zero as offline.
                        trackInfoShoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items carry no tags, so artist, album and year are cleared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadUrl. A null url never fetches.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds the menu. Share becomes an always-visible toolbar icon or is removed. Refresh is kept
     * and captured in refreshItem only when needRefresh is set, and any spinner requested earlier
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // manage the visibility of the actionbar icon
        if (shareAsAction) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // start the refresh animation if it was requested before the menu was ready
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so the base class also
     * receives the event. The repeat entries do nothing without a playlist. Every path not marked
     * handled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        RepeatMode repeatMode = null;
        ShuffleMode shuffleMode = null;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                shuffleMode = ShuffleMode.SHUFFLE;
                handled = false;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                handled = false;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll position is saved first, because the expanded list is shown through
                // refreshList, which restores it.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.OFF;
                    handled = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    handled = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    handled = true;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    message = buildListeningText(currentItem);
                }
                // prevent a blank sharing message
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                // show the share chooser
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is recorded only while dialog 2 is
     * shown with its view present; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // info task
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        // track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // options menu
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        // playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // update title
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119296_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Releases everything onStart set up. The playlist is saved first, unless the manager is
     * already saving or expanding. Then the cache sync is cancelled, both services are unbound,
     * and the receivers are unregistered. The view references are dropped so the next lookups find
     * them again, and the blinker and spinner are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119296_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            // bindRequested is reset as well, so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // remove references to views we no longer need since we're offscreen
        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch so its callback cannot touch a destroyed activity. Dropping
     * audioService stops later code from using the service.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // ActionBar related

    private void startRefreshAnimation() {
        boolean start;
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            start = false;
        } else {
            start = true;
        }
        progressWhenReady = start;
    }

    /**
     * Clears both the spinner and any stored request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Dispatches the music-control buttons. Play hands the shown playlist to the service and
     * starts its current index, or 0 without a list. Prev and next go to the service only when it
     * is playing this same list; otherwise they just move the local selection and redraw. The
     * indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                // The track starts from its beginning rather than from a remembered position.
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                int index = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // If the service plays another playlist, pressing prev must not disturb it, so only
            // the highlighted row moves.
            if (isCurrentPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            } else if (currentPlaylist != null) {
                // MANUAL is passed as the reason for moving to the next item.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each with
            // its own toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing track selected. When
     * the service plays a list that neither matches the current one nor isSamePlaylist with the
     * new one, the method returns and leaves the service alone. Otherwise it gives the service the
     * new list with its playback state copied, even when the service has no list yet.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                if (!playingPlaylist.matches((Object) currentPlaylist)) {
                    if (!playingPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // restore the index of the playing track in the new playlist
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is valid in the new list and
                    // still points at the playing item. Otherwise the item is searched for, first
                    // as an object and then by URI. Example: the service is at index 3 playing
                    // "b.mp3", which the new list holds at 5, so indexOf gives 5 and that becomes
                    // the current index.
                    if (currentIndex == -1 || !playlist.isValidIndex(currentIndex) || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                        currentIndex = -1;
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // the playlist index doesn't match the item
                            currentIndex = playlist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        }
                    }
                    // If the item is missing from the new list, the index is -1 and the list keeps
                    // its own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // synchronize the player state
                playlist.playbackState = audioService.getState();
            }
            // update the service's playlist object
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True when the service's playlist is the same playlist as the one shown, whether or not audio
     * is playing. Without a service or playlist it is false.
     */
    private boolean isCurrentPlaying() {
        boolean result;
        if (audioService != null && currentPlaylist != null) {
            result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        } else {
            result = false;
        }
        return result;
    }

    private void startBlinking() {
        // Needs both the blinker and the view. The view is made visible first, and the blinker
        // then toggles it.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the controls from the service. When the service is on this playlist, the seek bar is
     * enabled and sized to the track duration, the times are shown, and a once-a-second update is
     * scheduled while playing. Otherwise the controls show the idle state: no track, zero times
     * and a blinking time. The seek bar is looked up on every call because onStop drops it.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // show the service's track title unless a title is already displayed
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String pos;
                    // A position of -1 is shown as 0:00 with the bar at its start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pos = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTime(pos);
                    duration = audioService.getDuration();
                    pos = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(pos);
                    // Starts progressRunnable, which keeps rescheduling itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls made by this code do not feed
                        // back into the player. The service seeks only while it plays this
                        // playlist, but the time label always follows the drag.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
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
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                // Redrawing the list clears the playing-state markers on its rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise. The flag is combined
     * with isCurrentPlaying, so if the service plays another list, this screen still offers play.
     */
    private void updatePlayButtons(boolean playing) {
        playing &= isCurrentPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String time) {
        // The time and title setters look up their view on first use and skip quietly when the
        // layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even without a view, so the title survives into onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Runs once the audio service is bound. It records the service, redraws the controls, and
     * aligns playlists. A service with no list, or an empty one, receives the shown list without
     * autoplay. A service already on the same playlist lends its object, so the activity, adapter
     * and service all share one instance. Any pending autoplay index, or else refreshPending, then
     * starts a track, and the indicators are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isCurrentPlaying()) {
                    // When paused on this list, the time stops blinking and stays as it is.
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            }
            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        // the service doesn't have a playlist yet
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (currentPlaylist.isSamePlaylist(playingPlaylist)) {
                        // From here on, changes made by the service, such as its current index,
                        // show up directly in the list.
                        currentPlaylist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                    // The autoplay index wins over refreshPending, and both are cleared so the
                    // track starts only once.
                    if (autoPlayTrack >= 0) {
                        playItem(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playItem(0);
                        refreshPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Runs once the cache service is bound. It points the cache at "audio_cache.dat", calls
     * mergeAndDeleteCache with this screen's own cache file, and starts a CacheSyncTask. The
     * activity is set on the task before execute, because doInBackground reads everything through
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeAndDeleteCache("Audio119296_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119296.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // playlistLoader is cleared together with the bound flag.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; Blinker controls the
     * timing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Plays the track at an index. The index is set on the shown list, and the item is taken from
     * the adapter; nothing happens without an item or a service. Otherwise the service receives
     * this list and a play intent carrying the index. If the service is not bound yet, the same
     * intent is used to bind so the controls catch up once it connects.
     */
    private void playItem(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the title view makes the next setTrackTitle find it again.
                titleView = null;
                if (!serviceBound) {
                    // bind to the audio service
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to SAVE the shown list to "Audio119296_playlist.json". The list
     * object travels through the manager's static setter, not in the intent, so the setter must
     * run before startService.
     */
    private void savePlaylistFile() {
        final Intent savePlaylistIntent = new Intent("com.ElraRia.Audio119296.PlaylistManager.action.SAVE",
            null, this, Audio119296_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119296_playlist.json");
        Audio119296_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays, and to save it
     * afterward. An empty expander with the same id, source and modes is handed over through the
     * static setter. The result arrives as a PLAYLIST_EXPANDED broadcast, or as ERROR, and either
     * one stops the spinner started here.
     */
    private void startPlaylistExpand() {
        final Intent expandPlaylistIntent = new Intent("com.ElraRia.Audio119296.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio119296_PlaylistManager.class);
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio119296/playlist_36";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio119296_PlaylistManager.setCurrentPlaylist(pe.build());
        expandPlaylistIntent.putExtra(
            "com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119296_track_files);
        expandPlaylistIntent.putExtra(
            "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119296_track_titles);
        expandPlaylistIntent.putExtra(
            "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119296_track_descriptions);
        expandPlaylistIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119296_track_types);
        expandPlaylistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119296_playlist.json");
        expandPlaylistIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to LOAD the saved file, passing the maximum age in milliseconds. The reply
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * instead.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        final Intent loadPlaylistIntent = new Intent("com.ElraRia.Audio119296.PlaylistManager.action.LOAD",
            null, this, Audio119296_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119296_playlist.json");
        loadPlaylistIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Shows currentPlaylist, creating the adapter on the first call and swapping its playlist
     * after that, then restores the scroll position. If a service is bound, a pending autoplay
     * index or refreshPending starts a track, but only when the service is stopped or paused on a
     * different list. Example: the service is paused on this same list, so nothing plays, yet
     * autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as item-click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, currentPlaylist, R.layout.audio_list_row_audio119296));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            // autoPlayTrack is set from notification-generated intent
            if (autoPlayTrack >= 0) {
                boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playItem(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay or refreshPending there is nothing to start, so the method
                // returns here.
                if (!refreshPending) return;
                boolean isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playItem(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names and throws for any other value. All
     * callers here pass one of those three.
     */
    private String getTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:     stringId = R.string.ringtone;               break;
            case 2:     stringId = R.string.notification_sound;     break;
            case 4:     stringId = R.string.alarm_sound;            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Sets a track as a system sound by handing the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows its own toast: no mounted storage, no playlist,
     * bad index, a live stream, or a ringtone requested on a device without telephony.
     * Notification and alarm sounds do not need telephony.
     */
    private void setSystemSound(int index, int type) {
        if (hasExternalStorage()) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // An out-of-range index gives null and the "could not get selected item" toast.
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // ringtones can't be set without telephony
                        if (hasTelephony() || type != 1) {
                            final Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errmsg = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errmsg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, errmsg, Toast.LENGTH_LONG).show();
        }
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, separate from the file getPrefs
        // opens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex", plus the playlist's playback state and
     * current index when there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // INVALID_POSITION is -1, the same value the layout manager returns when no row is
            // fully visible, so such a case is stored as 0.
            if (index == ListView.INVALID_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog. Both buttons share one listener, which tells them apart by its which
     * argument, and dismissing the dialog calls the cancel listener.
     */
    private void showMessageDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.yes, okListener)
            .setNegativeButton(android.R.string.no, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Ignores null or empty text and reuses the single toast instance.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared between the shuffle and repeat settings under the keys "PLAYLIST_MODE" and
        // "REPEAT_MODE".
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored preference first; it defaults to SEQUENTIAL when unset. The playlist,
     * service and SEQUENTIAL fallbacks run only if readShufflePref returns null, which happens
     * only when getPrefs does.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Colors the shuffle button. SEQUENTIAL uses the inactive color with the plain shuffle icon,
     * and SHUFFLE uses the active color while keeping the current icon.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleMode = findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default: {
                    color = inactiveColor;
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getShuffleMode: stored preference (defaulting to OFF), then playlist, then
     * service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. OFF uses the
     * inactive color; the other two use the active color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatMode = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            int color;
            switch (mode) {
                default:
                case OFF:
                    color = inactiveColor;
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            repeatMode.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private RepeatMode readRepeatPref() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name, so the stored text must stay an exact constant name.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private ShuffleMode readShufflePref() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // Like readRepeatPref, this throws if the stored text is not a ShuffleMode constant
            // name.
            mode = ShuffleMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Applies a repeat mode to the service and the shown playlist, redraws the indicator, stores
     * the mode, and shows the message only when it is non-empty. Unlike shuffle, the service
     * receives the mode through its own setRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Returns true when no TelephonyManager is available, so only a device that reports
        // PHONE_TYPE_NONE counts as lacking telephony.
        return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a separate grant, which
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        // always true for older versions
        return true;
    }

    /**
     * Second step of the system-sound flow. The request is stored first, then storage permission
     * is checked. If it is missing, a rationale dialog or a direct request follows, using
     * requestType as the request code so onRequestPermissionsResult can tell the types apart. If
     * it is already granted, the sound is set at once.
     */
    private void requestStoragePermission(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingItemId = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored pending code is used as the request code, since
                                    // the dialog runs after this method has returned.
                                    ActivityCompat.requestPermissions(
                                        Audio119296.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        } else {
            // request codes 1, 2 and 3 map to ringtone, notification and alarm sound types 1, 2 and 4
            switch (requestType) {
                case 1: {
                    setSystemSound(itemIndex, 1);
                    break;
                }
                case 2: {
                    setSystemSound(itemIndex, 2);
                    break;
                }
                case 3: {
                    setSystemSound(itemIndex, 4);
                    break;
                }
                default: break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow moves on to the storage step; otherwise the pending request is
     * dropped. Every code still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the system-sound flow when writing settings is not yet allowed. It stores the
     * request and asks the user. Yes opens the system screen for this package with request code
     * 50, and no, any other button, or cancel drops the request.
     */
    private void requestWriteSettings(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingItemId = itemIndex;
        showMessageDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent settingsIntent
                                = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Finishes the storage-permission step. Codes 1, 2 and 3 set a ringtone, notification or alarm
     * for pendingItemId when permission was granted. An empty result array, as after an
     * interrupted request, or a denial does nothing. Other codes go to super, and the pending
     * request is always cleared afterward.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    // color management

    private void applyThemeColor(int swatchRgb) {
        if (swatchRgb == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                swatchRgb = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
                activeColor = swatchRgb;
            }
        } else {
            activeColor = swatchRgb;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // builds the "listening to" share text for a track
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the URL follows after a single space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // PlaylistAdapter.ContextMenuListener interface

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // add the ringtone menu option only if telephony is enabled
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches row context actions by group id. An item id of -1 and unknown groups go to super.
     * Groups 1 to 3 start the system-sound flow, beginning with write settings if needed. The
     * others share, download, cancel, reset, pause, stop, play, show info or delete the cached
     * copy for the row at that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        if (itemId != ListView.INVALID_POSITION) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1: {
                    // set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            AudioItem item = currentPlaylist.getItem(itemId);
                            if (item != null) {
                                String message = buildListeningText(item);
                                // A zero-length message falls back to the theme name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 12: {
                    // download to the cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        // Only downloadable, non-live items are cached. Without a bound cache
                        // service, the request goes through a DOWNLOAD intent instead.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.downloadFile(audioItem.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel the download
                    if (currentPlaylist != null && audioCache != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioCache.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 11: {
                    // download and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh id serves as the request code of the play PendingIntent, and
                            // another id serves the load PendingIntent. Different request codes
                            // keep the two from replacing each other or earlier ones.
                            final int downloadId = IdGenerator.next();
                            Playlist fromPlaylist = currentPlaylist;
                            String fromTitle = audioItem.title;
                            // The play intent holds everything the service needs to start this
                            // track after the download: index, player type 0, playlist id, the
                            // manager's action prefix and, when present, the title.
                            Intent clickIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                            clickIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                            clickIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (fromPlaylist != null) {
                                clickIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", fromPlaylist.id);
                            }
                            clickIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119296_PlaylistManager.getActionPrefix());
                            if (fromTitle != null && !fromTitle.isEmpty()) {
                                clickIntent.putExtra("com.ElraRia.extra.TITLE", fromTitle);
                            }
                            // the service loads the playlist file after the download
                            Intent loadIntent = Audio119296_PlaylistManager.createLoadIntent(this, "Audio119296_playlist.json");
                            clickIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(
                                this, downloadId, clickIntent, 0);
                            if (playIntent != null) {
                                if (audioCache != null) {
                                    audioCache.downloadWithOptions(
                                        audioItem.uri, false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // reset the track's position to the beginning
                    if (audioService != null && currentPlaylist != null) {
                        boolean reset = false;
                        // Example: row 4 while the service plays this list at index 4 seeks the
                        // player to 0 and clears the stored position. For any other row, only the
                        // cache position is cleared, which needs the cache service.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setItemPosition(currentPlaylist.getUri(itemId), 0);
                            }
                            reset = true;
                        } else {
                            if (audioCache != null) {
                                audioCache.setItemPosition(currentPlaylist.getUri(itemId), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    // pause
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only on the row that is the current track of the list
                        // the service is playing.
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // stop
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 14:
                case 15:   {
                    // play
                    playItem(itemId);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 6: {
                    // show track info
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            // Set before showDialog(3), because preparing that dialog starts the
                            // fetch for this item.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 19: {
                    // delete from the cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteCacheIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    // PlaylistAdapter.ItemClickListener interface

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playItem(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // audio broadcast listener

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) return;
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {
                    // Preparing resets the bar and time and shows the pause button, so the user
                    // can stop the track before it starts sounding.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    }
                    // Paused halts the blink, so the time stays steady on screen.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        // Stopped blanks the title unless it is already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so the rows' playing markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped service that already shows a title gets a
                // blank instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
                // ignore this
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                String errmsg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errmsg != null) {
                    setTrackTitle(errmsg);
                }
            }
        }
    }

    // audio set ringtone broadcast listener

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // audio cache broadcast listener

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // audio playlist broadcast listener

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no list
                // or plays the old one, so it should move to the new list.
                boolean isPlaying = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio119296_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // The stored modes override whatever the loaded list carried, so a load never
                    // changes the user's settings.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    // refresh the view with the new data
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save it in the background
                    savePlaylistFile();
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist file couldn't be loaded, so expand it again
                startPlaylistExpand();
            } else if ("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null)
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio119296_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    // refresh the view with the new data
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.ElraRia.Audio119296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Background pass that brings cache entries for every playlist item in line with the files on
     * disk and with the service's playback state. It takes the activity's playlist and service
     * once, at the start of the pass, so the main thread replacing them does not mix two lists.
     * `activity` has to be set before execute, and onStop cancels the task. Returns Boolean true
     * when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119296 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Reading both fields once keeps the whole pass on one list and one service, even if
            // the main thread swaps them.
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCache != null) {
                // Network state matters only for restarting queued downloads, never for the file
                // checks.
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, the empty item matches no entry, so no row
                    // counts as current.
                    AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // the cache status might differ from the file on the file system
                            if (activity.audioCache.isItemDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCache.getItem(key);
                                if (cacheItem.cached) {
                                    // exists follows the file on disk, whatever the network
                                    // state.
                                    boolean exists = (activity.audioCache != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // file doesn't exist
                                        activity.audioCache.setItemCached(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = (activity.audioCache != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // mark as downloaded
                                        activity.audioCache.setItemCached(key, true);
                                    } else {
                                        // mark as not yet downloaded
                                        activity.audioCache.setItemStatus(key, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // check for expected statuses
                                CacheState status = cacheItem.state;
                                // A queued item is requested again while downloads are allowed, in
                                // case the queue has lost it.
                                if (isOnline && status == CacheState.QUEUED) {
                                    // make sure the item is actually being downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCache.downloadFile(item.uri);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // PLAYING or STREAMING left on an item that is no longer
                                    // current becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCache.setItemStatus(key, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry as it is.
                            if (isSamePlaylist && isCurrentItem) {
                                // update the item's current state
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCache.setItemStatus(key, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCache.setItemStatus(key, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(key, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; the queue and play-state fixes
                    // need service state.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // the cache status might differ from the file on the file system
                            if (activity.audioCache.isItemDownloaded(key)) {
                                CacheItem cacheItem = activity.audioCache.getItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = (activity.audioCache != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // file doesn't exist
                                        activity.audioCache.setItemCached(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = (activity.audioCache != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCache.getItemPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        // mark as downloaded
                                        activity.audioCache.setItemCached(key, true);
                                    } else {
                                        // mark as not yet downloaded
                                        activity.audioCache.setItemStatus(key, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCache;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
