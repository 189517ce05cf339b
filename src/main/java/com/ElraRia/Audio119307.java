/*
 * Shows one audio playlist with play, pause, previous, next, shuffle, repeat and a seek bar, and
 * drives playback through a bound AudioService while an AudioCacheService tracks downloads and
 * cached files. The playlist is either built at once from resource arrays or, when those arrays
 * describe an expandable list, loaded or expanded by Audio119307_PlaylistManager, whose answers
 * come back as local broadcasts to PlaylistManagerReceiver. Binding and receiver registration
 * happen in onStart and are undone in onStop, so any step that needs the service waits for
 * onServiceConnected, which also serves a pending auto-play request. The playlist field, the
 * service reference and the pending request fields are shared by the UI callbacks, the receivers
 * and the background CacheSyncTask. Shuffle and repeat modes are stored in shared preferences and
 * read back whenever the UI or a new playlist needs them.
 */
package com.ElraRia;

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
 * Audio activity with a playlist and player controls.
 */
public class Audio119307 extends AndromoActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{

	/**
	 * Event prefix used for analytics.
	 */
    private static String getEventPrefix()
    {
        // Lowercases the word and appends the suffix, so the result is always "audio_event"; every
        // caller in this class discards the value.
        return "Audio".toLowerCase() + "_event";
    }

	private static boolean flagReady = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	// Request code used when asking for the write settings permission
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Holds the swatch background colour; it is set only when onToolbarSwatchReady gets a colour
	 * other than -1, and it is then painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle. It is saved under "StatusText" and shown again on
	 * recreation before the service connects, and the receivers compare it with the no_track
	 * string to decide whether a real title is showing.
	 */
	private String statusText;

	// Services and receivers
	private AudioService audioService;
	/**
	 * Non-null exactly while the receiver is registered with the local broadcast manager: onStart
	 * registers only when it is null, and onStop unregisters it and sets it back to null, so there
	 * is never a second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service's onServiceConnected until onStop unbinds or the connection
	 * drops; onStart binds again only while it is false.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection is made; the context menu paths then fall back to sending
	 * explicit intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate, before onStart registers the receivers through it, so the receivers only
	 * get broadcasts sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new sync task starts each time the cache service connects, and onStop cancels it so it
	 * cannot keep working on a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info lookup
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is read from the dialog's scroll view when
	 * state is saved, applied again in onPrepareDialog, and reset to 0 whenever fresh info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * The text shown by dialog 2; onPrepareDialog hides the heading, divider and text of any
	 * section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * parcelable, so a recreated activity restarts the lookup, and it is cleared when a result
	 * arrives or the dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup (a Downloader, an AssetInfoTask or a RemoteInfoTask); it is cancelled
	 * when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL whose lookup failed with a connection or URL error. hasNewUrl checks against it
	 * so that the stream is not fetched again, and it is kept in saved state under the key used as
	 * it stands.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe an expandable playlist. The list then comes from the
	 * playlist manager, is saved in onStop and is reloaded or expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set with no autoPlayTrack, track 0 is played once the service is connected or the list
	 * is refreshed; the flag is cleared each time it is served.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;

	// UI
	protected RecyclerView recyclerView;
	/**
	 * Kept as a field so saveListState and restoreListPosition can read and set the first visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, non-null only when the menu was built with refreshNeeded set; the
	 * spinner is shown by setting a progress bar as its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the
	 * spinner then, and the flag survives recreation through saved state.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh menu item is kept in the options menu; it is set whenever the
	 * playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is meant to be on screen; the OK button and cancel clear
	 * it, and it is saved so the dialog content is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter. onServiceConnected may replace it with the service's own
	 * instance of the same playlist, so both share one object, and the playlist manager's
	 * broadcasts replace it with a loaded or expanded list.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * refreshPlaybackUi looks it up again on each call, and onStop sets it to null so the next
	 * lookup finds the view in the current layout.
	 */
	private SeekBar seekBar;
	/**
	 * These views are found lazily by the setText helpers and then reused.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Play and pause share one place on screen; updatePlayPauseButtons makes exactly one of them
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and the share paths use its name when
	 * there is no track text to share.
	 */
	int appThemeId = -1;

	// Pending requests
	private int pendingRequestType = -1;
    /**
     * A pending sound request; -1 in type or track means none. They carry a ringtone, notification
     * or alarm request across the write settings screen and the storage permission dialog, and the
     * type doubles as the permission request code.
     */
    private int pendingRequestTrack = -1;

    // Player settings
	private PlayerType streamType = PlayerType.STREAM;

