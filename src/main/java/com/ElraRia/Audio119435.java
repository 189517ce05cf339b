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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio119435 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Track info dialog
	protected static final int TRACK_INFO_DIALOG = 2;

	// Getting track info dialog
	protected static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * These codes select the sound type in checkPermissionAndSetSound and are reused as runtime
	 * permission request codes. REQUEST_WRITE_SETTINGS identifies the settings screen result.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int CONTEXT_RINGTONE_GROUP = 1;
	/**
	 * Group IDs route the choice in onContextItemSelected and must stay distinct; the item ID
	 * carries the track position.
	 */
	private static final int CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
	private static final int CONTEXT_ALARM_SOUND_GROUP = 3;
	private static final int CONTEXT_SHARE_GROUP = 4;
	private static final int CONTEXT_TRACK_INFO_GROUP = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_DOWNLOAD_GROUP = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int CONTEXT_PLAY_GROUP = 14;
	private static final int CONTEXT_PLAY_UNKNOWN_GROUP = 15;
	private static final int CONTEXT_PAUSE_GROUP = 16;
	private static final int CONTEXT_STOP_GROUP = 17;
	private static final int CONTEXT_RESET_GROUP = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD_GROUP = 19;

	// Bundle keys
	private static final String KEY_PENDING_INFO_ITEM = "GettingTrackInfo";
	/**
	 * The values of these keys are what onCreate reads back. Renaming one drops that value from
	 * any bundle saved earlier.
	 */
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// Track info keys
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	// State keys
	private static final String KEY_PROGRESS_IN_ACTION_BAR = "StartProgressWhenActionReady";
	/**
	 * The saved refresh flags are read back in onCreate before the playlist manager is checked.
	 */
	private static final String KEY_NEED_MENU_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_TRACK_STATUS = "StatusText";

	// First time ever run
	private static boolean firstRun = true;

	// Parent checker
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	// Toolbar color
	private int toolbarColor;

	// Remember the current track status text
	private String statusText;

	// Audio service reference
	private AudioService audioService;

	// Broadcast receivers
	private AudioServiceReceiver audioReceiver;

	// Is cache service bound?
	private boolean cacheBound;

	// Audio cache service reference
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Cache file sync task
	private CacheSyncTask cacheSyncTask;

	// View of track info
	private View trackInfoView;

	// Vertical scroll position of track info
	int trackInfoScrollY;

	// Track info title
	String trackInfoTitle;

	// Track info album
	String trackInfoAlbum;

	// Track info artist
	String trackInfoArtist;

	// Track info year
	String trackInfoYear;

	// Track info Shoutcast metadata
	String trackInfoShoutcast;

	// Track info description
	String trackInfoDescription;

	// AudioItem whose track info is being fetched
	AudioItem pendingTrackItem;

	// Fetches the track info
	TrackInfoTask infoTask;

	// Last bad track info page
	volatile String lastBadUrl;

	// Does playlist need expansion?
	private boolean playlistExpandable;

	// Flag to auto play the first track
	private boolean autoPlayFirst;

	// Retain instance flag
	private boolean retainingInstance;

	// Recycler view
	protected RecyclerView recyclerView;

	// Layout manager
	protected LinearLayoutManager layoutManager;

	// Refresh menu item
	private MenuItem refreshItem;

	// Show refreshing progress indicator in action bar
	private boolean refreshInProgress;

	// Need refresh action
	private boolean needRefreshAction;

	// Showing track info?
	boolean showingTrackInfo;

	// List of tracks that the user can choose to play
	private Playlist playlist;

	// Playlist loader, released when the cache service disconnects
	private PlaylistLoader playlistLoader;

	// Playback progress SeekBar widget
	private SeekBar seekBar;

	// Current time text view
	private TextView currentTimeView;

	// Total time text view
	private TextView totalTimeView;

	// Track title text view
	private TextView trackTitleView;

	// Play button
	private ImageButton playButton;

	// Pause button
	private ImageButton pauseButton;

	// Theme
	int themeId = -1;

	// Pending permission request code
	private int pendingRequestCode = -1;

	// Pending track position
	private int pendingPosition = -1;

	// Audio player type
	private PlayerType playerMode = PlayerType.STREAM;

	// Toast for status messages
	private Toast toast = null;

	// Primary color
	private int primaryColor = -536870913;

	// Accent color
	private int accentColor = -536870913;

	// Is audio service bound?
	private boolean serviceBound = false;

	// Is audio service bind pending?
	private boolean bindRequested = false;

	// Set as ringtone enabled
	private boolean ringtoneEnabled = true;

	// Set as notification enabled
	private boolean notificationEnabled = true;

	// Set as alarm sound enabled
	private boolean alarmEnabled = true;

	// Share enabled
	private boolean shareEnabled = true;

	// Share enabled on Action Bar
	private boolean shareOnActionBar = true;

	// Current time visibility state for blinking
	private boolean currentTimeBlinkOn = false;

	// Main handler
	private final Handler handler = new Handler();

	// Last rotation of the display
	private int displayRotation = -1;

	// Index of track to auto-play
	private int autoPlayTrack = -1;

	/** Defines callbacks for audio service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get service reference
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			// Set flags
			serviceBound = true;

			// Initialize UI
			refreshPlaybackUi();

			// If playback is paused, blink the current time
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
				startTimeBlink();

			// Do we have a playlist?
			if (playlist != null && audioService != null)
			{
				// Then if audio service has a playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like none, and ours is handed over in the
				// else branch. A non-empty service playlist that is not ours is left alone, so
				// binding never interrupts another list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the playlists match
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the service playlist
						playlist = servicePlaylist;
						// Every hand-over or adoption of a playlist in this class clears the
						// service's start offset and resume flag together. Keep the two in step.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Refresh list items
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Else if audio service does not have a playlist
				else
				{
					// Set the playlist in audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// If we were passed a track to auto-play
				if (autoPlayTrack >= 0)
				{
					// Play the track at that index
					playTrackAt(autoPlayTrack);
					// Both auto-play requests are cleared after one use, so a later reconnect does
					// not start the track again.
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}

				// Else if the first track should be played
				else if (autoPlayFirst)
				{
					// Play first track
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Set repeat/shuffle indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Unset service bound flag
			serviceBound = false;
		}
	};

	/** Defines callbacks for cache service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Get service reference
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			// Set flags
			cacheBound = true;

			// Load the cache files
			cacheService.setCurrentFile("audio_cache.dat");
			// The shared cache file is loaded before the per-activity file is merged into it and
			// deleted, so the merge has the loaded entries to combine with.
			cacheService.mergeAndDeleteCache("Audio119435_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119435.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Unset service bound flag
			cacheBound = false;
			// The loader is dropped together with the cache service it was working against.
			playlistLoader = null;
		}
	};

	/** Time blinker */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips visibility. stopTimeBlink forces the view visible again, because a
			// tick can leave it hidden.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(currentTimeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				currentTimeBlinkOn = !currentTimeBlinkOn;
			}
		}
	});

	/** Runnable to update playback progress and times */
	private Runnable progressUpdater = new Runnable() {
		// Runs on the seek bar's message queue and posts itself again one second later only while
		// the service reports playing, so a pause or stop ends the loop. refreshPlaybackUi starts
		// it again.
		@Override
		public void run()
		{
			// If service is bound
			if (audioService != null)
			{
				// If the widget exists
				if (seekBar != null)
				{
					// If we have a start time
					int position = audioService.getPosition();
					// -1 from getCurrentPosition means the service has no position yet.
					if (position != -1)
					{
						// Update the widget and current time
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					// Else no start time
					else
					{
						// Reset widget and current time
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// If still playing, schedule the callback
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119435_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// A parent is reachable only when the checker accepts this activity for the "material"
		// theme.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Setup content view */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager for the receivers
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio119435_activity_title);

		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's. onToolbarSwatchReady later looks it up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Initialize player control buttons
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Initialize playlist list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Make sure we're setup
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		// Check restored configuration changes
		boolean dialogPending;
		if (savedInstanceState != null)
		{
			// dialogPending starts as "track info dialog was showing". It also becomes true when a
			// metadata fetch was in flight, because that progress dialog will be shown again.
			dialogPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = dialogPending;
			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			// Metadata task
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_INFO_ITEM);
			if (pendingTrackItem != null)
				dialogPending = true;

			// Track info fields
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_TRACK_STATUS);

			// Set track title text
			if (statusText != null)
				setTrackTitle(statusText);

			// Refresh state
			refreshInProgress = savedInstanceState.getBoolean(KEY_PROGRESS_IN_ACTION_BAR);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_MENU_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
			dialogPending = false;

		// Get any intent data
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Auto-play track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the playlist manager is not active
		if (!Audio119435_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Are we expanding the playlist?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119435_track_types, R.array.Audio119435_track_files);
			if (playlistExpandable)
			{
				// Flag that the refresh action is needed
				needRefreshAction = true;

				// Load the saved playlist
				loadPlaylist(!showingTrackInfo && !dialogPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}

			// Else the playlist won't ever be expanded
			else
			{
				// Create the playlist from audio info and load the audio into a list view
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same storage ID, source and ID as expandPlaylist uses. Keep them identical so
				// the built and the expanded playlist describe the same list.
				builder.id = "Audio119435/playlist_94";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio119435_track_files, R.array.Audio119435_track_titles, R.array.Audio119435_track_descriptions, R.array.Audio119435_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				// The ID is the activity's class name, the same value expandPlaylist gives.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}

		// Else the playlist manager is working
		else
		{
			// If this is the first time we get this playlist
			if (savedInstanceState == null)
			{
				// Only on a fresh start. After recreation these two flags come from the saved
				// bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio119435_track_types, R.array.Audio119435_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Start the expand/refresh animation
			if (Audio119435_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Apply the theme colors
		applyThemeColors(-1);
	}

	/** Called when layout is delayed */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/** Binds to the audio service and registers the receivers */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the last selected player mode
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the media player service
		if (!serviceBound && !bindRequested)
		{
			// Set before binding so a second onStart before the connection arrives does not bind
			// twice. onStop resets it together with serviceBound.
			bindRequested = true;
			Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Create the audio service receiver
		if (audioReceiver == null)
		{
			// Create an IntentFilter and add actions
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create an audio messages receiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				// Register the audio service receiver
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Create the set ringtone service receiver
		if (ringtoneReceiver == null)
		{
			// Create an IntentFilter and add actions
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a set ringtone service messages receiver
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				// Register the set ringtone service receiver
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create the playlist manager receiver
		if (playlistReceiver == null)
		{
			// Create an IntentFilter and add actions
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119435.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a playlist manager messages receiver
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				// Register the playlist manager receiver
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refresh UI
		refreshPlaybackUi();
	}

	/** Called to save the activity's state for later */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call superclass to save any view hierarchy
		super.onSaveInstanceState(outState);

		// Remember the item whose info is being fetched
		if (pendingTrackItem != null)
			outState.putParcelable(KEY_PENDING_INFO_ITEM, pendingTrackItem);

		// Remember last bad track info page
		outState.putString(KEY_LAST_BAD_HTML, lastBadUrl);

		// Save dialog state
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// Save track info scroll Y position
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is captured only while the dialog is showing. Otherwise the key
			// is absent and restores as 0.
			View tempView = trackInfoView.findViewById(R.id.scrollview);
			if (tempView != null)
			{
				trackInfoScrollY = tempView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Save track info fields
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Refresh state
		outState.putBoolean(KEY_PROGRESS_IN_ACTION_BAR, refreshInProgress);
		outState.putBoolean(KEY_NEED_MENU_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save track status text
		outState.putString(KEY_TRACK_STATUS, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call superclass to restore any view hierarchy (may display dialogs)
		super.onRestoreInstanceState(savedInstanceState);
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

		// Save list state for later
		saveListState();

		// Reset retaining instance flag
		retainingInstance = false;
	}

	/** Fills the track info dialogs before they are shown */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Call superclass version first
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Track info
			case TRACK_INFO_DIALOG:

				// Validate track info dialog and view
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the title text
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							tv.setText(getString(R.string.track_has_no_title));
						else
							tv.setText(trackInfoTitle);
					}

					// Set the artist info
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Set the album info
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Set the year info
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Set the Shoutcast metadata info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					// Set the description info
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			// Get track info
			case GETTING_TRACK_INFO_DIALOG:
				// Preparing this dialog is what starts the fetch, so every show starts one,
				// including a managed dialog the framework restores after recreation.
				// pendingTrackItem is kept in the saved bundle so it is still set at that point.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// If it is a live stream
					if (trackItem.type.isLiveStream())
					{
						// If it is not the last page that could not be parsed
						if (isDifferentFromLastBad(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							Downloader.DownloadListener infoCallback = new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(DownloadResult result)
								{
									showTrackInfo(trackItem, result);
								}

								@Override
								public void onError(String url, int code)
								{
									// An unreachable server (-1) or a malformed URL (-3) is kept,
									// so that stream is not asked again.
									if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION)
									{
										lastBadUrl = url;
									}
								}
							};
							Downloader task = new Downloader(infoCallback);
							infoTask = task;
							task.execute(new String[]{trackItem.uri});
							return;
						}

						// Else show the track info without stream metadata
						showTrackInfo(trackItem, DownloadResult.empty());
						return;
					}

					// Else retrieve the file info
					pendingTrackItem = trackItem;
					TrackInfoListener metadataCallback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// Hide the progress dialog
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);

							// Save info for the dialog
							// Without tags (null) the artist, album and year are cleared.
							trackInfoTitle = trackItem.title;
							trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
							trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
							trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
							// An empty value hides the Shoutcast section, because onPrepareDialog
							// sets views with empty text to GONE.
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;

							// Show track info dialog
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};

					// If the file is in the assets
					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(metadataCallback);
						infoTask = task;
						try
						{
							// Path must include base directory
							String path = trackItem.uri;
							String baseDir = (playlist != null) ? playlist.folder : null;
							// A null or empty folder uses the URI as the path; otherwise the two
							// are joined with "/". For example folder "audio" and uri "a.mp3" open
							// "audio/a.mp3".
							String assetPath = baseDir != null && !"".equals(baseDir) ? baseDir + "/" + path : path;

							// Get asset file descriptor
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException e)
						{
							// On a failed open, both fetch fields are cleared before the title and
							// description are shown, so a later recreation does not restart the fetch.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								// Hide dialog in UI thread
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										showTrackInfo(trackItem, DownloadResult.empty());
									}
								});
							}
							return;
						}
					}

					// Else is a remote file
					RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
					infoTask = task;
					task.execute(new String[]{trackItem.uri});
					return;
				}

				// If not getting track info, dismiss progress
				if (handler != null)
				{
					// The removal is posted rather than called directly, so it runs after the
					// current show finishes instead of from inside the dialog's own preparation.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Audio119435.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	/** Called when the activity instance is retained across a configuration change */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Setup to retain state
		retainingInstance = true;

		// Call super-class save state
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist can be expanded, continue its loading
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audio119435_PlaylistManager.readStatus(this);
			// EXPANDED re-expands the playlist and SAVED loads it with a day's maximum age. Any
			// other status does nothing here.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if needed
		if (playlistExpandable && !Audio119435_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Kill the cached file sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player service
		if (serviceBound)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear UI references
		trackTitleView = null;
		// Nulled so the next update looks the views up again. setTrackTitle and refreshPlaybackUi
		// fetch them lazily.
		seekBar = null;

		// Stop refresh animation
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Kill the infoTask
		if (infoTask != null)
		{
			// A running fetch is cancelled so its callback does not show a dialog for a destroyed
			// activity.
			infoTask.cancel(true);
			infoTask = null;
		}

		// Clear references
		pendingTrackItem = null;
		audioService = null;
		// The blinker would otherwise keep ticking on this activity's views after it is gone.
		if (timeBlinker != null)
		{
			timeBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the list scroll position and the playlist state
	 */
	private void saveListState()
	{
		// If the list is valid
		if (layoutManager != null)
		{
			// Save the list scroll state in preferences file
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION is returned when the list is empty or no row is completely visible; it
			// is stored as 0.
			if (firstItem == RecyclerView.NO_POSITION)
				firstItem = 0;

			// Get preferences
			SharedPreferences store = getPreferences(MODE_PRIVATE);
			// getPreferences returns the file private to this activity class. The list position
			// and player state are kept apart from the shuffle and repeat preferences.
			if (store != null)
			{
				SharedPreferences.Editor editor = store.edit();
				if (editor != null)
				{
					// Set the resume point to the first visible item
					editor.putInt("listIndex", firstItem);

					// If the playlist is valid
					if (playlist != null)
					{
						// Set player state and current item in playlist
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Commit the edits to persistent storage
					editor.commit();
				}
			}
		}
	}

	/**
	 * Restores the list scroll position
	 */
	private void restoreListScroll()
	{
		SharedPreferences store = getPreferences(MODE_PRIVATE);
		if (store != null)
		{
			// Get the list state from preferences and restore it
			int itemIndex = store.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(itemIndex);
		}
	}

	/**
	 * Asks the service to play the user selected item from the list
	 * @param position Zero-based index of the track in the playlist
	 */
	private void playTrackAt(int position)
	{
		// Set the current track in playlist
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Is there a selected item?
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A position the adapter cannot resolve does nothing beyond moving the playlist's current
		// index set just above.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			// Set the new playlist and start playing the track
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
			startService(intent);

			// Null out title view so that it is looked up again
			trackTitleView = null;

			// If not bound, bind to continue getting callbacks
			if (!serviceBound)
			{
				// The play intent is reused to bind. bindRequested keeps onStart from binding a
				// second time.
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			// Else we were bound so just refresh the UI
			refreshPlaybackUi();
		}
	}

	/** Generate a name for the current event */
	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets the device sound to the user selected item from the list
	 * @param position Zero-based index of the track in the list
	 * @param type Ringtone type
	 */
	private void setAsRingtone(int position, int type)
	{
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, phone available for a ringtone. Each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			// Is there a selected item?
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					// If it is a live stream
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Without telephony only the ringtone type is refused. Notification and alarm
					// sounds can still be set.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start the set ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Else no external storage is mounted
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Generates a sound type name from the numeric type value
	 * @param type Numeric type value
	 * @return String containing translated name
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted. setAsRingtone is only called
				// with those.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not consulted; the permission is read back directly, since that is what
		// returning from the settings screen changes.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// If the write settings permission was granted
			if (canWriteSettings())
			{
				// If there was a pending request, continue it
				if (pendingRequestCode != -1 && pendingPosition != -1)
					checkPermissionAndSetSound(pendingRequestCode, pendingPosition);
			}

			// Else cancel the pending request
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including ones handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Apply the theme color(s) to active UI elements
	 * @param color Primary color to apply, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int color)
	{
		// Set primary theme color
		if (color == -1)
		{
			// -1 means take the foreground color of the toolbar theme. Without a toolbar theme
			// attribute, primaryColor keeps its previous value.
			int toolbarThemeAttrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrResId != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrResId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		// The accent color matches the primary color unless the toolbar theme supplies a secondary
		// color.
		accentColor = primaryColor;

		// Get the accent color for the current toolbar theme
		int toolbarThemeAttrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrResId != 0)
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrResId), primaryColor);

		// Set playlist control buttons
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);

		// Current time
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		// Playback control buttons
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Playback indicators
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Track total time
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		// Save the toolbar color (if valid) and apply the colors
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Get the current list item
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			// Create the context menu based on the long clicked item
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The menu item ID carries the track position. onContextItemSelected reads it back
				// through getItemId.
				menu.add(CONTEXT_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices with telephony, matching the check in
			// setAsRingtone.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(CONTEXT_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(CONTEXT_NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(CONTEXT_ALARM_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(CONTEXT_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track position
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();

			// Check if track info group was selected
			if (groupId == CONTEXT_TRACK_INFO_GROUP)
			{
				if (playlist != null)
				{
					// Check if the current item still exists
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						// Show the track info for the selected item
						pendingTrackItem = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}

			// Only some of the actions are logged
			boolean logEvent = false;
			switch (groupId)
			{
				// Check if ringtone group was selected
				case CONTEXT_RINGTONE_GROUP:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetSound(REQUEST_SET_RINGTONE, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
					break;

				// Check if notification group was selected
				case CONTEXT_NOTIFICATION_SOUND_GROUP:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetSound(REQUEST_SET_NOTIFICATION, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
					}
					break;

				// Check if alarm group was selected
				case CONTEXT_ALARM_SOUND_GROUP:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetSound(REQUEST_SET_ALARM, position);
						else
							requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
					break;

				// Check if share group was selected
				case CONTEXT_SHARE_GROUP:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null)
							{
								String textToShare = buildNowPlayingText(trackItem);
								if (textToShare.length() == 0)
									textToShare = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, textToShare);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;

				// Download the track and play it when done
				case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code. With flags 0, asking
							// again for an equal intent (same action, component and request code)
							// returns the existing one with its old extras, so a later download
							// would play the earlier track.
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = trackItem.title;

							// Create the intent that plays the track once downloaded
							Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119435_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.ElraRia.extra.TITLE", title);
							Intent loadIntent = Audio119435_PlaylistManager.createLoadIntent(this, "Audio119435_playlist.json");
							// The load intent gets its own code too, so it never matches the
							// PendingIntent made for an earlier download.
							playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (pendingIntent != null)
							{
								// When bound, the cache service is called directly. Otherwise the
								// same data is sent in a start intent, so the download works
								// either way.
								if (cacheService != null)
									cacheService.downloadWithOptions(trackItem.uri, false, true, pendingIntent);
								else
								{
									// Ask the cache service to download the track
									Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								logEvent = true;
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Download the track
				case CONTEXT_DOWNLOAD_GROUP:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
								cacheService.downloadFile(trackItem.uri);
						}
					}
					break;

				// Cancel the download
				case CONTEXT_CANCEL_DOWNLOAD_GROUP:
					if (playlist != null && cacheService != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
							cacheService.cancelDownload(trackItem.uri);
					}
					break;

				// Play the track
				case CONTEXT_PLAY_GROUP:
				case CONTEXT_PLAY_UNKNOWN_GROUP:
					playTrackAt(position);
					logEvent = true;
					break;

				// Pause the current track
				case CONTEXT_PAUSE_GROUP:
					// Pause and stop act only on the current track of our playlist while the
					// service holds it.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				// Stop the current track
				case CONTEXT_STOP_GROUP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Reset the track position
				case CONTEXT_RESET_GROUP:
					if (audioService != null && playlist != null)
					{
						boolean needRedraw = false;
						// The current track is sought to 0 in the player and in the cache. Any
						// other track has only its cached position reset, which needs the cache
						// service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemPosition(playlist.getUri(position), 0);
							needRedraw = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemPosition(playlist.getUri(position), 0);
							needRedraw = true;
						}
						if (needRedraw)
						{
							// Tell the list to rebuild itself
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Delete the downloaded file
				case CONTEXT_DELETE_DOWNLOAD_GROUP:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							if (cacheService == null)
							{
								Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
								startService(cacheIntent);
							}
							else
								cacheService.deleteCachedFile(trackItem.uri);
						}
					}
					break;

				// Let the parent class handle anything else
				default:
					return super.onContextItemSelected(item);
			}
			if (logEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOnActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Start animating refresh progress?
		if (needRefreshAction)
		{
			// The item is kept so the refresh animation can reach it. A start requested before the
			// menu existed begins here.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call superclass
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL checks the "off" entry; any other mode checks "on".
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
				switch (repeatMode)
				{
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean status;

		// Check which menu item was selected
		switch (item.getItemId())
		{
			// Show currently played track in list
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				status = true;
				break;

			// Refresh the playlist
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				status = true;
				break;

			// Set repeat mode all
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					status = true;
					break;
				}
				status = false;
				break;

			// Set repeat mode off
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					status = true;
					break;
				}
				status = false;
				break;

			// Set repeat mode single
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					status = true;
					break;
				}
				status = false;
				break;

			// Share the currently playing media
			case R.id.share:
			{
				String textToShare = "";
				if (audioService != null && audioService.hasTrack())
				{
					// Include the track title if present
					String title = audioService.getNowPlayingText();
					// The "no track" placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						textToShare = getString(R.string.listening_to, title);

					// Include media source if present
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (textToShare.length() > 0)
							textToShare += " ";
						textToShare += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					textToShare = buildNowPlayingText(playlist.getCurrentItem());
				if (textToShare.length() == 0)
					textToShare = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));

				// Present user with target chooser
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(sharingIntent);
				status = true;
				break;
			}

			// Set shuffle mode off
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle entries return false, so the superclass also receives them.
				status = false;
				break;

			// Set shuffle mode on
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				status = false;
				break;

			// Stop the currently playing track
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				status = true;
				break;

			default:
				status = false;
				break;
		}
		return status || super.onOptionsItemSelected(item);
	}

	/** Starts the expansion of the playlist in the PlaylistManager service */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ElraRia.Audio119435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119435_PlaylistManager.class);

		// Make a PlaylistExpander for a Playlist with the required fields
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		// Set the ID string used to save to persistent storage
		builder.id = "Audio119435/playlist_94";

		// Set the playlist source
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		// Get the shuffle mode
		builder.shuffleMode = getShuffleMode();

		// Get the repeat mode
		builder.repeatMode = getRepeatMode();

		// Set the playlist ID as the class name of the activity
		builder.id = getClass().getName();

		// Set the playlist
		Audio119435_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set the intent members
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119435_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119435_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119435_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119435_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119435_playlist.json");
		// The manager is asked to save the result after expanding, using the same file name that
		// loadPlaylist reads.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/** Starts the loading of the playlist from the PlaylistManager service */
	private void loadPlaylist(long validityMillis)
	{
		Intent intent = new Intent("com.ElraRia.Audio119435.PlaylistManager.action.LOAD", null, this, Audio119435_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119435_playlist.json");
		// The maximum age is passed on as given. onCreate uses a day or 0, and onRestart uses a
		// day.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", validityMillis);
		startService(intent);
	}

	/** Saves the playlist with the PlaylistManager service */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ElraRia.Audio119435.PlaylistManager.action.SAVE", null, this, Audio119435_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119435_playlist.json");
		Audio119435_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Start the refresh progress (until stopRefreshAnimation() is called) */
	private void startRefreshAnimation()
	{
		// refreshInProgress means a start is waiting for the menu item. It drops to false once the
		// item exists, and that flag is what is saved in the bundle.
		if (refreshItem != null)
		{
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			refreshInProgress = false;
		}
		else
		{
			// Flag we need to start progress when the menu is created
			refreshInProgress = true;
		}
	}

	/** Stop the refresh progress */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshInProgress = false;
	}

	/**
	 * Refreshes the state of media player related UI
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on every call because onStop nulls seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Initialize UI
		if (seekBar != null)
		{
			// If the service is playing our playlist
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				// If there is a current track
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Update the displayed track name
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// If we have a position
					int start = audioService.getPosition();
					if (start != -1)
					{
						// Update the widget and current time
						seekBar.setProgress(start);
						setCurrentTime(TimeFormatter.format(start));
					}

					// Else no position
					else
					{
						// Reset widget and current time
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Update the displayed track duration
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as "0:00".
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// If still playing, schedule the callback
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// Let the user seek with the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only respond to user actions
						if (fromUser && audioService != null)
						{
							// If the service is playing the current playlist
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							// Always update the time
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Update play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Else the service is not playing our playlist
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Update play button and reset times
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			// Update the displayed track name
			setTrackTitle(getString(R.string.no_track));

			// Stop time blink if it's on
			stopTimeBlink();

			// Update list to hide playing indicator
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/** Starts blinking the current time */
	private void startTimeBlink()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	/** Stops time blink if it's on */
	private void stopTimeBlink()
	{
		// Blinking is stopped only once the time view is known, and then the view is forced
		// visible.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the shuffle mode that the user has selected
	 * @return Playlist.ShuffleMode containing user preference for shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// When preferences are available this never returns null, because a missing entry defaults
		// to SEQUENTIAL. The playlist and service fallbacks apply only when no preferences object
		// is returned.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null)
		{
			// Then try and get it from the playlist
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;

			// Else try and get it from the audio service
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();

			// Else set default sequential playback mode
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the new user shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification)
	{
		if (playlist != null)
		{
			// Then set the new shuffleMode
			playlist.shuffleMode = shuffleMode;

			// If setting to shuffle mode
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// If audio service has a playlist
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			// Then set the new shuffleMode
			servicePlaylist.shuffleMode = shuffleMode;

			// If setting to shuffle mode and the service has a different playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		// Update shuffle mode indicator
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle state for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The shuffle mode is stored under "PLAYLIST_MODE". loadSavedShuffleMode reads the
				// same key, so change both together.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Inform user
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}

	/**
	 * Sets shuffle mode indicator to current setting
	 * @param shuffleMode Shuffle mode to show
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns the repeat mode that the user has selected
	 * @return Playlist.RepeatMode containing user preference for repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null)
		{
			// Then try and get it from the playlist
			if (playlist != null)
				repeatMode = playlist.repeatMode;

			// Else try and get it from the audio service
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();

			// Else set default off mode
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Sets the new user repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// Update repeat mode indicator
		updateRepeatIndicator(repeatMode);

		// Save the repeat state for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The key read back by loadSavedRepeatMode. commit writes synchronously, so the
				// value is on disk before the next getRepeatMode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Inform user
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}

	/**
	 * Sets repeat mode indicator to current setting
	 * @param repeatMode Repeat mode to show
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Returns the preferences used to store playlist state */
	private SharedPreferences getPrefs()
	{
		// A named preferences file, separate from the per-activity file that saveListState and
		// restoreListScroll use through getPreferences.
		return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved shuffle mode
	 * @return Playlist.ShuffleMode containing user preference for shuffle mode or null if there are no preferences
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// The stored string must be an enum constant name. Renaming a constant makes valueOf throw
		// IllegalArgumentException for values saved earlier.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Returns the saved repeat mode
	 * @return Playlist.RepeatMode containing user preference for repeat mode or null if there are no preferences
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// Same rule as the shuffle mode: a stored name that no longer matches a RepeatMode
		// constant throws.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Refresh the list view
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119435));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the saved list scroll state
		restoreListScroll();

		// If playlist is valid
		if (playlist != null && audioService != null)
		{
			// If a track should be auto-played
			if (autoPlayTrack >= 0)
			{
				// Is audio service playing the new list?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist, so a track already playing is not interrupted. The requested index is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
					return;

				// Is audio service playing the new list?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Shows either the play or the pause button
	 * @param playing If true, show the pause button, else the play button
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while the service is actually playing our playlist. Any
		// other list is shown as not playing.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/** Shows a toast with a custom string to inform the user of a track title or status */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Create a toast if needed
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Receives the callbacks from the audio player service to update the play button, seek bar, etc. UI elements
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Is callback coming from our playlist?
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds our playlist, so another list's
			// state never changes this screen.
			if (!isCurrentPlaylistPlaying())
				return;

			// Check for state changed notifications
			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				// A missing state extra or an unknown name makes valueOf throw, so the service
				// must always send a PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Buffering
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// Playback has stopped
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop the title is cleared, except when the "no track" placeholder is
						// already shown.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playback has started
					case Playing:
						// Refreshing the whole UI here also restarts the once-a-second progress
						// loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					// Playback has been paused
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// Update the playing indicator in the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			// Check for position changed callbacks
			else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}

			// Else check for text information update notification
			else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newStatusText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

				// If there is no text, show no track
				if (newStatusText == null || newStatusText.length() == 0)
					newStatusText = getString(R.string.no_track);

				// Else if playback is stopped, clear the text
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					newStatusText = "";

				setTrackTitle(newStatusText);
			}

			// Else check if there was an error
			else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action) &&
					"com.ElraRia.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int itemId = v.getId();
			if (itemId == R.id.play)
			{
				if (audioService != null)
				{
					// Set the playlist and start playing the current track
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index of our playlist is sent, or 0 when there is no playlist.
					intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (itemId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (itemId == R.id.prev)
			{
				// Play the previous track
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (itemId == R.id.next)
			{
				// Play the next track
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (itemId == R.id.indicator_shuffle)
			{
				// Set shuffle mode on or off
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (itemId == R.id.indicator_repeat)
			{
				// Toggle repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode)
				{
					// Off, repeat the current track
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					// One track, repeat all tracks
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					// All tracks, turn repeat off
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the playback time text string, next to the SeekBar
	 * @param time String containing the timecode
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the playback total time text string, next to the SeekBar
	 * @param time String containing the timecode
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the track title text
	 * @param title String containing the track title
	 */
	private void setTrackTitle(String title)
	{
		// Remember the track title
		statusText = title;

		// Set the title in the view
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Receives the callbacks from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Shows an alert dialog with a message and buttons that call the passed listeners */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancel)
	{
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.yes, callback).setNegativeButton(android.R.string.no, callback).setOnCancelListener(cancel).create().show();
	}

	/** Generates the message to share for a track */
	private String buildNowPlayingText(AudioItem item)
	{
		String textToShare = "";

		// If we were passed an audio item
		if (item != null)
		{
			// If it has a title
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Append album, artist and year in parens (if present)
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				// A title gets album, artist and year in parentheses when present. For example
				// "T", album "A", year "Y" gives "T (A, Y)", and artist "B" alone gives "T (B)".
				final boolean isAlbum = (album != null && album.length() > 0);
				final boolean isArtist = (artist != null && artist.length() > 0);
				final boolean isYear = (year != null && year.length() > 0);
				if (isAlbum || isArtist || isYear)
				{
					title += " (";
					if (isAlbum)
					{
						title += album;
						if (isArtist)
							title += ", " + artist;
						if (isYear)
							title += ", " + year;
					}
					else if (isArtist)
					{
						title += artist;
						if (isYear)
							title += ", " + year;
					}
					else if (isYear)
						title += year;
					title += ")";
				}

				// If there is a link, append it
				if (item.isRemote())
					textToShare = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					textToShare = title;
			}

			// Else we have no title
			else
			{
				// If the item has a URI
				final String url = item.uri;
				if (url != null && url.length() > 0)
					textToShare = item.uri;
			}
		}

		return getString(R.string.listening_to, textToShare);
	}

	/** Creates the track info dialogs */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Inflate the track info view
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Create the track info dialog
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int whichButton)
					{
						// Closing by button or by cancel both clear the flag, so the dialog is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
			{
				// Create an indeterminate progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Link the cancel action to stopping the infoTask
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cancelling acts only while a fetch is running; it then clears the fetch
						// fields and removes the dialog.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	/** Fills the track info fields from the item and its stream metadata */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		String shoutcastText;
		// Compared by identity: only the shared DownloadResult.empty() instance, or null, counts
		// as having no stream metadata.
		if (result != null && result != DownloadResult.empty())
		{
			// Create title string with metadata title
			String newline = System.getProperty("line.separator");
			// With metadata the stream song title goes under the item title after a blank line,
			// for example "Station", blank line, "Song". An empty song title keeps the item title
			// alone.
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

			// Create track info shoutcast lines
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked, so those sections are hidden for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog
	 * @param item Item that was long pressed
	 * @param result Stream metadata of the item
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// The fetch fields are cleared at once. The dialog work is posted to the main handler so
		// it runs through the UI thread's queue.
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Hide the progress dialog
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// Fill the track info and show the dialog
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns <code>true</code> if the URL is different from the last one whose status could not be read
	 * @param url The stream's URL
	 * @return Returns <code>true</code> if the URL is different from the last one whose status could not be read
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		// A null URI returns false, so such an item shows its info without stream metadata.
		return url != null && !url.equals(lastBadUrl);
	}

	/** Returns true if the cached file exists on disk */
	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is null or empty. The file is
		// checked only after those guards.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		// Start playing the track that the user chose
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Check if the service is currently playing our list
	 * @return <code>true</code> if the service is playing the current list
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		// "Playing" here means the service holds the same playlist. Audio may be paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns true if the app can write system settings (ringtone, etc.)
	 */
	private boolean canWriteSettings()
	{
		// Before Android M, WRITE_SETTINGS is granted at install, so there is nothing to ask at
		// runtime.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Returns true if this device has a phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE hides the
		// ringtone option.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Check if the external storage is mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks the storage permission and sets the sound
	 * @param requestPermission The request code to use in the permissions request dialog
	 * @param position Zero-based index of the track in the list
	 */
	private void checkPermissionAndSetSound(int requestPermission, int position)
	{
		// Set the pending request ID and track index. These are checked when the permission is granted.
		pendingRequestCode = requestPermission;
		// Stored before any request so the permission callbacks and the rationale dialog can
		// finish the action later.
		pendingPosition = position;

		// Request the storage permission if not yet granted
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId)
					{
						switch (buttonId)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode as it stands when the user taps. A
								// cancel or negative answer clears it instead.
								ActivityCompat.requestPermissions(Audio119435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;

							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the pending request
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}

			// Else just request the permission and receive callback
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestPermission);
			return;
		}

		// The permission has already been granted, so do the request and clear the pending request
		switch (requestPermission)
		{
			case REQUEST_SET_RINGTONE:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The direct path finishes the action at once, so nothing stays pending.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/** Asks the user to grant the write settings permission */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		// Set the pending request ID and track index. These are checked when the permission is granted.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId)
			{
				switch (buttonId)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPosition = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
					{
						// Open the write settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app directly
						// rather than the general list.
						intent.setData(Uri.parse("package:com.ElraRia"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					}

					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancel the pending request
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Monitors the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Is the service playing our playlist (or none)?
				boolean servicePlaylist = true;
				// && binds tighter than ||, so this is false when there is no service, or when the
				// service holds a non-null playlist that is not ours. A service with no playlist
				// counts as playing ours.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					servicePlaylist = false;

				// Get the current modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Load the updated playlist back into our playlist field
				Playlist newPlaylist = Audio119435_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylist(playlist);
					refreshList();

					// Update repeat and shuffle mode
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// Give the playlist to the service
					if (servicePlaylist)
					{
						// servicePlaylist can only be true when audioService is non-null, which is
						// what lets this dereference go unchecked.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			}
			else if ("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, it is built again by expanding.
				expandPlaylist();
			}
			else if ("com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Is the service playing our playlist (or none)?
				boolean servicePlaylist = true;
				// Same rule as the loaded case: false when there is no service, or when the
				// service holds a different non-null playlist.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					servicePlaylist = false;

				// Load the updated playlist back into our field
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio119435_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylist(playlist);
					refreshList();

					// Update repeat and shuffle mode
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Give the playlist to the service
					if (servicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if (!"com.ElraRia.Audio119435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.ElraRia.Audio119435.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING affects
					// this screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

	/** Gives the passed playlist to the service, keeping the service's current track and state */
	private void replacePlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Compared against the activity's own field. When the contents already match, the
				// service's current index is kept as it is.
				if (!servicePlaylist.matches(this.playlist))
				{
					// A playlist that is not the service's is not handed over at all.
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;

					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's current item is looked up in the new list, first by item and
					// then by URI.
					if (index == -1 || !playlist.isValidIndex(index) || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index of -1, or one outside the new list, leaves the current index
					// unchanged.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The playback state is copied from the service, so list indicators match the
				// player.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Task that syncs the cache states with the playlist and the player
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/** Current activity instance */
		Audio119435 activity;

		@Override
		protected Object doInBackground(Object[] param)
		{
			boolean modified = false;
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Check if we can download
				boolean canDownload = NetworkState.isDownloadAllowed();

				// If the media player is active
				if (audioService != null)
				{
					// Is the media player playing the displayed playlist?
					boolean isPlaylistPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// A placeholder item is used when another list is playing. isCurrentItem only
					// matters when our playlist is playing.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					// Traverse the playlist and sync to media player and cache states
					int itemCount = currentPlaylist.size();
					modified = false;
					// The walk stops early once the task is cancelled, and returns whatever
					// modified holds at that point.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean isCurrentItem = trackItem.matches(currentItem);

							// If the item is cached
							if (activity.cacheService.isItemDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// The cached file no longer exists
									if (!activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemCached(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemCached(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									modified = true;
								}

								// Queue downloads or stop items that are no longer playing
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are re-enqueued only when downloading is allowed,
								// and never for live streams.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
										activity.cacheService.downloadFile(trackItem.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// Check if this is the playing file
							if (isPlaylistPlaying && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else
								{
									// An item that is neither playing nor paused keeps its cache
									// state.
									if (!audioService.isPaused())
										continue;
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								modified = true;
							}
						}
					}
				}

				// Else the player is not bound
				else
				{
					int itemCount = currentPlaylist.size();
					modified = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem trackItem = currentPlaylist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (activity.cacheService.isItemDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setItemCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setItemCached(uri, true);
									else
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return modified;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object modifiedObj)
		{
			// If any item was modified, rebuild the list
			Boolean modified = (Boolean) modifiedObj;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receiver for set ringtone service results
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.ElraRia.SetRingtoneService.ERROR".equals(action);
		}
	}
}
