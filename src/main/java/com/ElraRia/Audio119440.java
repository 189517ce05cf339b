/*
 * Drives one audio screen: a RecyclerView list of tracks from a single playlist, a bar of
 * transport controls, and dialogs for track details and confirmations. Playback and downloads run
 * in two bound services, AudioService and AudioCacheService. This activity commands them through
 * start intents and direct calls, and hears back through local broadcasts handled by
 * AudioServiceReceiver and PlaylistManagerReceiver. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio119440_PlaylistManager, whose
 * broadcast result replaces the playlist field that most methods read. Shuffle and repeat modes
 * live in shared preferences and are copied into both the activity's playlist and the service's
 * one. onCreate builds or requests the playlist, onStart binds and registers, and onStop saves,
 * unbinds and unregisters, so code using audioService or cacheService must tolerate null.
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
import android.content.res.Resources;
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
 * Implements the adapter's callbacks so row taps and row context menus come back here, and
 * receives the clicks of each transport button wired up in onCreate.
 */
public class Audio119440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to tell whether a real title is
     * showing, which decides whether later updates may overwrite or blank it.
     */
    private String statusText;
	/**
	 * Background color of the controls bar, taken from the toolbar's vibrant swatch when one is
	 * available. The local variables named activeColor in the icon updaters hide this field.
	 */
	private int activeColor;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Contents of the track-details dialog, id 2. showTrackInfo fills them, onPrepareDialog reads
     * them to show or hide each row, and onSaveInstanceState and onCreate carry them across
     * recreation. An empty or null value hides its row.
     */
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Theme resource id, -1 until resolved in onCreate; used to name the theme in the fallback
     * share text.
     */
    int appThemeId = -1;
    /**
     * Root of the details dialog layout, assigned when dialog 2 is first created and null before
     * that; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Metadata fetch in flight for the details dialog. Cleared when a result is shown, and
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched. onPrepareDialog(3) reads it to choose the kind of
     * fetch, and a non-null value found in saved state makes onCreate load the playlist with a
     * zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll of the details text, saved while the dialog shows and reapplied after its
     * text is set; each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while the details dialog is meant to be visible; its OK button and cancelling it both
     * clear the flag.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last stream whose metadata request reported an error. onPrepareDialog skips the
     * network for that same URL and shows an empty result, and a successful download clears it.
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Bound cache service, set in cacheConnection. Callers check it for null and, where shown,
     * fall back to starting the service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private PlaylistLoader playlistLoader;
    /**
     * Reconciliation task started each time the cache service connects; cancelled and dropped in
     * onStop.
     */
    private CacheStateSyncTask syncTask;
    /**
     * List shown by the adapter. It is replaced wholesale by playlist manager broadcasts and, on
     * connect, by the service's own instance when both describe the same playlist, so references
     * to an earlier instance can go stale.
     */
    private Playlist playlist;

    /**
     * Looked up again by refreshPlaybackUi and by the Stopped handler, and nulled in onStop, so it
     * can be null between onStop and the next refresh.
     */
    private SeekBar seekBar;

    /**
     * Both time labels are found on first use by setCurrentTimeText and setTotalTimeText and
     * cached here.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Cached by setTrackTitleText; nulled in onStop and by playTrackAt so the next call looks the
     * view up again.
     */
    private TextView trackTitleView;

    /**
     * Play and pause share one spot: updatePlayPauseButtons makes one visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Sound request waiting on a permission: type 1 is ringtone, 2 notification sound, 3 alarm
     * sound, and the item is the playlist row. -1 in either means nothing is pending; the dialogs
     * and result callbacks reset both to -1 once the request is answered.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Player-type value sent in each intent that carries the PLAYER_TYPE extra.
     */
    private static final int STREAM = 0;

    /**
     * Overwritten in onStart with the stored player type.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when the resource arrays call for expansion by the playlist manager rather than a
     * direct build. It decides whether the playlist is loaded, saved in onStop and re-read in
     * onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoplay track is pending, track 0 is played once both the playlist and the
     * service are available. onCreate clears it, and each path that acts on it clears it again.
     */
    private boolean needsRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in the next
     * onPause.
     */
    private boolean retainingInstance;
    private boolean shareMenuAllowed = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints for the control icons; applyThemeColors replaces activeColorValue from the
     * toolbar theme or swatch and derives inactiveColor from it.
     */
    private int activeColorValue = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Keys in the PREF_FILENAME preferences that hold the ShuffleMode and RepeatMode constant
     * names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Refresh item from the options menu, or null when the menu is not built yet or the refresh
     * action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before refreshMenuItem exists; onCreateOptionsMenu
     * then starts the spinner and the flag is cleared. It is saved across recreation so a running
     * expansion still shows progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound is set once the playback connection is live and bindRequested once bindService
     * has been called; together they stop onStart from binding twice while a bind is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Switches for the optional context-menu entries; the ringtone entry also needs telephony, as
     * checked in onCreateItemContextMenu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Flashes the elapsed-time text while paused: each tick flips its visibility. Started when the
     * service reports Paused, stopped by startTitleBlink and in onDestroy.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Visibility applied on the next blink tick, then inverted.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
     * there; showTrackInfo and the asset-failure path rely on it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when the activity was created; stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Consumed once, on service connect or in refreshPlaylistView, whichever finds
     * both playlist and service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the controls, restores saved state, obtains the playlist and applies theme colors;
     * service binding and receiver registration wait for onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One manager instance handles registration and removal of all three receivers in onStart
        // and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119440_activity_title);

        // The controls come from a stub. NO_ID as the inflated id leaves the id declared by the
        // inflated layout's root in place, and if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if(controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached, then routed to onClick.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list view is expected in the layout; a fixed size tells RecyclerView that adapter
		// changes do not alter its own dimensions.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appThemeId == -1) {
            appThemeId = ThemeResolver.resolve(this);
        }

        // Becomes true when a details fetch was under way at save time, which makes the playlist
        // load use a zero max age.
        boolean showTrackInfoNow = false;
        // Restores the values written in onSaveInstanceState; the key strings here must match the
        // ones used there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfoNow = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts back the title that was showing, which also refreshes statusText.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // If the manager is not already busy, the playlist is obtained now: an expandable one is
        // requested from the manager, which answers by broadcast, and a fixed one is built from
        // the resource arrays. When the manager is busy, only the flags are restored and the
        // answer awaits PlaylistManagerReceiver, registered in onStart.
        if (! Audio119440_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119440_track_types, R.array.Audio119440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, passed to the manager as the
                // greatest acceptable age of the saved playlist file.
                long maxAge = 86400000L; // 1 day
                if (showingTrackInfo || showTrackInfoNow) {
                    // A details fetch in progress or a details dialog showing forces a zero max
                    // age.
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // The id and owner class set here match those used by expandPlaylist, and the
                // modes come from preferences so the built list starts in the user's chosen order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119440/playlist_104";

                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio119440_track_files, R.array.Audio119440_track_titles, R.array.Audio119440_track_descriptions, R.array.Audio119440_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = this.getClass().getName();
                playlist = filledExpander.build();
                // Attaches or updates the adapter right away, since no broadcast follows a
                // directly built list.
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they came from saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119440_track_types, R.array.Audio119440_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress while an earlier expansion is still running; if the menu is not built
            // yet the spinner start is deferred.
            if (Audio119440_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 tells applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
    }

    /**
     * Receives palette colors for the toolbar, with -1 marking a swatch that is not available. The
     * vibrant swatch colors the controls bar, and the dark vibrant one, or the theme fallback when
     * it is -1, tints the icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int darkVibrantSwatch) {
        if (vibrantSwatch != -1) {
            activeColor = vibrantSwatch;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(activeColor);
            }
        }
        applyThemeColors(darkVibrantSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds both services, registers the three receivers and redraws the controls each time the
     * activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a changed player-type preference takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // The service is created if needed; its binder arrives in playbackConnection, which sets
        // serviceBound.
        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;
            Intent i = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ElraRia.extra.PLAYER_TYPE", STREAM);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service when not yet connected; cacheConnection then starts the cache
        // reconciliation.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, position, title, track and error broadcasts arrive through the local
        // manager; AudioServiceReceiver acts on them only while the service holds this playlist.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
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
            final IntentFilter ringtoneFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            final IntentFilter plfilter = new IntentFilter("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plfilter.addAction("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plfilter.addAction("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plfilter.addAction("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plfilter.addAction("com.ElraRia.Audio119440.PlaylistManager.broadcast.ERROR");
            plfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plfilter);
            }
        }

        // Before the service connects this shows the no-track state; onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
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
	protected void onUserLeaveHint() {
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuAllowed) {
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

        // The refresh item stays only when a refresh is possible, and a spinner requested before
        // the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Checks the submenu entries matching the current modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks the on entry; a repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleMenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatMenu = repeatSubmenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// toastText is never given a value in this method, so mode changes made from the menu show
		// no toast.
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		String toastText = null;

        switch(item.getItemId()) {
			// Only reports that there is no current track.
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
                // Saving the scroll position first lets refreshPlaylistView restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				handled = true;
				break;
			}
            case R.id.share: {
                // Builds the share text in order of preference: the service's now-playing text,
                // followed for a remote item by a space and its uri; else the label of the
                // playlist's current item; else listening_to with the theme name. A now-playing
                // text of Song on a remote item gives the listening_to text for Song, a space,
                // then the uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getName(this, appThemeId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
			case R.id.repeat_mode_off: {
                // Repeat changes need a playlist and are then marked handled; without one the item
                // goes on to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;
            }
			case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
                }
                break;
            }
			case R.id.repeat_mode_single: {
                if (playlist != null) {
				    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, toastText);
                    handled = true;
				}
                break;
            }
			case R.id.shuffle_mode_off: {
				// Shuffle changes apply even without a playlist but are not marked handled, so the
				// superclass also receives the item.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, toastText);
                break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, toastText);
                break;
			}
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent to the service as a start intent with its stop action; the item
					// counts as handled even without a service.
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
            }
		}
		if (handled) {
			return true;
		}
		
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    @Override
    public void onDestroy() {
        // The fetch is cancelled, its item dropped and the blinker stopped; the service reference
        // is released here while the bindings themselves end in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (blinkController != null) {
            blinkController.stop();
        }
        super.onDestroy();
    }

	@Override
	public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                // Hands the current playlist to the service and asks it to play the playlist's
                // current index from position 0; with no playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = 0;
                    if (playlist != null) {
                        playlistIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.ElraRia.extra.TRACK_INDEX", playlistIndex);
                    i.putExtra("com.ElraRia.extra.PLAYER_TYPE", STREAM);
                    startService(i);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list is redrawn to show it.
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Mirrors previous; a local move passes MANUAL as the advance reason.
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                final Playlist.ShuffleMode newMode;
                String message = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode returns
                // without changing anything.
                Playlist.RepeatMode newMode = getRepeatMode();
                String message = null;
                switch(newMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, message);
            }
        }
	}

	@Override
	public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored; other taps
        // play the tapped row.
        if (pos < 0) {
            return;
        }
        int trackNum = pos;
        playTrackAt(trackNum);
        getEventName();
        this.getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action as the menu group id and the row as the item id; onContextItemSelected
	 * decodes both. Group 6 is details, 1 ringtone, 2 notification sound, 3 alarm sound and 4
	 * share. A position the playlist does not hold gets no entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem ai = playlist.getItem(pos);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				// A row with no item gets a generic header and no details entry, but the sound and
				// share entries are still offered.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry needs both the flag and a device that reports telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
	}

	/**
	 * Dispatches on the group id set when the menu was built; groups 11 to 19 are handled here as
	 * well, and a handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem ai = null;
		final int pos = menuItem.getItemId();
		// -1 never names a row, so such items go to the superclass.
		if (pos != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Shares the chosen row's label as plain text; a missing playlist or item is
                // reported by toast and nothing is sent.
                case 4: {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                String shareText = buildTrackLabel(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeResolver.getName(this, appThemeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Setting a sound needs the system write-settings permission first. With it, the
                // storage permission is checked next; without it, the user is sent to grant it,
                // with type and row remembered.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                // Records the row and shows the progress dialog; onPrepareDialog(3) then starts
                // the fetch whose result opens the details dialog.
                case 6: {
                    if (playlist != null) {
                        ai = playlist.getItem(pos);
                        if (ai != null) {
                            pendingTrackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Pauses only when the row is the current track of the playlist the service holds;
                // autoplay is turned off first.
                case 16: {
                    if (audioService != null) {
                        boolean playlistsMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (playlistsMatch && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Stops under the same condition as pause.
                case 17: {
                    if (audioService != null) {
                        boolean playlistsMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (playlistsMatch && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Resets the row's saved playback position to 0. For the service's current track
                // it also seeks to the start. The list is redrawn only when something was reset,
                // which for other rows needs the cache service bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playlistsMatch = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean removedCache = false;
                        if (playlistsMatch && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(pos), 0);
                            }
                            removedCache = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(pos), 0);
                                removedCache = true;
                            }
                        }
                        if (removedCache) {
                            final RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Both groups play the row.
                case 14:
                case 15: {
                    playTrackAt(pos);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Cancels a download of the row's uri; needs the cache service bound.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        ai = playlist.getItem(pos);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                }
                // Downloads without autoplay, only for downloadable items that are not live
                // streams, through the bound service or, when unbound, through a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        ai = playlist.getItem(pos);
                        if (ai != null && ai.isDownloadable() && (!ai.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(ai.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        ai = playlist.getItem(pos);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Download then play: the cache service is given a PendingIntent that starts
                // AudioService playing this row, carrying a second PendingIntent that makes the
                // playlist manager load PLAYLIST_FILENAME.
                case 11: {
                    if (playlist != null) {
                        ai = playlist.getItem(pos);
                        if (ai != null && ai.isDownloadable() && (!ai.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code. With flags of 0, a
                            // PendingIntent whose intent is equal, extras aside, and whose request
                            // code matches resolves to the existing token, which keeps that
                            // token's old extras.
                            final int intentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            final String label = ai.title;
                            final Intent intent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", STREAM);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119440_PlaylistManager.getActionPrefix());
                            if (label != null && (!label.isEmpty())) {
                                intent.putExtra("com.ElraRia.extra.TITLE", label);
                            }

                            final Intent loadIntent = Audio119440_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            final PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            final PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(ai.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
                                    cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Any other group belongs to the superclass.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * The scroll position, playback state and current index are stored on each pause, so
	 * restoreListPosition has them after recreation or return.
	 */
	@Override
	public void onPause() {
		super.onPause();

        saveListPosition();
        retainingInstance = false;
	}

    /**
     * Returning from the background re-reads an expandable playlist: a stored status of EXPANDED
     * expands afresh, SAVED loads the file with a one-day age limit, and other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio119440_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // 1 day
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
	public void onStop() {
		super.onStop();

        // Expandable lists are saved through the manager unless it is already saving or expanding.
        if (playlistExpandable) {
            if (! Audio119440_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The reconciliation task is cancelled before the cache service it calls into is unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding clears bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped view references are looked up afresh on next use; stopping the spinner also
        // clears any deferred spinner request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
	}

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending; onCreate treats its presence as a
        // reason to load with zero max age.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read only while it shows; otherwise the value stored earlier is
        // saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the two managed dialogs by id: 2 is the details dialog and 3 the indeterminate
     * progress dialog shown while details are fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it anew; with no fetch running the cancel only
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the details from the trackInfo
     * fields; for 3 it starts the fetch for pendingTrackInfoItem, whose result later removes
     * dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional field shows its heading, divider line and text together, or hides all
            // three when empty or null. The title row is always filled, falling back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so the jump comes after the text just set has
                            // had a chance to lay out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem ai = pendingTrackInfoItem;
            if (ai != null) {
                // Live streams get server statistics through Downloader; other items get tag
                // metadata, read from a bundled asset or from the remote uri.
                if (ai.type.isLiveStream()) {
                    // A stream that failed last time is not queried again and gets the empty
                    // result at once; a null uri also takes this path.
                    if (isDifferentFromLastUrl(ai.uri)) {
                        pendingTrackInfoItem = ai;
                        final Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            public void onDownloaded(final DownloadResult result) {
                                // A failure has already been shown through onError.
                                if (result != null) {
                                    lastBadUrl = null;
                                    showTrackInfo(ai, result);
                                }
                            }
                            public void onError(final String url, final int code) {
                                // remembered so the same failing stream is not queried again
                                lastBadUrl = url;
                                showTrackInfo(ai, DownloadResult.empty());
                            }
                        };

                        final Downloader task = new Downloader(callback);
                        trackInfoTask = task;
                        task.execute(ai.uri);
                    } else {
                        showTrackInfo(ai, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = ai;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo(final TrackInfo info) {
                            // null when the tags could not be read: the item's own title and
                            // description are shown
                            showTrackInfo(ai, info);
                        }
                    };

                    // Assets are opened by path, prefixed with the playlist folder when one is
                    // set: folder audio and uri a.mp3 give audio/a.mp3.
                    if (ai.isAsset()) {
                        final AssetInfoTask localTask = new AssetInfoTask(callback);
                        trackInfoTask = localTask;

                        try {
                            String path = ai.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                                localTask.execute(descriptor);
                            } else {
                                path = folder + "/" + path;
                                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                                localTask.execute(descriptor);
                            }
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows details, built from the
                            // item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(ai, (TrackInfo) null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri in the background.
                        final RemoteInfoTask localTask = new RemoteInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(ai.uri);
                    }
                }
            } else {
                // No item to look up: the progress dialog is removed and an error toast shown,
                // both posted to the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio119440.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a stream fetch: clears the task and pending item at once, then on the handler's thread
     * removes the progress dialog, fills the trackInfo fields and shows dialog 2. A result
     * identical to DownloadResult.empty() yields only the item title. With data, an item titled
     * Radio and a song title of News give Radio, two line separators, then News; an empty song
     * title leaves Radio alone.
     */
    private void showTrackInfo(final AudioItem ai, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String infoText = "";
                    if (result != null && (result != DownloadResult.empty())) {
                        final String lineSep = System.getProperty("line.separator");
                        final String trackTitle = result.getSongTitle();
                        if (trackTitle.length() > 0) {
                            trackInfoTitle = ai.title + lineSep + lineSep + trackTitle;
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // A status of 0 reports the stream as offline. Any other value
                        // reports it as online.
                        final String statusOnline = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        // Each statistic goes through its own string resource, one per line, five
                        // lines in all.
                        final String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        final String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        final String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        infoText = statusOnline + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitRate;
                    } else {
                        trackInfoTitle = ai.title;
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are cleared for stream results, so those rows hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastUrl(ai.uri);
                }
            });
        }
    }

    /**
     * Same flow as the stream variant, for file metadata. A null info falls back to the item's
     * title and description and leaves artist, album and year empty.
     */
    private void showTrackInfo(final AudioItem ai, final TrackInfo assetInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String trackTitle = "";
                    String shoutcast = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description = "";
                    if (assetInfo != null) {
                        trackTitle = ai.title;
                        artist = assetInfo.artist;
                        album = assetInfo.album;
                        // An empty year counts as unknown, so the year row stays hidden.
                        year = assetInfo.year;
                        description = ai.description;
                    } else {
                        trackTitle = ai.title;
                        description = ai.description;
                    }
                    // The shoutcast row stays empty for file tracks, and the scroll starts at the
                    // top for each result.
                    trackInfoTitle = trackTitle;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * False for a null url, which therefore never triggers a fetch; otherwise true unless the url
     * equals the last failed one, and a null lastBadUrl matches no url.
     */
    private boolean isDifferentFromLastUrl(final String url) {
        return url != null && (! url.equals(lastBadUrl));
    }

	/**
	 * Connection to AudioService; the binder exposes the service through its serviceRef.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName svcName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first, and if the service is paused on this playlist the
            // time starts blinking.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // Reconciles the two playlists: when the service holds a non-empty list that is the
            // same playlist as ours, its instance is adopted and the adapter switched to it; when
            // the service holds none or an empty one, ours is handed over. Autoplay is turned off
            // either way.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    if ((sp != null) && (sp.size() != 0)) {
                        if (playlist.isSamePlaylist(sp)) {
                            playlist = sp;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(sp);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A pending autoplay track takes priority over needsRefresh; both are consumed
                    // here.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsRefresh = false;
                    } else {
                        if (needsRefresh) {
                            playTrackAt(0);
                            needsRefresh = false;
                        }
                    }
                }
            }

            // Icons are set once the service's modes can serve as a fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its file names. On disconnect, playlistLoader
     * is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName svcName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is set before the per-playlist file, named from
            // PLAYLIST_NAME, is handed over, and reconciliation starts only after both.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache(PLAYLIST_NAME + "_cache.dat");
            // The task is given this activity before execute, because doInBackground reads the
            // playlist and both services through it.
            syncTask = new CacheStateSyncTask();
            syncTask.activity = Audio119440.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are acted on only while the bound service holds this activity's playlist;
            // otherwise the controls keep their no-track state.
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    // Preparing: shows the upcoming title, switches to the pause button, stops
                    // blinking and rewinds the bar and time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: rewinds, shows the play button and blanks the title unless it
                    // already reads no_track. The seek bar is looked up because onStop may have
                    // cleared it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing: a full refresh reads duration and position and posts the
                    // once-a-second progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    }
                    // Paused: play button back, and the time blinks until the next state arrives.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after each state change.
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are shown only while a seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extraTrackTitle = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty title that arrives while the
                // service is stopped is blanked when a title other than no_track is already
                // showing.
                if (extraTrackTitle == null || extraTrackTitle.length() == 0) {
                    extraTrackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
                                extraTrackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitleText(extraTrackTitle);
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                final String msg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList must be computed before playlist is replaced: it asks whether the
                // service holds no playlist or the one shown until now, and only then is the
                // service given the new list as well.
                boolean sameList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap so the loaded list takes the user's stored modes
                // rather than the ones it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sp = Audio119440_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistModes(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: expand from resources instead, which ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a load, without a save, because expandPlaylist asked the
                // manager to save after expanding; the spinner stops whether or not a list
                // arrived.
                boolean sameList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sp = Audio119440_PlaylistManager.getCurrentPlaylist();
                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistModes(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ElraRia.Audio119440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the spinner; the status name must match a
                // PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the listening_to text for an item. With a title, artist, album and year follow in
     * parentheses, comma separated and skipping empty ones: Song with artist A and year 1999 gives
     * Song (A, 1999); with only album B, Song (B). A remote item then gets a space and its uri.
     * Without a title the uri alone is used, and a null item gives listening_to with an empty
     * string.
     */
    private String buildTrackLabel(AudioItem ai) {
        String title = "";
        if (ai != null) {
            final String aiTitle = ai.title;
            if (aiTitle != null && aiTitle.length() > 0) {
                title = aiTitle;
                String detailsString = null;
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    detailsString = title + " (";
                    if (hasArtist) {
                        detailsString += artist;
                        if (hasAlbum) {
                            detailsString += ", " + album;
                        }
                        if (hasYear) {
                            detailsString += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            detailsString += album;
                            if (hasYear) {
                                detailsString += ", " + year;
                            }
                        } else if (hasYear) {
                            detailsString += year;
                        }
                    }
                    detailsString += ")";
                    title = detailsString;
                }
                if (ai.isRemote()) {
                    String versionString = ai.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += versionString;
                }
            } else {
                String shoutcast = ai.uri;
                if (shoutcast != null && shoutcast.length() > 0) {
                    title = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

	/**
	 * Stops the blinker and leaves the elapsed time visible; does nothing until currentTimeView
	 * has been looked up.
	 */
	private void startTitleBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Copies the service position into the bar and time text, then reposts itself one second later
	 * while the service is playing. A position of -1 shows 0:00. The chain ends when the service
	 * is gone, the bar is gone or playback stops.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
        				seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
        			} else {
        				seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
        			}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Checks list identity, not playback state: true whenever a service is present and holds the
	 * same playlist as this screen, whatever that service is doing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Applies a shuffle mode to both playlists, updates the icon, stores the mode and shows the
	 * message if any. The service's list is reshuffled only when its order differs from ours, so a
	 * single shared instance is shuffled once. commit writes the preference before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

		Playlist sp = null;
		if (audioService != null) {
			sp = audioService.getPlaylist();
		}
		if (sp != null) {
			sp.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean regenerate = true;
				if (playlist != null) {
					regenerate = ! sp.hasSameOrder(playlist);
				}
				if (regenerate) {
					sp.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE tints the existing icon
	 * with the active color; any other mode falls back to the inactive look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
            int activeColor;
			switch(mode) {
				case SEQUENTIAL: {
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					activeColor = inactiveColor;
					break;
				}
				case SHUFFLE: {
					activeColor = activeColorValue;
					break;
				}
				default:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Pushes the mode to the service and the playlist, updates the icon and stores the constant
	 * name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK pick their icons and end with the active tint, which replaces the
	 * colorPrimary filter applied earlier for ALL_TRACKS. OFF and any other mode show the plain
	 * icon with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
            int activeColor = inactiveColor;
			switch(mode) {
				case ALL_TRACKS: {
					repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					activeColor = activeColorValue;
					break;
				}
				case ONE_TRACK: {
					repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					activeColor = activeColorValue;
					break;
				}
				case OFF:
					// fall through
				default:
					repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The stored preference decides. getSavedShuffleMode supplies SEQUENTIAL when the key is
	 * absent, so the playlist, service and default branches run only if it returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedMode = getSavedShuffleMode();
		if (savedMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedMode = getSavedRepeatMode();
		if (savedMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return savedMode;
	}

	/**
	 * A stored string that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return (Playlist.ShuffleMode.valueOf(modeName));
		}
		return null;
	}

	/**
	 * A stored string that is not a RepeatMode constant makes valueOf throw; an absent key reads
	 * as OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			return (Playlist.RepeatMode.valueOf(modeName));
		}
		return null;
	}
	
	/**
	 * The file is named by PREF_FILENAME, not by the activity.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * The manager's current playlist is set before the SAVE service starts, and the target file is
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ElraRia.Audio119440.PlaylistManager.action.SAVE", null, this, Audio119440_PlaylistManager.class);
		saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio119440_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Redraws the controls from the service. Without a service on this playlist the bar is
	 * disabled and reset, times read 0:00, the title reads no_track and rows are redrawn.
	 * Otherwise duration, position and title come from the service, a progress poll is posted
	 * while playing, and a new seek listener replaces the previous one.
	 */
	private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
	    	if (audioService == null || ! isCurrentPlaylistPlaying()) {
	    		seekBar.setEnabled(false);
				seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
	    	} else {
                seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
	    			// The service's title is used only when no title view is cached, no text is
	    			// stored, or no_track is showing, so a message already displayed stays.
	    			if (trackTitleView == null || statusText == null || (statusText.equals(getString(R.string.no_track)))) {
	    				setTrackTitleText(audioService.getNowPlayingText());
	    			}

					int progress = audioService.getPosition();
                    String progressStr = "0:00";
	    			// -1 means the service has no position yet, so the bar and time show the
	    			// start; a duration of -1 likewise shows 0:00.
	    			if (progress != -1) {
	    				seekBar.setProgress(progress);
                        progressStr = TimeFormatter.format(progress);
	    			} else {
	    				seekBar.setProgress(0);
	    			}
                    setCurrentTimeText(progressStr);

	    			int duration = audioService.getDuration();
	    			String durationStr = "0:00";
	    			if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
	    			}
                    setTotalTimeText(durationStr);

	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000L);
	    			}
	    		} else {
	    			seekBar.setProgress(0);
	    		}
	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // Only user drags seek, and only while the service holds this playlist;
	                    // the time label follows the thumb either way.
	                    if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
	                    	    audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
	 * Looks the view up once and caches it; text is dropped when the layout has no such view.
	 */
	private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

	/**
	 * With the menu item known, a ProgressBar replaces its icon; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }
	
	/**
	 * Restores the item's icon and cancels any deferred request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Selects the position in the playlist and, when the adapter has an item there and a service
	 * is present, makes the service play it from position 0 with autoplay off. When serviceBound
	 * is false, binding again with the same intent lets onServiceConnected redraw; otherwise the
	 * controls are redrawn now.
	 */
	private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        AudioItem ai = null;
        if (a != null) {
            ai = (AudioItem) ((PlaylistAdapter) a).getItem(position);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(i);
            trackTitleView = null; //finds view again
            if (! serviceBound) {
                bindRequested = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
	
	/**
	 * Gives the service a newly arrived playlist while keeping the service's current track
	 * selected in it. If the service's list differs from ours and is not the same playlist as the
	 * new one, nothing changes. Otherwise the service's index is mapped into the new list, its
	 * playback state copied, and the new list handed to the service.
	 */
	private void syncPlaylistModes(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				if (! sp.matches(playlist)) {
					if (! sp.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = sp.getCurrentIndex();
					// The service's own index is trusted only while the new list holds the item
					// being played at that index. Otherwise the item is looked up in the new list, first as an
					// item and then by URI. An index that is not valid in the new list leaves the
					// list's current index alone.
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Example: the service is on index 3, but its item now sits at 5 in the
						// new list. Item 3 does not match, indexOf returns 5, and 5 becomes
						// current; an item found nowhere gives -1 and the index is left as is.
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a list, also when the index mapping was skipped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Null or empty messages show nothing.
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
	
	/**
	 * Only a manager that reports PHONE_TYPE_NONE counts as no telephony; a missing manager is
	 * treated as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * A playing request shows the pause button only when the service holds this playlist;
	 * otherwise the play button shows. Buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(final boolean playMode) {
        final boolean realPlayMode = (playMode && isCurrentPlaylistPlaying());

        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (realPlayMode) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			if (realPlayMode) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for the MEDIA_MOUNTED state, which means read and write access.
	 */
	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Stores the text in statusText before touching the view, so it is saved across recreation
	 * even without a title view.
	 */
	private void setTrackTitleText(final String title) {
        statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when the type is ringtone; the first failing check shows its toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtoneForTrack(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(position)) {
					ai = playlist.getItem(position);
				}
				if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException, and callers here pass only those three.
	 */
	private String getRingtoneTypeLabel(int type) {
        int labelId = -1;
		switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(labelId);
	}

    /**
     * A color of -1 means derive the active color from the toolbar theme's primary text color;
     * when that theme cannot be resolved activeColorValue keeps its previous value. The inactive
     * color comes from the theme's secondary text color, given activeColorValue as second
     * argument, and otherwise equals the active one. Transport icons and texts take the active
     * tint, shuffle and repeat the inactive one until their updaters run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColorValue = color;
            }
        } else {
            activeColorValue = color;
        }
        inactiveColor = activeColorValue;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColorValue);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColorValue);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColorValue);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColorValue);
        }
    }

    /**
     * False with no cache service or an empty name; otherwise the cache service maps the name to a
     * path that is checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getItemPath(filename)).exists();
    }

    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Preference file for shuffle and repeat modes, separate from the activity-private preferences
     * used for list position.
     */
    private static final String PREF_FILENAME = "com.ElraRia.AudioActivity";
    private static final String EVENT_NAME = "Audio";
	private static final String PLAYLIST_NAME = "Audio119440";
	/**
	 * Audio119440_playlist.json, the file named in load, save and expand requests alike.
	 */
	private static final String PLAYLIST_FILENAME = PLAYLIST_NAME + "_playlist.json";
	/**
	 * Yields audio_event.
	 */
	private static String getEventName() { return EVENT_NAME.toLowerCase() + "_event"; }
	/**
	 * Keys in the activity-private preferences, written by saveListPosition.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILENAME. A playlist with the fixed id, owner and current modes is set as the
     * manager's current playlist before the service starts. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner started here stops on either.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ElraRia.Audio119440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119440_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119440/playlist_104";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio119440_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119440_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119440_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119440_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119440_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * stored scroll. A pending autoplay track, or track 0 when needsRefresh is set, plays only if
     * the service is stopped, or paused on a different playlist, so a paused track of this list is
     * not replaced; either request is consumed even when nothing plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119440));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (! sameList))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsRefresh = false;
            } else {
                if (needsRefresh) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && (! sameList))) {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands on
     * the latter.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("com.ElraRia.Audio119440.PlaylistManager.action.LOAD", null, this, Audio119440_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as
     * 0. The playlist's playback state name and current index are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by the button code; cancelling the
     * dialog calls cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Below VERSION_CODES.M the check is skipped and the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request, then asks the user. Yes opens the system write-settings screen for
     * this package, with the answer returning in onActivityResult; No or cancel forgets the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingPermissionType = type;
        pendingPermissionItem = pos;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int result) {
                    switch (result) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
        );
    }

    /**
     * The type doubles as the permission request code, so cases 1 to 3 in
     * onRequestPermissionsResult map back to ringtone, notification and alarm. Without the storage
     * permission the user is asked, first with an explanation when the system suggests one; with
     * it, the sound is set at once and the request cleared.
     */
    private void requestRingtonePermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int result) {
                            switch (result) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio119440.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                }
                                default: {
                                    pendingPermissionType = -1;
                                    pendingPermissionItem = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch(type) {
                case 1: {
                    setRingtoneForTrack(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneForTrack(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneForTrack(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * After the settings screen, resumes the remembered request if the write permission is now
     * granted, which leads to the storage check; otherwise forgets it.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound for the remembered row when the first result is granted, then clears the
     * request whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Background pass over the playlist that makes cache records agree with files on disk and with
     * playback. activity must be set before execute. Returns whether anything changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheStateSyncTask extends AsyncTask {
        Audio119440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked downloaded whose file is gone is marked not
                                    // downloaded.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An uncached record in DOWNLOADED state is marked cached when
                                    // its file exists and reset to NONE when it does not.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads restart when the network allows it, for
                                // downloadable non-live items. A PLAYING or STREAMING mark on a
                                // row that is not the service's current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isPlayingItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; when the service is neither playing nor paused
                            // the row is left as it is.
                            if (sameList && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