	// UI helpers
	private Toast toast = null;
	/**
	 * Both colours start with the same default until applyToolbarColors replaces them; primary is
	 * used for controls and active mode icons, accent for inactive ones.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once the connection is made; bindRequested stops onStart from calling
	 * bindService again while a bind is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Dynamic context menus
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag gates one context menu entry and its action; they start true and nothing in this
	 * class changes them.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * The visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the main thread; lookup
	 * results are posted through it before any dialog is touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	// Optional parameter for launching; choose track on startup
	private int autoPlayTrack = -1;

	/**
	 * Responds to service connected/disconnected events. If you do a configuration change,
	 * the activity will disconnect, and then reconnect. So setting the playlist
	 * and/or the paused player state is deferred until the service is connected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is reached through a reference held by the binder, so the result can be
			// null, which is why later steps check audioService first.
			ServiceBinder binder = (ServiceBinder)service;
			Audio119307.this.audioService = (AudioService)binder.serviceRef.get();
			// Set before refreshPlaybackUi so that code reading the bound state during the refresh
			// sees the connection.
			serviceBound = true;

			// Must come after audioService is assigned, because it reads the service's track,
			// position and duration.
			refreshPlaybackUi();

			// onStop stops the blinker, so coming back to a paused track of this list starts it
			// again here.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
			    startBlinking();
			}

			// The service's list wins only if it is non-empty and the same playlist; the activity
			// then adopts that object. A null or empty service list is replaced by this one, and a
			// non-empty list of another playlist is left alone.
			if ((playlist != null) && (audioService != null)) {
			    Playlist servicePlaylist = audioService.getPlaylist();
			    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
    			        // Playing the same list; swap in the one held by the service.
                        playlist = servicePlaylist;
                        // Starting from position 0 with auto-play off means that handing over the
                        // list does not request an automatic start.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
			            // The adapter must show the adopted object, or the rows would read an
			            // index the service no longer updates.
			            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			            if (adapter != null) {
    			            adapter.setPlaylist(servicePlaylist);
			            }
    			    }
			    }
			    else {
                    // Example: a freshly created service has no playlist, so it receives the
                    // activity's list here before any play request is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
			    }

                // A track index from the intent or saved state takes priority over the plain
                // auto-play flag; each request is cleared after being served so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
			}

			// Icons are refreshed here because the modes may now come from the connected service
			// when neither preferences nor playlist supply one.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Responds to cache service connected/disconnected events.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Same binder pattern as the audio service: the instance comes from the binder's
			// reference.
			ServiceBinder binder = (ServiceBinder)service;
			Audio119307.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The current cache file is selected first, and the per-activity file is merged into
			// it and deleted before the sync task starts, so the task sees the merged entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119307_cache.dat");
			// The task gets the activity through a field that must be set before execute, because
			// doInBackground reads the playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119307.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Also drops the loader reference, since it cannot be used without the cache service.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the current time text while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current time and flips the flag, so the time blinks
			// while playback is paused.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while playing: it writes the position to the seek bar and
	 * time text, then reposts itself on the seek bar only while the service still plays. It stops
	 * as soon as the service is gone, the seek bar is null or playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none, so the time text shows 0:00 instead
                // of a formatted value.
                if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
		    	}
		    	else {
		    		seekBar.setProgress(currentPosition);
                	setCurrentTimeText("0:00");
		    	}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
	    }
	};

	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String describeItem(AudioItem item) {
		// Starts empty, so a null item yields the share string built around an empty description.
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Details are added in parentheses only when at least one of artist, album or year
				// is present. Examples: artist "A" and year "1999" give "Song (A, 1999)"; only
				// year gives "Song (1999)"; album "B" and year give "Song (B, 1999)".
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
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				// With no title, a non-empty URI alone becomes the description; with neither, it
				// stays empty.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					description = item.uri;
				}
			}
		}
		// The description is wrapped in the listening_to format string, which is what both share
		// actions send.
		return getString(R.string.listening_to, description);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    // We get the color later from the toolbar
        return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
    	// Possible parent activities come from a string array resource, not from code.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
    	// Delegates to the shared static checker with a fixed key.
    	return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119307_activity_title);
    }

	@Override
	protected void setContentView() {
    	// The layout must contain the stub, recycler, seek bar and control ids that onCreate and
    	// the helpers look up.
    	setContentView(R.layout.audio_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// The base onCreate runs first, so setContentView has already placed audio_main when the
		// views below are looked up.
		super.onCreate(savedInstanceState);

        // Obtained before onStart runs, since onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119307_activity_title);

        // Hook up the player controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// A layout without this stub skips inflation; each control lookup below is null-checked,
		// so missing controls are simply not wired.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id from their own layout instead
			// of taking one from the stub.
			stub.setInflatedId(View.NO_ID);

			// When inflation gives no view, the stub is hidden so it takes no space.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are found once and kept for updatePlayPauseButtons; the other buttons
		// only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
		    prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
		    nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
		    shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
		    repeatButton.setOnClickListener(this);
		}

		// The recycler is required: later code, such as playTrack and the receivers, calls
		// recyclerView.getAdapter() without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since the field starts at -1.
        if (appThemeId == -1) {
            appThemeId = ThemeResolver.resolve(this);
        }

        // Restore instance
		boolean restoredTrackInfoDialog = false;
		// Keys read here match the ones written in onSaveInstanceState; missing keys give null,
		// false or the stated defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A saved lookup item means the progress dialog was up; this forces the next playlist
			// load to use a zero age limit.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoredTrackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Showing the saved title right away keeps the title bar from being blank until the
			// service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
			    setTrackTitle(statusText);
			}

			// These three flags restore the menu and spinner state and whether the list is
			// expandable.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Notification intent with a track number that we should auto-play?
		Intent decodeIntent = getIntent();
		if (decodeIntent != null) {
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : decodeIntent.getIntExtra("AutoPlayTrack", -1);
			decodeIntent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on each creation; only the explicit autoPlayTrack survives from the intent or
		// saved state.
		autoPlayPending = false;

		// When the manager is not busy, the activity decides here between loading a saved list and
		// building one from resources.
		if (!Audio119307_PlaylistManager.isLoading(this)) {
			// The track type and file arrays decide whether the list must be expanded by the
			// manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119307_track_types, R.array.Audio119307_track_files);
			if (playlistExpandable) {
                // An expandable list needs the refresh menu item so the user can fetch it again.
                refreshNeeded = true;

				// Maximum age of the saved playlist for the load: 0 while a track info dialog is
				// showing or restored, otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one
				// day.
				long maxAgeMillis = showingTrackInfo || restoredTrackInfoDialog ? 0L : 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// The expander is given the same id string that expandPlaylist uses, the resource
				// arrays for the tracks, the saved modes and this class's name as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio119307/playlist_46";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, 
                                            R.array.Audio119307_track_files,
                                            R.array.Audio119307_track_titles,
                                            R.array.Audio119307_track_descriptions,
	                                        R.array.Audio119307_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = this.getClass().getName();

				// No async data involved, so use the resulting playlist right away.
				playlist = trackExpander.build();

				// Attaches or updates the adapter now, since the list is ready without a
				// broadcast.
				refreshList();
			}
		}
		else {
		    // The playlist is still loading.
	        if (savedInstanceState == null) {
	            // A fresh start recomputes both flags; after recreation the saved values are kept.
	            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119307_track_types, R.array.Audio119307_track_files);
	        }

	        // A running expansion shows the spinner now, or marks it pending until the menu
	        // exists.
	        if (Audio119307_PlaylistManager.isExpanding(this)) {
	            showRefreshSpinner();
	        }
	    }

		// Make sure the volume control buttons adjust the music stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this same call later.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once when the activity is created.
            displayRotation = display.getRotation();
        }

		// Applies the theme's default colours before the toolbar swatch is known;
		// onToolbarSwatchReady applies them again with the real font colour.
		applyToolbarColors(-1);
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int fontColor) {
        // -1 means no background colour was found, so the music controls keep their layout
        // background.
        if (backgroundColor != -1) {
        	toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
        }
		// The font colour is applied either way, and -1 falls back to the theme inside
		// applyToolbarColors.
		applyToolbarColors(fontColor);
	}

	/**
	 * Applies font color to play control icons and text.
	 * @param fontColor the color of the font to apply over the background, or -1 for the theme default
	 */
	private void applyToolbarColors(int fontColor) {
		// With -1 the primary colour comes from the toolbar theme; if that theme attribute does
		// not resolve (0), primaryColor keeps its previous value.
		if (fontColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
	        primaryColor = fontColor;
		}
        // Accent starts equal to primary and becomes the theme's secondary text colour derived
        // from it when the theme resolves.
        accentColor = primaryColor;

    	int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    	if (themeId != 0) {
		    accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    	}

		// Play, pause, previous, next and the texts use the primary colour; shuffle and repeat use
		// the accent colour until updateModeIcons recolours them by mode.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
	        v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
	        v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
	        v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
	        v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
	        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
	        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	public void onStart() 
	{	
		super.onStart();

		// The player type preference is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the connection's callbacks
        // then finish setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Start the audio service
            Intent serviceIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection starts the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // One receiver takes the five player broadcasts; it ignores any broadcast while the
        // service is not playing this activity's list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            // The default category is added to each filter so intents carrying it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results are received, but the receiver does nothing with them.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results of the playlist manager all arrive here.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the disabled no-track state; onServiceConnected
        // runs it again with real data.
        refreshPlaybackUi();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		// Saves the scroll position on every pause so refreshList can restore it later.
		saveListState();
		retainedInstance = false;
	}

	@Override
	public void onStop() 
	{	
		super.onStop();
		// The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
		// starts it again when the screen comes back to a paused track.
		stopBlinking();

        // A save is skipped while the manager is already saving, so two save requests do not
        // overlap.
        if (playlistExpandable && !Audio119307_PlaylistManager.isSaving(this)) {
	        // Always save the playlist before we quit.
	        savePlaylist();
        }

		// Cancelling stops the loop, which checks isCancelled on each item, and onPostExecute then
		// skips the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// bindRequested is reset with serviceBound so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
        // Unregistering here matches the registration in onStart, so no receiver touches views
        // while the activity is stopped.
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

		// Allow these to recreate
		trackTitleView = null;
		seekBar = null;

        // Put away progress spinner when stopped
        hideRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A lookup still running when the activity is destroyed is cancelled, and its item is
		// dropped so no result lands on a dead activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
        // The service is released last, after unbinding already happened in onStop.
        audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable lists are checked again; a list built from resources needs nothing here.
        if (playlistExpandable) {
	    	AdLoader.reset();

	        // The manager's stored status picks the action: EXPANDED asks for a fresh expansion,
	        // SAVED reloads the saved file with a one-day age limit, and any other status does
	        // nothing.
	        PlaylistStatus status = Audio119307_PlaylistManager.readStatus(this);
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
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when a configuration change keeps this instance's state; onPause clears it again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// The music should keep playing when the user leaves.
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again when the base class asks for a delayed load.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Saved even when it is -1, so a request already served is not served again after
		// recreation.
		bundle.putInt("AutoPlayTrack", autoPlayTrack);

		// Saved only during a lookup; onCreate takes its presence as a sign the progress dialog
		// was showing.
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY(); 
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon; otherwise it is removed from
		// the menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed is shown now.
        if (refreshNeeded) { 
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending) {
	            showRefreshSpinner();
	        }
        }
        else {
	        refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(menu);
	}

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
      super.onPrepareDialog(id, dialog);

      // Dialog 2 shows the fetched info: each of artist, album, year, server info and description
      // shows heading, divider and text when non-empty, and hides all three when not.
      if (id == 2) {
          // Show track info
          if ((showingTrackInfo) && (trackInfoView != null)) {
              TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
              if (titleText != null) {
                // An empty or null title shows the track_has_no_title string instead.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                  titleText.setText(trackInfoTitle);
                }
                else {
                  titleText.setText(getString(R.string.track_has_no_title));
                }
              }

              // Artist
              View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
              View infoLine = trackInfoView.findViewById(R.id.artist_line);
              TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
              if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.VISIBLE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.VISIBLE);
                  }
                  if (infoText != null) {
                      infoText.setText(trackInfoArtist);
                      infoText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.GONE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.GONE);
                  }
                  if (infoText != null) {
                      infoText.setVisibility(View.GONE);
                  }
              }

              // Album
              infoHeading = trackInfoView.findViewById(R.id.album_heading);
              infoLine = trackInfoView.findViewById(R.id.album_line);
              infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
              if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.VISIBLE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.VISIBLE);
                  }
                  if (infoText != null) {
                      infoText.setText(trackInfoAlbum);
                      infoText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.GONE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.GONE);
                  }
                  if (infoText != null) {
                      infoText.setVisibility(View.GONE);
                  }
              }

              // Year
              infoHeading = trackInfoView.findViewById(R.id.year_heading);
              infoLine = trackInfoView.findViewById(R.id.year_line);
              infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
              if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.VISIBLE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.VISIBLE);
                  }
                  if (infoText != null) {
                      infoText.setText(trackInfoYear);
                      infoText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.GONE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.GONE);
                  }
                  if (infoText != null) {
                      infoText.setVisibility(View.GONE);
                  }
              }

              // Shoutcast
              infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
              infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
              infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
              if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.VISIBLE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.VISIBLE);
                  }
                  if (infoText != null) {
                      infoText.setText(trackInfoShoutcast);
                      infoText.setVisibility(View.VISIBLE);
                  }
              }
              else {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.GONE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.GONE);
                  }
                  if (infoText != null) {
                      infoText.setVisibility(View.GONE);
                  }
              }

              // Description
              infoHeading = trackInfoView.findViewById(R.id.description_heading);
              infoLine = trackInfoView.findViewById(R.id.description_line);
              infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
              if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.VISIBLE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.VISIBLE);
                  }
                  if (infoText != null) {
                      infoText.setText(trackInfoDescription);
                      infoText.setVisibility(View.VISIBLE);

                      // The scroll is posted so it runs after layout, when the text's height is
                      // known; it is only restored when a description is present.
                      final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                      if (scrollView != null) {
                          scrollView.post(new Runnable() {
                              @Override
                              public final void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                              }
                          });
                      }
                  }
              }
              else {
                  if (infoHeading != null) {
                      infoHeading.setVisibility(View.GONE);
                  }
                  if (infoLine != null) {
                      infoLine.setVisibility(View.GONE);
                  }
                  if (infoText != null) {
                      infoText.setVisibility(View.GONE);
                  }
              }
          }
      }
      else if (id == 3) {
          // Get track info
          final AudioItem item = trackInfoItem;
          if (item != null) {
              // Live streams are looked up by downloading from the stream URL and parsing the
              // server result.
              if (item.type.isLiveStream()) {
                  // A stream URL equal to lastBadUrl, or a null URL, skips the server lookup and
                  // shows only the item's own fields.
                  if (hasNewUrl(item.uri)) {
                      trackInfoItem = item;
                      Downloader.DownloadListener receiver = new Downloader.DownloadListener() {
                          @Override
                          public void onDownloaded(DownloadResult result) {
                              // showTrackInfo posts its work to the main thread handler, so the
                              // callback can arrive from any thread.
                              showTrackInfo(item, result);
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
                      Downloader task = new Downloader(receiver);
                      trackInfoTask = task;
                      task.execute(new String[] { item.uri });
                      return;
                  }
                  // A stream whose page was already seen, so show it without server info.
                  showTrackInfo(item, DownloadResult.empty());
                  return;
              }

              // Other items use a TrackInfoListener, whose result is also posted to the main
              // thread before dialogs change.
              trackInfoItem = item;
              TrackInfoListener receiver = new TrackInfoListener() {
                  @Override
                  public void onTrackInfo(final TrackInfo result) {
                      trackInfoTask = null;
                      trackInfoItem = null;
                      if (handler != null) {
                          handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                  // Removing dialog 3 instead of dismissing it makes the next
                                  // showDialog(3) build a fresh progress dialog.
                                  removeDialog(3);
                                  // A null result still shows the dialog with the title and
                                  // description; the empty strings hide the artist, album and year
                                  // sections.
                                  if (result != null) {
                                      trackInfoTitle = item.title;
                                      trackInfoAlbum = result.album;
                                      trackInfoArtist = result.artist;
                                      trackInfoYear = result.year;
                                  }
                                  else {
                                      trackInfoTitle = item.title;
                                      trackInfoAlbum = "";
                                      trackInfoArtist = "";
                                      trackInfoYear = "";
                                  }
                                  trackInfoShoutcast = "";
                                  trackInfoDescription = item.description;
                                  trackInfoScrollY = 0;
                                  showingTrackInfo = true;
                                  showDialog(2);
                              }
                          });
                      }
                  }
              };
              // Assets are read through a file descriptor. Example: folder "sounds" and uri
              // "a.mp3" open "sounds/a.mp3"; with no folder the uri is the asset path.
              if (item.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(receiver);
                  trackInfoTask = task;
                  try {
                      String url = item.uri;
                      String folder = (playlist != null) ? playlist.folder : null;
                      String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
                      task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                      return;
                  }
                  catch (IOException e) {
                      // An asset that cannot be opened still shows the dialog, with only the title
                      // and description.
                      e.printStackTrace();
                      trackInfoTask = null;
                      trackInfoItem = null;
                      if (handler != null) {
                          handler.post(new Runnable() {
                              @Override
                              public final void run() {
                                  removeDialog(3);
                                  showTrackInfo(item, null);
                              }
                          });
                      }
                      return;
                  }
              }
              // Any item that is neither a live stream nor an asset is looked up by URI in the
              // background.
              RemoteInfoTask task = new RemoteInfoTask(receiver);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
              return;
          }
          // With no item to look up, the progress dialog is removed and a toast says the track
          // info could not be had; no info dialog follows.
          if (handler != null) {
              handler.post(new Runnable() {
                  @Override
                  public final void run() {
                      removeDialog(3);
                      Toast.makeText(Audio119307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
              });
          }
      }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
          // The inflated view is kept in a field because onPrepareDialog fills it and
          // onSaveInstanceState reads its scroll.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialogInterface, int which) {
                          // OK and cancel both clear the flag, so the dialog is not restored after
                          // recreation.
                          showingTrackInfo = false;
                      }})
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialogInterface) {
                          showingTrackInfo = false;
                      }})
                  .create();
          break;
      case 3:
          // Indeterminate, since a lookup has no measurable progress.
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling drops the task and item so a later save does not restore the
                  // lookup; with no task the dialog simply closes.
                  if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      trackInfoItem = null;
                      removeDialog(3);
                  }
              }
          });
          break;
      default:
          dialog = super.onCreateDialog(id);
          break;
      }
      return dialog;
  }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int templateId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
                                 R.id.shuffle_mode_off : 
                                 R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(templateId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int templateId = R.id.repeat_mode_off;
                switch(currentMode) {
                case ONE_TRACK:
                    templateId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    templateId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(templateId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

  @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean result = false;
		switch (item.getItemId()) 
		{
        	case R.id.goto_current_track:
        		// Always only shows the no_current_track toast.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		result = true;
        		break;

        	case R.id.refresh:
            	// Scroll position is saved first so refreshList can restore it when the expanded
            	// list arrives.
            	saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
	        	break;

	        case R.id.repeat_mode_all:
	            // The repeat choices take effect only when a playlist exists; otherwise the event
	            // falls through to the base class.
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	                result = true;
	            }
	            break;

	        case R.id.repeat_mode_off:
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.OFF, null);
	                result = true;
	            }
	            break;

	        case R.id.repeat_mode_single:
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	                result = true;
	            }
	            break;

        	case R.id.share:
            {
            	// The share text comes first from the service's now-playing text, then from the
            	// playlist's current item, and last from the theme's name.
            	String listeningTo = "";
            	if ((audioService != null) && audioService.hasTrack()) {
            		String nowPlayingText = audioService.getNowPlayingText();
            		// The no_track placeholder is not shared as if it were a title.
            		if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
	            		listeningTo = getString(R.string.listening_to, nowPlayingText);
            		}
					AudioItem currentItem = audioService.getCurrentItem();
					// For a remote item its URI is added after the text, separated by a space.
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += currentItem.uri;
    				}
            	}
            	else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            		listeningTo = describeItem(playlist.getCurrentItem());
            	}
            	if (listeningTo.length() == 0) {
            		listeningTo = getString(R.string.listening_to, ThemeResolver.getName(this, this.appThemeId));
            	}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);

                result = true;
	        	break;
            }

	        case R.id.shuffle_mode_off:
	            // The shuffle items leave result false, so the base class also gets the event.
	            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            break;

	        case R.id.shuffle_mode_on:
	            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            break;

        	case R.id.stop:
        		if (audioService != null) {
		            // Stop is sent as a service intent built from the service's own stop action
		            // and class.
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        		}
                result = true;
	        	break;

			default:
        		break;
		}

		// Unhandled items, or handled ones left false, go to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			Intent intent;
			switch(v.getId()) {
			case R.id.play:
				if (audioService != null) {
	                // The service gets this list before play, so a play tap always plays this
	                // activity's playlist.
	                audioService.setPlaylist(playlist);
	                audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 with no playlist.
					intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

			case R.id.stop:
                if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				break;

            case R.id.prev:
                // When the service plays this list, previous goes to the service; otherwise only
                // the selection moves and the rows are redrawn, with a toast if there is no
                // playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL marks the advance as a user request for the playlist's next logic.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch(currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
                break;

            default:
                break;
			}
		}
	}

	// ItemClickListener -------------------------------------------	

	@Override
	public final void onItemClick(int position) {
		// A negative position is a section header, and there is nothing to do.
    	if (position < 0) {
    		// Only real track positions play a track.
    		return;
    	}
    	// The two calls after playTrack discard their results.
    	playTrack(position);
    	getEventPrefix();
    	getActivityTitleForAnalytics();
	}

	// ContextMenuListener -------------------------------------------	

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id names the action and the item id carries the track index;
		// onContextItemSelected reads both back.
		if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index gives an item; the header then shows
                // its title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

    	    // The ringtone entry needs a phone radio, matching the check in setAsSound.
    	    if (ringtoneEnabled && hasPhoneRadio()) {
    	        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    	    }
    	    if (notificationEnabled) {
    	        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
    	    if (shareEnabled) {
    	        menu.add(4, index, 0, R.string.audio_context_menu_share);
    	    }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// The item id is the track index set when the menu was built; -1 means the item is not a
		// track entry.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem selectedItem;
        Intent actionIntent;

        switch(item.getGroupId()) {
        case 6: // Track info
            if (playlist != null) {
                selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                	// The progress dialog's onPrepareDialog reads this field to start the lookup.
                	trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            break;

        case 1: // Ringtone
            // Writing system sound settings needs the write settings permission first; without it,
            // the settings screen is opened and onActivityResult continues the request.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(1, trackIndex);
                }
                else {
                    requestWriteSettingsThenSet(1, trackIndex);
                }
            }
            break;

        case 2: // Notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, trackIndex);
                }
                else {
                    requestWriteSettingsThenSet(2, trackIndex);
                }
            }
            break;

        case 3: // Alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, trackIndex);
                }
                else {
                    requestWriteSettingsThenSet(3, trackIndex);
                }
            }
            break;

        case 4: // Share
            if (shareEnabled) {
            	Intent sendIntent = null;
	        	if (playlist != null) {
	        		selectedItem = playlist.getItem(trackIndex);
		        	if (selectedItem != null) {
		        		String listeningTo = describeItem(selectedItem);
		        		if (listeningTo.length() == 0) {
		        			listeningTo = getString(R.string.listening_to, ThemeResolver.getName(this, this.appThemeId));
		        		}
		        		sendIntent = new Intent();
		        		sendIntent.setAction(Intent.ACTION_SEND);
		        		sendIntent.setType("text/plain");
		        		sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		        	}
		        	else {
		        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        	}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	if (sendIntent != null) {
	        		startActivity(sendIntent);
	        	}
            }
            break;

        case 11: // Download, then play
			if (playlist != null) {
				selectedItem = playlist.getItem(trackIndex);
				if ((selectedItem != null) && selectedItem.isDownloadable() && (!selectedItem.type.isLiveStream())) {
					// A fresh request code per request keeps PendingIntents that differ only in
					// extras from replacing each other.
					int requestId = IdGenerator.next();
					Playlist playlistToPlay = playlist;
					String initialTitle = selectedItem.title;

					// The play intent names the track, the playlist id and the manager's action
					// prefix, and adds the title only when non-empty.
					Intent intent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
	           		intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
	           		intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
		            if (playlistToPlay != null) {
		            	intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlistToPlay.id);
		            }
		            intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119307_PlaylistManager.getActionPrefix());
					if ((initialTitle != null) && (!initialTitle.isEmpty())) {
						intent.putExtra("com.ElraRia.extra.TITLE", initialTitle);
					}

					// For the case when the app is killed, and you tap on a notification
					Intent playlistIntent = Audio119307_PlaylistManager.createLoadIntent(this, "Audio119307_playlist.json");
					intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

					// When the download is done, start the player service
					PendingIntent pendingResult = PendingIntent.getService(this, requestId, intent, 0);
					if (pendingResult != null) {
						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// carries the same URI and auto-play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.downloadWithOptions(selectedItem.uri, false, true, pendingResult);
						}
						else {
							Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, 
			                                            getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingResult);
							startService(downloadIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
		        	}
					else {
						// Shown when no PendingIntent could be made for the play request.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

        case 12: // Download
			if (playlist != null) {
				selectedItem = playlist.getItem(trackIndex);
				// Only downloadable items that are not live streams are downloaded; other items
				// are ignored here.
				if ((selectedItem != null) && selectedItem.isDownloadable() && (!selectedItem.type.isLiveStream())) {
					if (audioCacheService == null) {
						actionIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, 
                                            getApplicationContext(), AudioCacheService.class);
						actionIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
						actionIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
						startService(actionIntent);
					}
					else {
						audioCacheService.downloadFile(selectedItem.uri);
					}
				}
			}
            break;

        case 13: // Cancel download
			// Cancel needs the bound cache service; there is no intent fallback for it.
			if ((playlist != null) && (audioCacheService != null)) {
				selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
            break;

        case 14:
        case 15: // Play
            // Both group ids play the chosen track.
            playTrack(trackIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
            break;

        case 16: // Pause
            // Pause and stop act only when the service plays this list and the chosen index is its
            // current track.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	            audioService.startPosition = 0;
	            audioService.setAutoPlay(false);
	            actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(actionIntent);
            }
            break;

        case 17: // Stop
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	            audioService.startPosition = 0;
	            audioService.setAutoPlay(false);
	            actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(actionIntent);
            }
            break;

        case 18: // Reset seek position
        	if ((audioService != null) && (playlist != null)) {
        		boolean changed = false;
        		// For the track being played, the service seeks to 0 and the cache position is
        		// cleared; for any other track only the cache position is cleared, and only with a
        		// bound cache service.
        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
	                audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getUri(trackIndex), 0);
					}
					changed = true;
        		}
	            else if (audioCacheService != null) {
					audioCacheService.setItemPosition(playlist.getUri(trackIndex), 0);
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

        case 19: // Delete from cache
			if (playlist != null) {
				selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					// Without the bound cache service, a DELETE intent asks it to remove the file.
					if (audioCacheService == null) {
						actionIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, 
                                                        getApplicationContext(), AudioCacheService.class);
						actionIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
						startService(actionIntent);
					}
					else {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					}
				}
			}
            break;

        default:
            // Unknown groups go to the base class; every handled group returns true even when
            // nothing was done.
            return super.onContextItemSelected(item);
        }
		return true;
	}

	// AudioServiceReceiver -------------------------------------------

   public class AudioServiceReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent) 
    	{
    	    String action = intent.getAction();

    	    if (! isPlayingThisPlaylist()) {
    	        // Ignore anything that is not reporting from this playlist.
    	        return;
    	    }

    	    if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or an unknown name.
                String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the title, the pause button, and a zeroed seek bar and time.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the seek bar and clears a real title, but keeps the no_track
                // placeholder.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing refreshes the whole UI, which also starts the once-a-second progress
                    // polling.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused shows the play button and starts the blinking time.
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so each row's icon matches the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
    	    else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
    	        if (seekBar != null) {
        	        // Position broadcasts move the seek bar and time text between the runnable's
        	        // polls.
        	        int currentPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
        	        seekBar.setProgress(currentPosition);
        	        setCurrentTimeText(TimeFormatter.format(currentPosition));
    	        }
    	    }
            else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; new text that arrives while the
                // service is stopped and a real title shows blanks the title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) 
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
    	    else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
    	        // Nothing to do here.
    	    }
    	    else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
    	    }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent) 
		{
        }
    }

    /**
     * Handles SetRingtoneService events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent) 
		{
            String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Audio119307_PlaylistManager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent) 
		{
            String action = intent.getAction();
            if ("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
            {	
            	// Computed before the playlist is replaced, so it compares the service's list with
            	// the old one; it is also true when the service has no list.
            	boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

            	// Always set to desired repeat and shuffle modes
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            	// The manager keeps the loaded list as its current playlist, and the activity
            	// takes that object.
            	Playlist loadedPlaylist = Audio119307_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) {
            		playlist = loadedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		// The service gets the loaded list while keeping its current track where it
            		// can be found.
            		syncServicePlaylist(playlist);

            		refreshList();
            		updateModeIcons();
                    // The loaded list is written back through the manager, now with the current
                    // modes.
                    savePlaylist();

		    	    if (isPlayingThisPlaylist) {
		    		    audioService.setPlaylist(playlist);
		    		    audioService.startPosition = 0;
		    	    }

		    	    refreshPlaybackUi();
		    	    // A paused track of this list starts blinking again after the swap.
		    	    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
		    	        startBlinking();
		    	    }
            	}
            }
            else if ("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we did not find the old playlist, then we want to expand it right away.
		    	expandPlaylist();
            }
            else if ("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same check as for a load, taken before the playlist changes.
            	boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

            	// Always set to desired repeat and shuffle modes
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            	Playlist expandedPlaylist = Audio119307_PlaylistManager.getCurrentPlaylist();
            	if (expandedPlaylist != null) {
            		playlist = expandedPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);

            		refreshList();
            		updateModeIcons();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
            	}

            	// The spinner is hidden even when the manager has no expanded playlist.
            	hideRefreshSpinner();
            }
            else if ("com.ElraRia.Audio119307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ElraRia.Audio119307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; the status extra must
                // name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
                    }
                }
            }
        }
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Only the result of the write settings screen is handled; the result code is not used,
		// and canWrite is checked again instead.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With permission granted, the request moves on to the storage permission step;
                // without it, the pending request is dropped.
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    requestSoundPermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the requested sound type: 1 ringtone, 2 notification, 3 alarm.
        switch (requestCode) {
        case 1:
            // A grant with at least one result sets the sound for the stored track; request code 3
            // maps to sound type 4, the alarm.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestTrack, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestTrack, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestTrack, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, including unknown codes, so a stale request cannot run
        // later.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

	/**
	 * Brings the cache states of the playlist items in line with the cache and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
	{
		/**
		 * Set before execute; every field read in doInBackground is reached through it.
		 */
		Audio119307 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
		    // Runs off the main thread and reads the playlist and both services through the
		    // activity.
		    Playlist currentPlaylist = activity.playlist;
		    boolean resultChanged = false;

		    if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
			    // Queued downloads resume only when the network state allows downloading.
			    boolean downloadAllowed = NetworkState.isDownloadAllowed();
		        if (activity.audioService != null) {
	    	    	boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
		        	// When the service plays another list, the current item is empty, so no item
		        	// of this list counts as current.
		        	AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

		        	int size = currentPlaylist.size();
		        	for (int i = 0; (i < size) && (! isCancelled()); i++) {
		                AudioItem audioItem = currentPlaylist.getItem(i);
		                if (audioItem == null) {
		                    continue;
		                }
	                    String itemUrl = audioItem.uri;
	                    boolean isCurrentItem = audioItem.matches(currentItem);

	                    // Only items the cache knows are reconciled with files on disk.
	                    if (activity.audioCacheService.isItemCached(itemUrl)) {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
	                        if (cacheItem.cached) {
	                            // A kept item loses its keep flag when its file is gone from the
	                            // cache folder.
	                            if (!activity.isCachedFilePresent(cacheItem.fileName)) {
	                                activity.audioCacheService.setItemCached(itemUrl, false);
	                                resultChanged = true;
	                            }
	                        }
	                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                            if (activity.isCachedFilePresent(cacheItem.fileName)) {
	                                activity.audioCacheService.setItemCached(itemUrl, true);
	                            }
	                            else {
	                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
	                            }
	                            resultChanged = true;
	                        }
	                        // The state is read from the cache item fetched before the updates
	                        // above.
	                        CacheItem.CacheState state = cacheItem.state;
		                    // Queued, downloadable items that are not live streams start
		                    // downloading again.
		                    if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
		                        if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
			        				activity.audioCacheService.downloadFile(audioItem.uri);
		                        }
		                    }
		                    else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
		                    		 && (!isPlayingThisPlaylist || !isCurrentItem))
		                    {
	                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
	                            resultChanged = true;
		                    }
	                    }

	                    // The current item takes the service's state: STREAMING or PLAYING while
	                    // playing, PAUSED while paused; in any other state the item is left
	                    // unchanged.
	                    if (isPlayingThisPlaylist && isCurrentItem) {
	                    	CacheItem.CacheState playState;
			        		if (activity.audioService.isPlaying()) {
		                        playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
			        		}
			    	    	else if (activity.audioService.isPaused()) {
			    	    		playState = CacheItem.CacheState.PAUSED;
			    	    	}
			        		else {
			        			continue;
			        		}
	        				activity.audioCacheService.setItemStatus(itemUrl, playState);
	        				resultChanged = true;
                        }
		            }
		        }
		        else {
		        	// Without the audio service only file presence is reconciled, since there is
		        	// no play state to copy.
		        	int size = currentPlaylist.size();
		        	for (int i = 0; (i < size) && (! isCancelled()); i++) {
		                AudioItem audioItem = currentPlaylist.getItem(i);
		                if (audioItem == null) {
		                    continue;
		                }
	                    String itemUrl = audioItem.uri;
	                    if (activity.audioCacheService.isItemCached(itemUrl)) {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
	                        if (cacheItem.cached) {
	                            if (activity.isCachedFilePresent(cacheItem.fileName)) {
	                                continue;
	                            }
	                            activity.audioCacheService.setItemCached(itemUrl, false);
	                        }
	                        else {
	                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                                continue;
	                            }
	                            if (activity.isCachedFilePresent(cacheItem.fileName)) {
	                                activity.audioCacheService.setItemCached(itemUrl, true);
	                            }
	                            else {
	                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
	                            }
	                        }
	                        resultChanged = true;
	                    }
		            }
		        }
		    }
		    else if (activity.playlist != null) {
		        AudioCacheService transferCache = activity.audioCacheService;
		    }

			return resultChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Since the update can affect the visible items, re-draw the adapter.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only when the task finished uncancelled and changed something.
			if ((! isCancelled()) && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/**
	 * Play the specified track. If the service is not bound yet, bind it so the
	 * playlist can be selected.
	 * @param trackIndex The track to select, starting with 0 as the first.
	 */
	private void playTrack(int trackIndex) {
        // The index is set first so the list can show the selection even when nothing is sent to
        // the service.
        if (playlist != null) {
        	playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, no item or no service, only the
        // selection changes.
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
	        audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi set the now-playing text,
            // since it sets the title whenever that view is null.
            trackTitleView = null;

            // If not bound, the same intent is used to bind, and the UI is refreshed from
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
	}

	/**
	 * The mode goes to the service, the playlist, the icon and the preferences; commit writes
	 * synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
		    playlist.repeatMode = mode;
		}
        updateRepeatIcon(mode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
		}
		// Menu paths pass null, so they change the mode without a toast.
		if ((message != null) && (message.length() > 0)) {
		    showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the activity's list each time.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
			    playlist.shuffle();
			}
		}
        // When the service holds the same object the orders already match, so the list is not
        // shuffled twice; a different copy is reshuffled only when its order differs.
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle again if the order differs from ours.
                boolean needsNewShuffle = playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true;
                if (needsNewShuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			// Stored by constant name, which loadSavedPlaylistMode reads back with valueOf.
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
		}
		if ((message != null) && (message.length() > 0)) {
		    showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			int color;
			switch(mode) {
			// OFF shows the plain icon in the accent colour; ONE_TRACK shows the repeat-one icon
			// and ALL_TRACKS the plain icon, both in the primary colour.
			case OFF:
			    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    color = accentColor;
				break;
			case ONE_TRACK:
			    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    color = primaryColor;
				break;
			case ALL_TRACKS:
			    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			    color = primaryColor;
				break;
			default:
			    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			    return;
			}
			// The final filter uses SRC_IN so the icon's shape is filled with the chosen colour.
			indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
			    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    color = accentColor;
				break;
			// SHUFFLE keeps whatever drawable is set and changes only its colour.
			case SHUFFLE:
			    color = primaryColor;
				break;
			default:
			    indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			    return;
			}
			indicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		// Both icons follow the same lookup order as the getters: preferences, then playlist, then
		// service.
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * One listener serves both buttons and must tell them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener whatToDoOnYesNo, DialogInterface.OnCancelListener whatToDoOnCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, whatToDoOnYesNo)
			.setNegativeButton(android.R.string.no, whatToDoOnYesNo)
			.setOnCancelListener(whatToDoOnCancel)
			.create()
			.show();
	}

	private static boolean isExternalStorageMounted() {
        // Sounds are only set while external storage is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsThenSet(int type, int trackIndex) {
        // The request is stored before the settings screen opens, so onActivityResult can continue
        // it.
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write settings screen for this package, with the
                            // request code that onActivityResult checks.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        // The negative button, like cancel, drops the pending request.
                        default:
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    private void requestSoundPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        // Writing the sound file needs external storage permission; the request code is the
        // request type, which onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) 
        {
            // When the system says to explain first, the request is made only after the user
            // agrees in the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Explain first, then request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio119307.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Request types 1, 2 and 3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm).
        switch(type) {
        case 1:
            setAsSound(trackIndex, 1);
            break;
        case 2:
            setAsSound(trackIndex, 2);
            break;
        case 3:
            setAsSound(trackIndex, 4);
            break;
        default:
            break;
        }

        // A request served here at once is cleared so it cannot run again.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Initiates setting the specified track as a ringtone, notification, or alarm sound.
     * @param trackIndex The track to set, starting with 0 as the first.
     * @param settingsType 1 for ringtone, 2 for notification, 4 for alarm.
     */
    private void setAsSound(int trackIndex, int settingsType) {
        // Checks run in order: storage mounted, playlist present, valid index with an item, not a
        // live stream, and a phone radio for ringtones; each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            // getSoundTypeLabel accepts only 1, 2 and 4, the values passed by both callers.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(settingsType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(settingsType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneRadio() && settingsType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, folder and type go to SetRingtoneService, whose results arrive as broadcasts
        // to SetRingtoneReceiver.
        Intent actionIntent = new Intent(this, SetRingtoneService.class);
        actionIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", selectedItem);
        actionIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        actionIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", settingsType);
        startService(actionIntent);
    }

	private void setTrackTitle(String title) {
        // The text is stored even when no view is found, so saved state keeps it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

	private void setCurrentTimeText(String text) {
	    // Found once and reused; the blinker and stopBlinking work on this same cached view.
	    if (currentTimeView == null) {
	        currentTimeView = (TextView)findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
    	    currentTimeView.setText(text);
	    }
	}

	private void setTotalTimeText(String text) {
        // Found lazily on first use and then reused.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
	}

	private boolean hasNewUrl(String currentPage) {
		// Example: with lastBadUrl null any non-null URL counts as new; a null URL never does.
		return (currentPage != null) && 
			   (!currentPage.equals(lastBadUrl));
	}

	/**
	 * Checks whether the cache holds an existing file with the given name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		// False without the bound cache service or with an empty name; otherwise the service maps
		// the name to a path that must exist on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track and
	 * playback state when the service plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a service and a list; otherwise nothing changes.
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// A service list that matches neither the activity's playlist field nor the new
			// playlist is left untouched, so another list keeps playing.
			if (!servicePlaylist.matches((Object)playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's own current index is trusted only while the new list holds the
				// item the service reports as current at that index. Otherwise the item is looked
				// up again in the new list, first by item and then by URL.
				int trackIndex = servicePlaylist.getCurrentIndex();
				// Example: the service is on index 3, item "b.mp3"; in the new list index 3 holds
				// another item, indexOf finds "b.mp3" at 2, and index 2 becomes current.
				if ((trackIndex == -1) || !newPlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					// Search the new playlist for the item the service is on.
					AudioItem trackToFind = audioService.getCurrentItem();
					if (trackToFind != null) {
						trackIndex = newPlaylist.indexOf(trackToFind);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(trackToFind.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}
				// An index that is still -1 leaves the new list's own current index as it is.
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The service's playback state is copied so the list can show the right row state.
			newPlaylist.playbackState = audioService.getState();
		}
		// Reached whenever there was no early return, including when the service had no list.
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Fills the track info fields from the item and the server info.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		// The empty result is compared by reference, so only the shared empty instance counts as
		// no data.
		if ((result != null) && (result != DownloadResult.empty())) {
			String linebreak = System.getProperty("line.separator");
			// A non-empty song title is added below the item title after two line separators, for
			// example "Radio", a blank line, then "Song".
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + linebreak + linebreak + result.getSongTitle() : item.title;
			// Five lines: online when status is non-zero, otherwise offline, then current and
			// unique listeners, peak, maximum and bitrate.
			shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linebreak
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + linebreak
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + linebreak
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + linebreak
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream info has no artist, album or year, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
	    // Cleared at once so a save during the post does not restore the lookup.
	    trackInfoTask = null;
	    trackInfoItem = null;

	    if (handler != null) {
	        // Dialog work is posted to the main thread, because Downloader and lookup callbacks
	        // call this method.
	        handler.post(new Runnable() {
	            @Override
	            public final void run() {
	                removeDialog(3);
	                fillTrackInfo(item, result);
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(2);
	                hasNewUrl(item.uri);
	            }
	        });
	    }
	}

	private void savePlaylist() {
	    Intent actionIntent = new Intent("com.ElraRia.Audio119307.PlaylistManager.action.SAVE", null, this, Audio119307_PlaylistManager.class);
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119307_playlist.json");
        // The manager saves its current playlist, so it is set before the service starts.
        Audio119307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
	}

	private String getSoundTypeLabel(int type) {
	    int resource;
	    switch(type) {
	    case 1:
	        resource = R.string.ringtone;
	        break;
	    case 2:
	        resource = R.string.notification_sound;
	        break;
	    case 4:
	        resource = R.string.alarm_sound;
	        break;
        default:
            // Only 1, 2 and 4 are valid; request type 3 must be mapped to 4 first.
            throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    return getString(resource);
	}

	private boolean isPlayingThisPlaylist() {
	    // Needs both service and playlist; the service playing another list gives false.
	    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time visible, so it is never left hidden by the last tick;
		// nothing happens before the time view is found.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			// Found lazily, since onStop sets the field to null.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void showRefreshSpinner() {
		// Without the menu item yet, the request is kept in progressPending until
		// onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshSpinner() {
	    if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
	    }
		// Clearing the flag also drops any request made before the menu existed.
		progressPending = false;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
	    SharedPreferences prefs = getPlaylistPrefs();
		// A missing key gives OFF; the result is null only when no preferences object is returned,
		// which lets getRepeatMode fall back.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
	    SharedPreferences prefs = getPlaylistPrefs();
		// Same rule as the repeat mode, with SEQUENTIAL as the stored default.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getRepeatMode() {
	    // Looked up in order: preferences, then playlist, then service, then OFF.
	    Playlist.RepeatMode mode = loadSavedRepeatMode();
	    if (mode == null) {
	        if (playlist != null) {
	            mode = playlist.repeatMode;
	        }
	        else if (audioService != null) {
	            mode = audioService.getRepeatMode();
	        }
	        else {
	            mode = Playlist.RepeatMode.OFF;
	        }
	    }
	    return mode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
        // Same order as getRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
	            mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
	            mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
	    return mode;
	}

	private void refreshPlaybackUi() {
	    // The seek bar is looked up on every call; nothing is updated when the layout has none.
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the service playing this list enables seeking; the maximum is the track
            // duration.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title becomes the now-playing text when the title view is not cached,
                    // there is no status, or the placeholder is showing.
                    if ((trackTitleView == null) || 
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Polling starts only while playing; progressRunnable then reposts itself once
                    // a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; a user drag seeks only when this list
                // is playing, but the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);                        
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Any other case shows the idle state: seeking disabled, zero times, the no_track
            // title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Change play/save icons as needed.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service plays this list; for example, if the
		// service plays another list the play button shows.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	private void showToast(String statusMessage) {
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            // One Toast is reused, so rapid mode changes replace its text instead of queuing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
	}

    private SharedPreferences getPlaylistPrefs() {
        // A fixed file name holds the shuffle and repeat modes; it is not the activity's own
        // preferences.
        return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Load the saved playlist, if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
        // an expansion.
        Intent actionIntent = new Intent("com.ElraRia.Audio119307.PlaylistManager.action.LOAD", null, this, Audio119307_PlaylistManager.class);
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119307_playlist.json");
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(actionIntent);
    }

    /**
     * Save list position before we retrieve the updated playlist.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, so the top is stored as row 0.
        int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemIndex == -1) {
            firstItemIndex = 0;
        }
        // Stored in this activity's own preferences, apart from the mode file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItemIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Position the list in the previous position
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Get an updated playlist from the Audio119307_PlaylistManager service.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.ElraRia.Audio119307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119307_PlaylistManager.class);
        // An empty list with the fixed id, the current modes and the owner class is set as the
        // manager's current playlist; the service fills it from the resource arrays and saves it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119307/playlist_46";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio119307_PlaylistManager.setCurrentPlaylist(expander.build());
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119307_track_files);
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119307_track_titles);
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119307_track_descriptions);
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119307_track_types);
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119307_playlist.json");
        actionIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);

        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshSpinner();
    }

    /**
     * Refresh the list, and start a pending auto-play track if the player can change playlists.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}

        // The adapter is created once and then only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119307));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // An auto-play track plays only when the service is stopped, or paused on another
            // list, so it never interrupts playback; the request is dropped either way.
            if (autoPlayTrack >= 0) {
    	    	boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !isPlayingThisPlaylist)) 
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play request the flag decides; track 0 plays under the same
                // condition.
                if (!autoPlayPending) {
                    return;
                }
	    	    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !isPlayingThisPlaylist)) 
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check, so writing settings is taken as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; otherwise a phone type other than
        // NONE does.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
