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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so refreshAdapter passes this in all three
 * listener roles.
 */
public class Audio119321 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Data /////////////////////////////////////////////////////////////////////////////
	
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker instance serves every instance of this activity; isParentReachable
	 * asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private Playlist playlist;				// the list of tracks
	/**
	 * Set from the launch intent on a fresh start or from saved state after recreation;
	 * refreshAdapter or onServiceConnected, whichever first has both a playlist and a bound
	 * service, plays it and resets it to -1.
	 */
	private int autoPlayIndex = -1;			// track index to play on load (-1 = none)
	private boolean autoPlayPending = false;			// true if autoplay of the first track was requested
	/**
	 * Chooses between a playlist loaded or expanded by the manager service (true) and one built
	 * synchronously from resource arrays (false); it also decides whether onStop saves the
	 * playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;		// true if the playlist needs to be expanded
	private boolean retainedForConfig;		// true if retaining for configuration change
	
	protected LinearLayoutManager layoutManager;				// layout manager for the playlist RecyclerView
	protected RecyclerView recyclerView;		// the RecyclerView used to display the playlist 
		
	private View trackInfoView;				// view of the track info dialog
	boolean trackInfoShowing;				// true if we're showing the track info dialog
	int trackInfoScrollY;					// track info scroll position
	String trackInfoTitle;					// track info title
	String trackInfoAlbum;					// track info album
	String trackInfoArtist;					// track info artist
	String trackInfoYear;					// track info year
	String trackInfoShoutcast;				// track info shoutcast
	String trackInfoDescription;			// track info description
	/**
	 * A non-null value in saved state means a fetch was under way, so onCreate treats the info
	 * dialog as open and the "getting info" dialog's preparation starts the fetch again.
	 */
	AudioItem pendingItem;				// audio item for which we're getting info
	/**
	 * Held so the progress dialog's cancel handler and onDestroy can cancel the running fetch;
	 * every completion path sets it back to null.
	 */
	TrackInfoTask metadataTask;			// task used for getting the track info
	/**
	 * Written from the download error callback and compared by isNewUrl, so a stream whose status
	 * request failed with a URL or connection error is not asked again; it survives recreation
	 * through the "LastBad7Html" key.
	 */
	volatile String lastBadUrl;				// URL of the last stream whose status page failed
	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the menu has no refresh item;
	 * startProgressUpdates swaps a spinner into it.
	 */
	private MenuItem refreshMenuItem;		// save the refresh menu item so we can start/stop the progress updates
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it once
	 * refreshMenuItem is available, and it is saved across recreation.
	 */
	private boolean progressRunning;		// true if the progress updates should be started once the menu is ready
	private boolean needsRefresh;			// true if we need a refresh menu item
	private String statusText;				// status string (eg, "no track selected")
	
	// Player-specific data (tied to audio service)
	private PlayerType playerType = PlayerType.STREAM;			// the service type to use
	/**
	 * Together with pendingPosition this carries a sound-setting request across the permission
	 * dialogs and the system settings screen; each flow resets both to -1 when it finishes or is
	 * declined.
	 */
	private int pendingRequestCode = -1;		// if waiting for permission to do something, this is the request code
	private int pendingPosition = -1;			// if waiting for permission, this is the track index
	/**
	 * Taken from the binder in onServiceConnected; onStop unbinds but leaves this reference, which
	 * onDestroy clears.
	 */
	private AudioService audioService;		// the AudioService instance (null if not bound)
	private boolean serviceBound = false;	// true if audio service is bound
	/**
	 * Set as soon as bindService is called so a second onStart before the connection arrives does
	 * not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;	// true if service bind requested
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;	// broadcast manager
	private AudioServiceReceiver serviceReceiver;	// receiver for service broadcasts
	private SetRingtoneReceiver ringtoneReceiver;	// receiver for set ringtone service
	private PlaylistManagerReceiver playlistReceiver;	// receiver for playlist manager broadcasts
	
	// Player-specific data (tied to audio cache)
	private AudioCacheService cacheService;		// the AudioCacheService instance
	private boolean cacheBound;				// true if service bound
	private PlaylistLoader playlistLoader;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a background sync
	 * never outlives the visible period.
	 */
	private CacheSyncTask syncTask;			// synchronizes cache info
		
	// Appearance
	int themeId = -1;
	/**
	 * Both colors start as white with alpha 0xdf and are replaced by applyToolbarColors from
	 * onCreate and again whenever a toolbar swatch arrives.
	 */
	private int primaryColor = 0xdfffffff;	// primary color for music controls
	private int accentColor = 0xdfffffff;	// accent color (for shuffle/repeat icons)

	// Options
	private boolean ringtoneEnabled = false;			// true to show "Set as ringtone" context menu item
	/**
	 * Like the ringtone flag above, these flags gate both adding the context menu items and acting
	 * on them in onContextItemSelected.
	 */
	private boolean notificationEnabled = false;		// true to show "Set as notification" context menu item
	private boolean alarmEnabled = false;			// true to show "Set as alarm" context menu item
	private boolean shareEnabled = true;				// true to show "Share" context menu item
	/**
	 * When true, the share item is forced into the action bar with its own icon; when false,
	 * onCreateOptionsMenu removes the share item.
	 */
	private boolean shareInActionBar = true;			// true if you want "Share" shown in action bar

	// Shortcuts to UI widgets
	private SeekBar seekBar;					// seek bar
	private TextView timeCurrentView;			// TextView for track time
	private TextView timeTotalView;			// TextView for track total time
	private TextView trackTitleView;			// TextView for track title
	private ImageButton playButton;				// play button
	private ImageButton pauseButton;				// pause button
	/**
	 * Kept and reused by showToast so a rapid series of shuffle or repeat messages replaces the
	 * shown text instead of queueing many toasts.
	 */
	private Toast toast = null;
	
	private boolean blinkOn = false;		// time indicator blinker
	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to change dialogs and views from there.
	 */
	private final Handler mainHandler = new Handler();			// used to send messages to UI
	private int displayRotation = -1;		// used to keep track of the display rotation
	
	// Overrides ////////////////////////////////////////////////////////////////////////

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
		
	}	// end setContentView()

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Obtained before onStart, which registers all three receivers with this same manager;
		// onStop unregisters them through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119321_activity_title);
		
		// Set the controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar is inflated from a stub; with NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout instead of taking the stub's.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate returns the inflated view, and the stub is hidden only in the case where
			// nothing was inflated.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// Update button shortcuts
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Each control button sends taps to onClick, which tells them apart by view id; any button
		// missing from the layout is skipped rather than wired.
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the recycler, since it is used without a null check here; the
		// adapter is attached later by refreshAdapter once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);		// fixed size keeps scrolling speedy
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Note: we set the adapter later
		
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);
		
		// Becomes true when the info dialog was showing or an info fetch was pending before
		// recreation; it shortens the playlist load age below.
		boolean isOpen;
		if (savedInstanceState != null)
		{
			// Track info dialog
			isOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = isOpen;
			// The key must match the one written in onSaveInstanceState; all restored keys here
			// mirror that method.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				isOpen = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is pushed back into the title view so the label survives a
			// rotation before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// Options menu
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}	// end if (savedInstanceState != null)
		else
			isOpen = false;
		
		// Check intent
		Intent intent = getIntent();
		// The launch intent supplies the autoplay index on a fresh start only; recreated instances
		// read it from the saved state instead.
		if (intent != null)
		{
			// After recreation only a request not yet served comes back, from the saved state, so
			// a rotation does not start the track again.
			autoPlayIndex = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// While the manager service is not loading, this instance decides how to get the playlist;
		// otherwise the manager's running work will deliver it by broadcast.
		if (!Audio119321_PlaylistManager.isLoading(this))
		{
			// A true result routes the playlist through the manager service, which marks the
			// refresh menu item as needed and requests a load of the saved file.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119321_track_types, R.array.Audio119321_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				
				// Load immediately if track info is being shown; otherwise allow a saved playlist up to one day old
				startPlaylistLoad((!trackInfoShowing && !isOpen) ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the same id string used in expandPlaylistFromResources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio119321/playlist_72";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio119321_track_files,
					R.array.Audio119321_track_titles,
					R.array.Audio119321_track_descriptions,
					R.array.Audio119321_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The modes come from the effective settings so the new playlist starts with the
				// stored shuffle and repeat choices.
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				
				playlist = resourceBuilder.build();
				// Attaches or updates the adapter and, if the service is already bound, may start
				// the autoplay track.
				refreshAdapter();
			}
		}
		else
		{
			// The playlist manager is running (or may already have finished)
			if (savedInstanceState == null)
			{
				// On a fresh start the flags are computed here; after recreation they were already
				// restored from the saved state.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119321_track_types, R.array.Audio119321_track_files);
			}
			
			// If the playlist manager is still expanding the playlist, start the progress display
			if (Audio119321_PlaylistManager.isExpanding(this))
			{
				// Starts the spinner now or, when the menu does not exist yet, marks it pending
				// for onCreateOptionsMenu.
				startProgressUpdates();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Manage the content ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		
		final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
		
		// Passing -1 makes applyToolbarColors take the control colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// Read on every start so a changed preference takes effect the next time the screen
		// becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Call bindService so we can get updates
		if (!serviceBound && !bindRequested)
		{
			// The same START intent is used for the playback binding each time; BIND_AUTO_CREATE
			// creates the service if it is not running.
			bindRequested = true;
			Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding the cache service leads to cacheConnection, which merges cache files and
		// launches the sync task.
		if (!cacheBound)
		{
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for broadcasts
		if (serviceReceiver == null)
		{
			// The null check keeps one registration per receiver; onStop unregisters each one and
			// nulls its field, so the next onStart registers it again.
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}
		
		// Register for broadcasts from the set ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// Finally, register for broadcasts from the playlist manager service
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119321.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Updates the controls immediately; onServiceConnected refreshes them again once the
		// binding completes.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-handled playlists react to a restart: EXPANDED status reruns the expansion,
		// SAVED status reloads with a one-day limit, and any other status leaves the playlist as
		// it is.
		if (playlistExpandable)
		{
			AdLoader.reset();
			
			PlaylistStatus status = Audio119321_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}	// end onResume()
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the first fully visible row, the playback state and the current index, which
		// restoreListScroll reads when the adapter is next refreshed.
		saveListScroll();
		retainedForConfig = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
		// starts it again when the screen comes back to a paused track.
		startTimeBlink();
		
		// Save the playlist if necessary
		if (playlistExpandable && !Audio119321_PlaylistManager.isBusy(this))
			savePlaylist();

		// The sync task is cancelled before the cache service is unbound, so the loop checks
		// isCancelled and stops touching that service.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Both binding flags are cleared so the next onStart binds again; the playback service
		// reference itself is kept until onDestroy.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister broadcast receivers
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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
		
		// Clearing these view references makes setTrackTitle and the Stopped handler look them up
		// again on the next visible period.
		trackTitleView = null;
		seekBar = null;
		
		// Removes the spinner and clears progressRunning so a stopped activity does not restart it
		// when the menu is rebuilt.
		stopProgressUpdates();
	}	// end onStop()

	@Override
	public void onDestroy()
	{
		// Any running info fetch is cancelled and its references dropped before the base teardown
		// runs.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}	// end onDestroy()

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is pinned to the action bar and given the share icon; otherwise it is
		// removed from the menu entirely.
		if (shareInActionBar)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Only keep the refresh item if we need it
		if (needsRefresh)
		{
			// Kept so startProgressUpdates can swap a spinner into the item; a start requested
			// before the menu existed is carried out here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
				startProgressUpdates();
		}
		else
		{
			// Without a refresh need the item is removed and the reference cleared, so the spinner
			// methods do nothing.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the current shuffle mode when the menu pops up
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		// Marks the shuffle radio item that matches the effective mode each time the menu opens;
		// SEQUENTIAL maps to "off" and anything else to "on".
		if (submenu != null)
		{
			SubMenu subMenu = submenu.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		// Same for repeat mode
		submenu = menu.findItem(R.id.repeat_mode);
		if (submenu != null)
		{
			final SubMenu subMenu = submenu.getSubMenu();
			if (subMenu != null)
			{
				// Maps the effective repeat mode to its radio item; an unexpected mode falls back
				// to the "off" item.
				final Playlist.RepeatMode effectiveMode = getEffectiveRepeatMode();
				int itemIndex;
				switch (effectiveMode)
				{
				case OFF:
					itemIndex = R.id.repeat_mode_off;
					break;
				
				case ONE_TRACK:
					itemIndex = R.id.repeat_mode_single;
					break;
				
				case ALL_TRACKS:
					itemIndex = R.id.repeat_mode_all;
					break;
				
				default:
					itemIndex = R.id.repeat_mode_off;
					break;
				
				}
				final MenuItem item = subMenu.findItem(itemIndex);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// Decides the return value: cases that clear it pass the item on to the base class as
		// well.
		boolean recognized = true;
		switch (id)
		{
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);	// null = don't show toast message
			recognized = false;
			break;
		
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);	// null = don't show toast message
			recognized = false;
			break;

		// Each repeat choice needs a loaded playlist; without one the item is left to the base
		// class.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				recognized = false;
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				recognized = false;
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				recognized = false;
			break;
		
		// Share text is built in order of preference: what the service is playing, then the
		// selected playlist item, then a generic line naming the theme.
		case R.id.share:
			{
				// Share the currently-playing item if possible
				String text = "";
				
				// For a service with a track, the text is "listening to" plus the now-playing text
				// unless that text is the no-track placeholder, and the URI is appended for a
				// remote item.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Share the selected item
					text = describeItem(playlist.getCurrentItem());
				}
				
				// Empty text means none of the sources produced anything, so the fallback names
				// the resolved theme.
				if (text.length() == 0)
					text = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
			break;			
		
		// This item only ever shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		// The scroll position is saved before the manager is asked to expand the resource arrays
		// again, so refreshAdapter can return to it when the expanded list arrives.
		case R.id.refresh:
			// The user requested an updated list; save our current spot and expand again
			saveListScroll();
			expandPlaylistFromResources();
			
			getEventName();
			getActivityTitleForAnalytics();
			break;
		
		// Stop is sent as an intent to the bound service's own class using its stop action; with
		// no bound service nothing happens.
		case R.id.stop:
			// Stop current playback
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			break;
			
		default:
			recognized = false;
			break;
			
		}
		
		return recognized || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// No menu entries are added for an invalid position or a missing playlist.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			// Every entry carries the track position as its item id, and its group id selects the
			// action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected
			// uses the same numbers.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtone is only offered on devices that report a phone radio.
		if (ringtoneEnabled && isCellularPhone())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
		if (notificationEnabled)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
		if (alarmEnabled)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateItemContextMenu; -1 leaves the item to
		// the base class.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			// Group 6 stores the item and shows the progress dialog; preparing that dialog starts
			// the fetch, whose result opens the info dialog.
			if (groupId == 6)
			{
				// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			
			// Only the actions that start playback or a download-and-play set this flag.
			boolean logEvent = false;
			switch (groupId)
			{
			// Each sound group first needs the write-settings permission: with it the flow goes
			// straight to the storage permission step, and without it the settings screen is
			// offered first and the flow resumes in onActivityResult.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;
				
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;
				
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;
				
			// The shared text uses describeItem, falling back to the generic theme line when the
			// description is empty; a missing item or playlist only shows an error toast.
			case 4:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String describeItem = describeItem(audioItem);
							if (describeItem.length() == 0)
								describeItem = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;
				
			// Download-and-play applies only to downloadable, non-live items; the play request is
			// wrapped in a PendingIntent and handed to the cache service as the action to run once
			// the download finishes.
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code, because the platform
						// reuses an existing PendingIntent whose intent and code match and would
						// then keep its old extras.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119321_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.ElraRia.extra.TITLE", title);
						// A pending load request for the saved playlist file travels with the play
						// request as an extra.
						Intent loadIntent = Audio119321_PlaylistManager.createLoadIntent(this, "Audio119321_playlist.json");
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the autoplay PendingIntent
							// attached.
							if (cacheService != null)
								cacheService.downloadWithOptions(audioItem.uri, false, true, service);
							else
							{
								Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							logEvent = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
				
			// Download-only follows the same direct-or-intent split without any autoplay extra;
			// live streams and non-downloadable items are ignored.
			case 12:
				// Download only
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							cacheService.downloadFile(audioItem.uri);
					}
				}
				break;
				
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
				
			// Both of these groups start playback of the selected track.
			case 14:
			case 15:
				playTrack(trackIndex);
				logEvent = true;
				break;
				
			// Pause and stop apply only when the service is playing this playlist and the chosen
			// row is its current track; any other row is ignored.
			case 16:
				// Pause
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				// Stop
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// Rewind on the current track seeks the service to 0 and resets the cached position;
			// on another track only the cached position is reset, which needs the cache service.
			case 18:
				// Rewind
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					
					// The list is redrawn only when a position was reset, so rows can show the new
					// state.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			// Deleting the cached copy uses the bound service when present, else a DELETE intent
			// to the cache service.
			case 19:
				// Delete cached version
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							cacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;
				
			// Unknown groups go to the base class instead of returning true.
			default:
				return super.onContextItemSelected(item);
			}
			
			if (logEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
			
			return true;
			
		}	// end if (trackIndex != -1)
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0)
			return;
		
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Once autoplay has been consumed this is -1, so a rotation after playback started does
		// not replay the track.
		savedInstanceState.putInt("AutoPlayTrack", autoPlayIndex);
		
		// The pending item is written only when non-null, so a missing key restores as null and no
		// fetch is resumed.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate restores 0.
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change retention; onPause clears the flag again.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" label.
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119321_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Every section of the info dialog is filled from the trackInfo fields; a section's
		// heading, divider line and text are shown only when its value is non-empty and hidden
		// otherwise.
		if (id == DIALOG_TRACK_INFO)
		{
			if (trackInfoShowing && trackInfoView != null)
			{
				// First the title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or null title is replaced by the "no title" string rather than hiding
				// the title.
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Trace: an artist of "" hides the heading, the line and the text; a value of "X"
				// shows all three with text "X".
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}				

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				// The server section holds the multi-line status text built by
				// showTrackInfoDialog; it is empty for local tracks, so the section stays hidden
				// for them.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}				
				
				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// We need to wait for view to materialize before we can scroll
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The restored scroll offset is applied in a posted runnable because the
						// scroll view has no laid-out content yet while the dialog is being
						// prepared.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}	// end if (scrollView != null)
						
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}				
			}
		}	// end if (id == DIALOG_TRACK_INFO)
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Preparing this dialog is what starts the fetch, so every time it is shown, including
			// after recreation, the pending item is fetched anew.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams ask the stream server for status; a URL that matches lastBadUrl
				// skips the request and opens the dialog with the empty result.
				if (item.type.isLiveStream())
				{
					// Live streams get their info from the server
					if (isNewUrl(item.uri))
					{
						// The item is stored again so a recreation during the download resumes it
						// through the saved state.
						pendingItem = item;
						Downloader.DownloadListener callback = new Downloader.DownloadListener()
						{
							@Override
							public void onDownloaded(DownloadResult result)
							{
								showTrackInfoDialog(item, result);
							}

							@Override
							public void onError(String url, int code)
							{
								// An unreachable server (-1) or a malformed URL (-3) is kept, so
								// that stream is not asked again.
								if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION)
								{
									lastBadUrl = url;
								}
							}
						};
						// The task is kept in metadataTask so the progress dialog's cancel handler
						// can stop it.
						Downloader shoutcastTask = new Downloader(callback);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}
					// The empty result makes showTrackInfoDialog leave the server section out.
					showTrackInfoDialog(item, DownloadResult.empty());
					return;
				}
				
				pendingItem = item;
				// Local and remote files share one listener, which fills the fields from the tags
				// and opens the info dialog.
				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo trackInfo)
					{
						// The task reference and pending item are cleared before the result dialog
						// opens. Without tags (null) the artist, album and year are cleared, and
						// an empty server text hides the server section.
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = item.title;
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// Asset paths are joined to the playlist folder. Trace: folder "music" and uri
				// "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					metadataTask = assetTask;
					try
					{
						String filename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						// openFd throws IOException when the asset cannot be opened, which leads
						// to the catch block.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						
						metadataTask = null;
						pendingItem = null;
						// On failure the dialog still opens with a null result, so it shows the
						// title and description with every other section hidden.
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfoDialog(item, null);
								}
							});
						}
						return;
					}
				}
				
				// Remote item
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				// Items that are neither live streams nor assets are fetched by URI in a
				// background task.
				metadataTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}	// end if (item != null)
			
			// The track info was pending but the user may have cancelled it meantime
			if (mainHandler != null)
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and a message shown from a posted runnable.
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio119321.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}	// end if (id == DIALOG_GETTING_TRACK_INFO)
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog with OK or by cancelling clears the showing flag, so
						// a later recreation does not reopen it.
						trackInfoShowing = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}
				})
				.create();
		}
		break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog setDialog = new ProgressDialog(this);
			dialog = setDialog;
			setDialog.setMessage(getString(R.string.getting_track_info));
			setDialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog; because removeDialog discards it,
			// the next showDialog builds a new one and reads pendingItem again.
			setDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
					
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		}
			break;

		default:
			// Unknown ids go to the base class.
			dialog = super.onCreateDialog(id); 
			break;
		
		}

		return dialog;
	}

	// Methods //////////////////////////////////////////////////////////////////////////

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void expandPlaylistFromResources()
	{
		// Expansion runs in the manager service: an empty playlist is placed in the manager's
		// static slot, the service fills it from the resource arrays and saves it, and
		// PLAYLIST_EXPANDED brings it back to PlaylistManagerReceiver.
		Intent intent = new Intent("com.ElraRia.Audio119321.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119321_PlaylistManager.class);
		
		// Prepare a new playlist builder that the background service will fill
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The id and modes match the ones used for a synchronously built playlist, so playlist
		// comparisons see both as the same list.
		builder.id = "Audio119321/playlist_72";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.ownerClassName = getClass().getName();
		
		Audio119321_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119321_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119321_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119321_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119321_track_types);
		// The same file name is used by savePlaylist, startPlaylistLoad and the download-and-play
		// load intent.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119321_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		// The spinner runs until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status.
		startProgressUpdates();
	}
	
	private boolean isNewUrl(String currentUrl)
	{
		// Returns true for any non-null URL different from lastBadUrl; null returns false, so a
		// live item with no URI goes straight to the empty result.
		if (currentUrl != null && !currentUrl.equals(lastBadUrl))
		{
			return true;
		}
		else
			return false;
	}
	
	// Starts the given track in the audio service
	private void playTrack(int trackIndex)
	{
		// The index is set on the activity's playlist first, so it is already current when the
		// playlist is handed to the service.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and the service
		// reference exists; otherwise only the index changes.
		if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
		{
			// The service receives this playlist and the index extra before the PLAY intent, so it
			// plays from the list shown here.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view reference makes the next title update look the view up again.
			trackTitleView = null;
			// If the binding was lost, the same intent is used to bind, and onServiceConnected
			// refreshes the controls instead of this method.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	// Returns true if the audio service is playing this activity's playlist
	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the playlist exist and the service holds the same
		// playlist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Runs off the main thread to bring each playlist item's cache record in line with the files
	 * on disk and with the service's playback state; the activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<String, Void, Boolean>
	{
		Audio119321 activity;
		
		@Override
		protected final Boolean doInBackground(String... params)
		{
			boolean changes = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Queued downloads are started only when the network state permits downloading.
				boolean meteredOK = NetworkState.isDownloadAllowed();
	
				if (activity.audioService != null)
				{
					// Coordinate the cache states with the playing item
					boolean servicePlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder item is compared instead
					// of the service's current item.
					AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int nbrItems = currentPlaylist.size();
					for (int i = 0; i < nbrItems && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String audioFilename = item.uri;			// source ID
							
							boolean currentIndex = item.matches(currentItem);
							// Only items the cache service reports as downloaded are checked
							// against the file system.
							if (activity.cacheService.isItemDownloaded(audioFilename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(audioFilename);
								if (cacheItem.cached)
								{
									// A cached file counts as present only when the file name is
									// non-empty and the file exists. When that fails, an
									// available item is marked unavailable.
									boolean localFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
									if (!localFileExists)
									{
										activity.cacheService.setItemCached(audioFilename, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED record is marked cached when its file exists
									// and reset to NONE when it does not; either way the list
									// counts as changed.
									boolean localFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
									if (localFileExists)
										activity.cacheService.setItemCached(audioFilename, true);
									else
										activity.cacheService.setItemStatus(audioFilename, CacheItem.CacheState.NONE);
									changes = true;
								}
								// This state comes from the record fetched above, so the queue and
								// stale-playback checks below use the status read before this
								// pass's updates.
								CacheItem.CacheState cacheStatus = cacheItem.state;
								
								// Trace: a QUEUED, downloadable, non-live item with downloads
								// allowed gets downloadFile; a PLAYING or STREAMING item that is
								// not the service's current track is set to STOPPED.
								if (meteredOK && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									// Start downloading queued items
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
									&& (!servicePlaying || !currentIndex))
								{
									// The item is not the current track or the service isn't playing this list
									activity.cacheService.setItemStatus(audioFilename, CacheItem.CacheState.STOPPED);
									changes = true;
								}
							}
							
							// Set current flags for the playing item
							if (servicePlaying && currentIndex)
							{
								// The current item gets PLAYING for a local file, STREAMING while
								// the service streams, or PAUSED; any other service state leaves
								// it unchanged.
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setItemStatus(audioFilename, !activity.audioService.isStreaming()
										? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
									changes = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(audioFilename, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}	// end for (each item)
				}
				else
				{
					// Audio service is not bound; only check the cached files
					int nbrItems = currentPlaylist.size();
					// Without a bound playback service only the file-existence checks run;
					// playback states are left as they are.
					for (int i = 0; i < nbrItems && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String audioFilename = item.uri;			// source ID
							if (activity.cacheService.isItemDownloaded(audioFilename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(audioFilename);
								if (cacheItem.cached)
								{
									boolean localFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
									if (!localFileExists)
									{
										activity.cacheService.setItemCached(audioFilename, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean localFileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
									if (localFileExists)
										activity.cacheService.setItemCached(audioFilename, true);
									else
										activity.cacheService.setItemStatus(audioFilename, CacheItem.CacheState.NONE);
									changes = true;
								}
							}
						}
					}	// end for (each item)
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// The result tells onPostExecute whether any record changed.
			return Boolean.valueOf(changes);
		}
		
		@Override
		protected final void onPostExecute(Boolean changes)
		{
			// The list is redrawn only for an uncancelled task that changed a record.
			if (!isCancelled() && changes && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	
	// Playlist modification ////////////////////////////////////////////////////////////
	
	private void savePlaylist()
	{
		// Send the current playlist to the playlist manager for saving
		Intent intent = new Intent("com.ElraRia.Audio119321.PlaylistManager.action.SAVE", null, this, Audio119321_PlaylistManager.class);
		// The playlist goes to the manager through its static slot just before the SAVE intent,
		// since the intent carries only the file name.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119321_playlist.json");
		Audio119321_PlaylistManager.setCurrentPlaylist(playlist); 
		startService(intent);
	}	// end savePlaylist()
	
	private void startPlaylistLoad(long timeframe)
	{
		Intent intent = new Intent("com.ElraRia.Audio119321.PlaylistManager.action.LOAD", null, this, Audio119321_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119321_playlist.json");
		// The manager treats the file as usable only within this age; the result arrives as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", timeframe);
		startService(intent);
	}	// end startPlaylistLoad()
	
	// Applies the playlist to the service when the service already has one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded or expanded playlist to the service while keeping the service's
		// current track selected in it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// A service playlist that matches the activity's needs no index fix; otherwise it
				// must be the same playlist as the new one, or the service keeps its own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// Find the service's track in the new playlist
					int serviceTrack = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it is valid in the new list and points
					// to the same item; otherwise the item is searched for by identity and then by
					// URI.
					if (serviceTrack == -1 || !newPlaylist.isValidIndex(serviceTrack) || !AudioItem.areSame(newPlaylist.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Trace: the service is at index 3 on item X and the new list has X at
							// 5; index 3 holds another item, so indexOf finds 5 and that becomes
							// current.
							serviceTrack = newPlaylist.indexOf(item);
							if (serviceTrack == -1)
								serviceTrack = newPlaylist.indexOfUri(item.uri);
						}
						else
							serviceTrack = -1;
					}
					
					// An index not found (-1) or out of range leaves the new playlist's own
					// current index.
					if (newPlaylist.isValidIndex(serviceTrack))
						newPlaylist.setCurrentIndex(serviceTrack);
				}
				// The new playlist takes on the service's playback state so the list can draw the
				// right play state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever the service is bound and the new playlist exists, even when the
			// service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private void refreshAdapter()
	{
		// Nothing happens before the views exist.
		if (recyclerView == null)
			return;
		
		// The adapter is created on the first call and afterwards only given the new playlist, so
		// its listeners stay wired.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119321));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Returns to the row saved by saveListScroll, or the top when none was saved.
		restoreListScroll();
		
		// If this playlist was already loaded, start playback right away
		if (playlist != null && audioService != null)
		{
			// Autoplay needs both the playlist and a bound service here; if either is missing,
			// onServiceConnected performs it later.
			if (autoPlayIndex >= 0)
			{
				boolean newList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays when the service is stopped, or when it is paused on a different playlist.
				// Trace: paused on this same list, so nothing starts, yet the index is still
				// consumed.
				if (audioService.isStopped() ||
					audioService.isPaused() && !newList)
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean newList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !newList)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	// Shuffle and repeat
	//
	// The shuffle and repeat settings are kept in shared preferences and in the playlist
	// objects of the activity and the service.
	
	// Gets the preferences object we store things in
	private SharedPreferences getPrefs()
	{
		// A private preferences file holding the shuffle and repeat keys, separate from the
		// activity preferences that store the list scroll.
		return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}
	
	// Preference names
	private final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	// Returns the shuffle and repeat states from the preferences, the displayed playlist or the service, whichever is available
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// The stored preference wins, defaulting to SEQUENTIAL when no key is stored; the
		// playlist, the service and SEQUENTIAL are fallbacks in that order.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	// Loads saved shuffle/repeat states from shared preferences
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// ShuffleMode constant.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// The same rule holds for repeat: the stored name must be a RepeatMode constant, and OFF
		// is the default when no key is stored.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Selecting shuffle reorders the activity's playlist; returning to sequential only changes
		// the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when it does not match the activity's, so a
			// service holding the activity's playlist is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.matches(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so the next getEffectiveShuffleMode reads the new
				// value.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service gets the mode through its setter and the activity's playlist through its
		// field; both are updated when present.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		// The icon and the stored preference change even with no playlist or service, so the
		// choice applies to the next playlist built.
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// Sequential shows the shuffle image tinted with the accent color; shuffle keeps the
			// current image and tints it with the primary color.
			int theColor = accentColor;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				theColor = accentColor;
				break;
				
			case SHUFFLE:
				theColor = primaryColor;
				break;
				
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleButton.setColorFilter(theColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			// Off and all-tracks show the plain repeat image and one-track shows the repeat-one
			// image; off uses the accent color and the others use the primary color.
			int theColor = accentColor;
			
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				theColor = accentColor;
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				theColor = primaryColor;
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				theColor = primaryColor;
				break;
				
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
			}
			
			repeatIndicator.setColorFilter(theColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}	// end if (repeatIndicator != null)
	}
	
	// Scrollbar position ///////////////////////////////////////////////////////////////
	
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// NO_POSITION comes back when no row is fully visible, as with an empty list, and is
			// stored as 0.
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPos == RecyclerView.NO_POSITION)
				scrollPos = 0;			// we really just want the top record
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollPos);
					if (playlist != null)
					{
						// The playback state name and current index are stored beside the scroll
						// position when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}	
	
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Rows past the end of a shorter list are left to the layout manager's
			// scrollToPosition.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	// Progress indicator on the refresh menu item
	private void startProgressUpdates()
	{
		boolean pending;
		// With the refresh item available, a spinner replaces its icon at once; without it the
		// request is recorded as pending.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			pending = false;
		}
		else
			pending = true;		// start it once the menu item is available
		progressRunning = pending;
	}
	
	private void stopProgressUpdates()
	{
		// Removing the action view brings the refresh icon back; the pending request is cleared
		// too.
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressRunning = false;
	}
	
	// Stops the time indicator blinker and shows the current time
	private void startTimeBlink()
	{
		// Stops the blinker and makes the time visible, so the time is never left hidden partway
		// through a blink.
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}	// end startTimeBlink()

	/**
	 * Each run flips the current-time view between visible and invisible; the blinker is started
	 * in the Paused state and stopped for any other.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Connectivity /////////////////////////////////////////////////////////////////////
	
	// Returns true if a cellular phone is available (if this is a tablet without cellular, returns false)
	private boolean isCellularPhone()
	{
		// Defaults to true when no TelephonyManager is available; otherwise any phone type other
		// than NONE counts.
		boolean isPhone = true;
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager != null)
		{
			isPhone = tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return isPhone;
	}
	
	// Returns true if external storage is mounted
	private static boolean isStorageMounted()
	{
		// Setting a sound requires mounted external storage.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Callbacks ////////////////////////////////////////////////////////////////////////
	
	// handle playlist manager service broadcast
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A loaded playlist replaces the current one, takes the effective modes, is synced
			// into the service, shown, and saved straight away.
			if ("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new playlist to the service if it is playing ours (or nothing)
				boolean updateService = true;
				// Worked out against the old playlist before it is replaced: true when the service
				// has no playlist or holds the same one.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;
				
				// The modes are read before the swap, so the stored or previous settings carry
				// over to the loaded list.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				
				// The manager passes the playlist through its static slot; a null slot leaves the
				// current list untouched.
				Playlist newPlaylist = Audio119321_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					// Hook up the new playlist
					refreshAdapter();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					
					// Save the playlist since we made the changes
					savePlaylist();
					
					// The service is given the new object only when it had no list or was on this
					// one, so a different list playing in the service is left alone.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					// Only start blinker if paused
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						// Coming back to a paused track of this playlist restarts the blinking
						// time.
						if (blinker != null)
							blinker.start();
					}
				}	// end if (newPlaylist != null)
				return;
			}
			
			if ("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved playlist could not be loaded; expand it from the resources
				expandPlaylistFromResources();
				return;
			}
			
			if ("com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as a load, except there is no save here, since the expansion request asked
				// the manager to save, and the spinner is stopped even when no playlist arrived.
				boolean updateService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;
				
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				
				Playlist newPlaylist = Audio119321_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					// Hook up the new playlist
					refreshAdapter();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Either way, stop progress updates
				stopProgressUpdates();
				return;
			}
			
			// Only ERROR broadcasts reach this block; PLAYLIST_SAVED needs no handling.
			if (!"com.ElraRia.Audio119321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ElraRia.Audio119321.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (extra != null)
				{
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopProgressUpdates();
						break;
						
					default:
						break;
					}
					
				}	// end if (extra != null)
			}
			
		}	// end onReceive()
		
	}	// end class PlaylistManagerReceiver
	
	// handle set ringtone service broadcast
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Both ringtone broadcasts are received but no action is taken for either.
			if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone set successfully
			}
			else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action))
			{
				// Error trying to set ringtone
			}
			
		}	// end onReceive()
		
	}	// end class SetRingtoneReceiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// callback for Player button clicked
	@Override
	public void onClick(View view)
	{
		// A null view is ignored; all other taps are told apart by view id.
		if (view == null)
			return;
		
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or at 0 with no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), 
					null, this, audioService.getClass()); 
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, previous and next go through its actions;
			// otherwise only the displayed selection moves and the list redraws.
			if (isPlayingThisPlaylist())
			{
				// playing this list; use the service
				Intent previousIntent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());
				startService(previousIntent);
			}
			else if (playlist != null)
			{
				// Not playing this playlist; just move to previous item
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}				
		}
		else if (id == R.id.next)
		{
			// A manual next here uses the MANUAL advance reason on the local playlist.
			if (isPlayingThisPlaylist())
			{
				// playing this list; use the service
				Intent nextIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass()); 
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				// Not playing this playlist; just move to next item
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle the shuffle mode
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle through the repeat modes
			Playlist.RepeatMode effectiveMode = getEffectiveRepeatMode();
			// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF, with a toast for the new mode.
			switch (effectiveMode)
			{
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
		}	// end if (repeat indicator)
	}
	
	// Broadcasts ///////////////////////////////////////////////////////////////////////
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are dropped unless the service is playing this activity's playlist, so
			// another list's playback does not change these controls.
			if (!isPlayingThisPlaylist())
				return;			// ignore any broadcasts not from current playlist
			
			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must name a PlaybackState constant, since valueOf below throws
				// for any other value.
				String stateLabel = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateLabel))
				{
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					
					// Preparing shows the pause button, stops the blinker and resets the progress
					// to 0:00 until the new track reports its position.
					updatePlayPauseButtons(true);
					startTimeBlink();
					
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;
					
				// Paused shows the play button and starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				
				// The seek bar is looked up again here because onStop clears the reference.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					startTimeBlink();
					// On stop the title is cleared unless it already shows the no-track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
					
				default:
					break;
				}
				
				// refresh display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The rows are redrawn after every state change.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			}
			else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position broadcasts update only an existing seek bar; the time text uses the
					// same units as the progress value.
					int currentPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} 
			else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string; while stopped with a custom
				// status, incoming text is blanked.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// If we're stopped, ignore text that is different from the current status
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
					nowPlayingText = getString(R.string.no_track);
				
				setTrackTitle(nowPlayingText);
			}	// end if (NOW_PLAYING_TEXT_CHANGED)
			else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
				&& "com.ElraRia.broadcast.ERROR".equals(action))
			{
				// Only ERROR broadcasts reach here; their message replaces the title when present.
				String errorText = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
			
		}	// end onReceive()
	}	// end class AudioServiceReceiver

	// Service maintenance //////////////////////////////////////////////////////////////
	
	// Connects the activity to the audio service
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance comes from the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// refresh display and button state
			refreshPlaybackUi();
			
			// Reconnecting to a paused track of this playlist restarts the blinker.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same list is adopted, so the activity,
				// the adapter and the service share one object from then on.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Use the service's copy of our playlist
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					// A service with no usable playlist gets this one with position 0 and autoplay
					// off.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				
				// An autoplay request that waited for the binding is carried out here and then
				// cleared.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}

			}	// end if (playlist != null && audioService != null)
			
			// The icons are refreshed after the playlist may have been swapped for the service's
			// copy.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	// Connects the activity to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Set up on every connection: the cache file is selected, the per-activity cache file
			// is merged in, and a new sync task starts.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			// Merging "Audio119321_cache.dat" into the current cache file happens before the sync,
			// so the sync sees the merged records.
			cacheService.mergeAndDeleteCache("Audio119321_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio119321.this;
			syncTask.execute();
		}	// end onServiceConnected()
		
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
		
	};	// end ServiceConnection cacheConnection
	
	// track info dialog
	private void showTrackInfoDialog(final AudioItem podcastItem, final DownloadResult result)
	{
		// The fetch references are cleared first, then the rest runs through the main-thread
		// handler because callbacks may arrive from a task.
		metadataTask = null;
		pendingItem = null;
		
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// dismiss "getting info" dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					final String newLine = System.getProperty("line.separator");
					// A null result or the shared empty result leaves the server section empty.
					if (result != null && result != DownloadResult.empty())
					{
						// Combine title and the song reported by the server
						trackInfoTitle = result.getSongTitle().length() > 0
							? podcastItem.title + newLine + newLine + result.getSongTitle()
							: podcastItem.title;
						
						// Trace: a title "Radio" and server song "Song" give "Radio", two line
						// separators, then "Song"; the status text joins online or offline,
						// listeners, peak, maximum and bitrate lines.
						String finalString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, result.bitrate);
						
						trackInfoShoutcast = finalString;
					}
					else
					{
						trackInfoTitle = podcastItem.title;
						trackInfoShoutcast = "";
					}
					
					// Stream info has no tags, so artist, album and year are cleared and their
					// sections hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = podcastItem.description;
					
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewUrl(podcastItem.uri);
				}
			});
		}
	}	// end showTrackInfoDialog()
	
	private void setTrackTitle(String newTitle)
	{
		// The text is recorded even when the view is missing, so later comparisons against the
		// no-track string still work.
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}
	
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// The toast is created once and its text replaced on later calls.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}	// end showToast()
	
	private void setTotalTime(final String newTime)
	{
		// Views are looked up lazily and the cached reference is reused afterwards.
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(newTime);
	}
	
	private void setCurrentTime(final String newTime)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(newTime);
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only show "pause" if we're playing this playlist
		isPlaying = isPlaying && isPlayingThisPlaylist();
		
		// With the adjusted flag, exactly one of play and pause is visible, and pause only while
		// this playlist is playing.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	private void refreshPlaybackUi()
	{
		// set up seek bar, and other fields
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar reference is refreshed on every call, undoing onStop's clearing.
		if (seekBar != null)
		{
			// Controls are live only when the service plays this playlist; otherwise they are
			// disabled and reset to 0:00 with the no-track title.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
						
				if (audioService.hasTrack())
				{
					// The maximum is the service's duration, in the same units as the positions
					// used for progress.
					seekBar.setMax(audioService.getDuration());
					
					// Update status only if previously blank
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00 with the progress at 0.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows the total as 0:00.
					int totalDuration = audioService.getDuration();
					setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
					
					// Kick off progress updates if the audio service is already playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
				{
					seekBar.setProgress(0);
				}
			
				// seek when the user drags the progress bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is playing; the time
						// text follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								
								setCurrentTime(TimeFormatter.format(progress));
							}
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
				
				// set pause and play state
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				// we aren't playing this list, disable the progress bar and clear the display
				seekBar.setEnabled(false);
				// Resetting progress and buttons here also stops the blinker and redraws the list.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				startTimeBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}	// end if (seekBar != null)
	}	// end refreshPlaybackUi()
	
	/**
	 * Polls the service once a second while it plays; it stops rescheduling when playback stops or
	 * when the seek bar reference is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					
					// run again in 1 second if we're still playing
					if (audioService.isPlaying())
					{
						// Rescheduled through the seek bar, so the update runs on the main thread.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}	// end if (audioService != null)
		}
	};	// end new Runnable
	
	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts, appends the URI for
	 * remote items, and wraps the result in the "listening to" string.
	 */
	private String describeItem(AudioItem item)
	{
		String describeItem = "";
		if (item != null)
		{
			// "Track Title (album, artist, year)" followed by the url if it can be shared
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
		
				// Trace: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)";
				// with no album, artist or year it is just "Song".
				if (hasAlbum || hasArtist || hasYear)
				{
					describeItem = item.title + " (";
					if (hasAlbum)
					{
						describeItem += album;
						if (hasArtist)
							describeItem += ", " + artist;
						if (hasYear)
							describeItem += ", " + year;
					}
					else if (hasArtist)
					{
						describeItem += artist;
						if (hasYear)
							describeItem += ", " + year;
					}
					else if (hasYear)
						describeItem += year;
					describeItem += ")";
				}
				else
					describeItem = item.title;

				// The URI is appended only for remote items.
				if (item.isRemote())
				{
					if (describeItem.length() > 0)
						describeItem += " ";
					describeItem += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					describeItem = item.uri;
			}
			
		}	// end if (item != null)
		// A null item or an item with no title and no URI is wrapped as an empty description.
		describeItem = getString(R.string.listening_to, describeItem); 
		return describeItem;
	}
	
	private void setAsSound(int position, int ringtoneType)
	{
		// Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
		// a phone radio for ringtones; the first failure shows its toast.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Don't allow live streams to be set as sounds
						Toast.makeText(Audio119321.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					
					// Make sure it's a cellular phone if it's a ringtone
					boolean cellular = isCellularPhone();
					if (!cellular && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio119321.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					
					// Start service to set the sound using the selected item
					Intent ringtoneIntent = new Intent(Audio119321.this, SetRingtoneService.class);
					// The item, the playlist folder and the RingtoneManager type go to the
					// ringtone service, which answers with the broadcasts SetRingtoneReceiver
					// listens for.
					ringtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else
					Toast.makeText(Audio119321.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Audio119321.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
		{
			Toast.makeText(Audio119321.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}	// end setAsSound()
	
	private String getSoundTypeName(int ringtoneType)
	{
		// Only the alarm, notification and ringtone types have names; any other value throws
		// IllegalArgumentException.
		String soundName = null;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			soundName = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			soundName = getString(R.string.ringtone);
			break;
			
		default:
			throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
		}
		return soundName;
	}	// end getSoundTypeName()
	
	/**
	 * The context menu passes trackIndex as the position, and it reaches setAsSound. The request
	 * code picks the sound type: 1 is ringtone, 2 is notification and 3 is alarm, the same numbers
	 * as the context menu groups.
	 */
	private void requestSoundPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;		// save the request code so that if the user clicks OK on the explanation alert
		pendingPosition = position;		// ditto
		
		// Without storage permission the request either goes through an explanation dialog or
		// straight to the system prompt, and its result arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(Audio119321.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Display a message to explain why the app needs permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio119321.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Yes shows the system prompt with the saved request code; no or cancel clears the
				// pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Show the system permission popup
							ActivityCompat.requestPermissions(Audio119321.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
							break;
						
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
								
						}
					}
				}, 
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
					); // end showPermissionDialog()
				return;
			}	// end if (should show rationale)
			
			// No explanation needed, we can request the permission
			ActivityCompat.requestPermissions(Audio119321.this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
			return;
		}	// end if (permission not granted)
		
		// We already have permission
		switch (requestCode)
		{
		// With permission already granted, codes 1, 2 and 3 map to ringtone, notification and
		// alarm; any other code does nothing.
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			break;
		}
		
		// A completed request clears the pending pair.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}	// end requestSoundPermission()
	
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (M) writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(Audio119321.this);
		else
			return true;
	}
	
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;		// save the request code so that if the user clicks OK on the explanation alert
		pendingPosition = position;		// ditto
		
		// The dialog explains the need; yes opens the system write-settings screen for this app,
		// and no or cancel drops the request.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						// Open the system settings for this app; the result comes back in onActivityResult()
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ElraRia"));
						// Request code 50 ties this screen to the check in onActivityResult.
						startActivityForResult(intent, 50);
					}
					break;
					
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
						
				}
			}
		},
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
			); // end showPermissionDialog()
		
	}	// end requestWriteSettingsPermission()

	// Creates and shows a permission dialog; the listener handles both buttons
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
	{
		// Yes and No share one listener, which tells them apart by the button value; cancelling
		// calls the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}	// end showPermissionDialog()
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen
		if (requestCode == 50)
		{
			// If write access is now granted, the saved code and position go on to the storage
			// permission step; otherwise the pending request is cleared.
			if (canWriteSettings())
			{
				// We now have permission; carry on with what we were doing before
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					requestSoundPermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}	// end onActivityResult()
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		// The request code passed to requestPermissions is 1, 2 or 3. pendingPosition holds the
		// track position that was saved before the system prompt appeared.
		case 1:
			// Permission results for codes 1 to 3 use the track position saved before the prompt;
			// a denial or empty result sets nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;			
		}
		
		// Every result, including the base-class case, clears the pending pair.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}	// end onRequestPermissionsResult()
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	// end onBackPressed()

	@Override
	protected void onToolbarSwatchReady(int newPrimaryColor, int newSecondaryColor)
	{
		// -1 means no primary color came with the swatch; otherwise the music control bar takes it
		// as its background.
		if (newPrimaryColor != -1)
		{
			toolbarColor = newPrimaryColor;
			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlLayout != null)
				musicControlLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColors(newSecondaryColor);
	}
	
	private void applyToolbarColors(int newAccentColor)
	{
		// Without a given color, take the color from the toolbar theme
		if (newAccentColor == -1)
		{
			// With no given color, the toolbar theme's primary text color becomes the primary
			// color; when the theme resolves to 0, the previous primary color stays.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				newAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = newAccentColor;
			}
		}
		else
			primaryColor = newAccentColor;
		// The accent starts equal to the primary color and, when a toolbar theme exists, becomes
		// that theme's secondary text color derived from the primary.
		accentColor = primaryColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		
		// The primary color tints play, pause, previous, next and both time texts and the title;
		// the accent tints the shuffle and repeat indicators.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView podcastText = (TextView)findViewById(R.id.track_title);
		if (podcastText != null)
			podcastText.setTextColor(primaryColor);
		
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(primaryColor);
		
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView durationText = (TextView)findViewById(R.id.time_total);
		if (durationText != null)
			durationText.setTextColor(primaryColor);
	}
	
}	// end class Audio119321
