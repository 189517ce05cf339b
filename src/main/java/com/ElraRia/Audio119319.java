/*
 * Shows one resource-defined playlist in a RecyclerView and drives its playback through a bound
 * AudioService, keeping the play, pause, seek bar, time, title, shuffle and repeat controls in
 * step with the state the service broadcasts. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio119319_PlaylistManager, whose broadcast
 * hands back the result; the activity then merges it with the playlist the service holds. onStart
 * binds the audio and cache services and registers three local receivers, and onStop undoes all of
 * it, so service references can be null at many points and the UI checks them before use. When the
 * cache service connects, a CacheSyncTask checks each track's cache entry against the files on
 * disk. The row context menu offers track info, with the metadata fetched in background tasks and
 * shown in dialogs 3 and 2, setting a track as ringtone, notification or alarm sound behind
 * permission prompts, cache actions, and sharing.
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

public class Audio119319 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstStart = true;

	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Background color taken from the toolbar swatch and painted behind the music controls.
	 */
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null, and the null check keeps a receiver from being
	 * registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set when cacheConnection connects; the menu actions that use it fall back to starting
	 * AudioCacheService with an Intent while it is still null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Started when the cache service connects and cancelled in onStop, so the sync pass never
	 * outlives the binding it reads from.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable and carried across recreation in the saved state.
	 */
	private boolean needRefresh;

	private boolean playlistExpandable;
	private boolean refreshPending;  // play the first track once the playlist is ready

	/**
	 * Hold the menu group (1 ringtone, 2 notification sound, 3 alarm) and the track index while a
	 * permission prompt or the settings screen is open; -1 in both means no request is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	private boolean retainingInstance;

	/**
	 * Background task fetching metadata for the track info dialog; cancelled in onDestroy or when
	 * the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; saved under "GettingTrackInfo" so a recreated screen knows
	 * a fetch was under way.
	 */
	AudioItem pendingItem;

	/**
	 * These fields feed dialog 2 and are written to the saved state, so the track info dialog can
	 * be rebuilt with the same text and scroll position after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Last stream address whose metadata fetch failed with a URL or connection error; volatile so
	 * a write made on another thread is seen by the thread that reads it in
	 * isDifferentFromLastUrl.
	 */
	volatile String lastBadUrl;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; several paths compare it with the no_track string before replacing it.
	 */
	private String statusText;

	/**
	 * Null until the menu is created, and also null when the refresh item was removed because
	 * needRefresh is false.
	 */
	private MenuItem refreshMenuItem;

	// start the refresh progress once the menu item exists
	private boolean startProgressWhenActionReady;

	/**
	 * Read from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick taps on the mode buttons replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Both keep this initial value only if applyThemeColors cannot resolve a toolbar theme;
	 * otherwise they are replaced in onCreate and again when a toolbar swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * -1 means not resolved yet; onCreate resolves it once, and the share fallback text names the
	 * theme through it.
	 */
	int themeId = -1;

	private boolean serviceBound = false;  // becomes true once service is started and bound to
	/**
	 * Set when a bind is started and cleared in onStop, so onStart does not start a second bind
	 * while the first connection is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags gate which entries the row context menu adds and which of its selections are
	 * acted on; shareActionEnabled decides whether the share action stays in the options menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean shareActionEnabled = true;

	/**
	 * May be swapped for the service's own Playlist object in onServiceConnected, after which both
	 * sides share one current index and state.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	/**
	 * Views are looked up lazily and cached; trackTitleView and seekBar are set to null in onStop
	 * and playTrack so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Flipped on each blinker tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; the dialog code posts through it.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	// index of the track to play once the service and playlist are ready
	private int autoPlayTrack = -1;

	/**
	 * Applies the service's broadcasts to the controls, but only while the service holds this
	 * screen's playlist, so playback started from another playlist leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

				// valueOf throws if the extra holds a name that is not a PlaybackState.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
				switch (newState)
				{
					// Preparing: playback is about to start, so the pause button shows and the
					// position is reset to 0:00 before any POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);  // change Play to Pause
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// clear the seek bar and the current time
						resetSeekBar();
						updatePlayPauseButtons(false);  // change Pause to Play
						stopTimeBlink();
						// On stop the title is blanked, except that an already shown no_track
						// message is left in place.
						if (statusText != null && !statusText.equals(getString(com.ElraRia.R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// refreshPlaybackUi reads duration and position from the service and
						// restarts the one-second progress updates.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);  // change Play to Pause
						stopTimeBlink();
						break;
					case Paused:
						// change Pause to Play
						updatePlayPauseButtons(false);
						// Paused makes the current time blink until the next Preparing, Stopped or
						// Playing broadcast stops it.
						startBlinker();
						break;
					default:
						break;
				}
				// Redraw every row so the per-track state icons match the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// change seek bar position
					int newPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					// The position uses the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from the service duration.
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else
			if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track; a real text received while the
				// service is stopped is blanked unless no_track is showing, e.g. "Song A" while
				// stopped with title "Song B" shows "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(com.ElraRia.R.string.no_track);
				}
				else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(com.ElraRia.R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else
			if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if ("com.ElraRia.broadcast.ERROR".equals(action))
			{
				// Service errors are shown in the title line; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errorMessage != null)  setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// the ringtone was set
			}
			else
			if ("com.ElraRia.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the local one
	 * and is merged with the service, a failed load falls back to expanding, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist before it is replaced: the service should take
				// the new playlist when it has none or holds this same playlist.
				boolean needsToStartPlaying = false;
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					needsToStartPlaying = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
				}

				// The stored modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// merge newly-loaded playlist with last playlist
				Playlist loadedPlaylist = Audio119319_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current index and playback state into the new playlist
					// and hands it to the service.
					mergePlaylistWithService(playlist);

					refreshAdapter();

					updateModeIndicators();

					// Only the load path saves here; the expand request already asks the manager
					// to save after expanding.
					savePlaylist();  // save updated playlist
					if (needsToStartPlaying)
					{
						// audioService is non-null here, because needsToStartPlaying is only set
						// true inside the audioService null check above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();  // set track title, seek bar and current time
					// fix blinker if needed
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinker();
					}
				}
			}
			else
			if ("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so the resource arrays are expanded instead.
				expandPlaylist();
			}
			else
			{
				if ("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
					boolean needsToStartPlaying = false;
					if (audioService != null)
					{
						Playlist svcPlaylist = audioService.getPlaylist();
						needsToStartPlaying = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
					}

					Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
					Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

					// merge newly-expanded playlist with last playlist
					Playlist loadedPlaylist = Audio119319_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null)
					{
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						mergePlaylistWithService(playlist);

						refreshAdapter();

						updateModeIndicators();
						if (needsToStartPlaying)
						{
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}
					// The spinner stops even when the manager delivered no playlist.
					stopRefreshProgress();
				}
				else
				if ("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				}
				else
				if ("com.ElraRia.Audio119319.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String errorText = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
					if (errorText != null)
					{
						// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING
						// changes the UI, by stopping the spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(errorText);
						switch (status)
						{
							case ERROR_EXPANDING:
								stopRefreshProgress();
								break;
							default:
								break;
						}
					}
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
	 * Binding callbacks for AudioService; the connection stays in use until onStop unbinds it.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		/**
		* Called when a connection to the Service has been established, with
		* the {@link android.os.IBinder} of the communication channel to the
		* Service.
		*
		* @param className The concrete component name of the service that has
		* been connected.
		*
		* @param service The IBinder of the Service's communication channel,
		* which you can now make calls on.
		*/
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get reference to the service so that the UI can query data from it.
			Audio119319.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// Controls are refreshed right after the reference is taken, so the seek bar, times
			// and title reflect the service before the playlists are reconciled.
			Audio119319.this.serviceBound = true;

			refreshPlaybackUi();

			// fix blinker if needed
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinker();
			}

			// Reconciles the two playlists: a non-empty service playlist that is the same playlist
			// replaces the local object; an empty or missing one is replaced by the local
			// playlist; a different service playlist is left playing untouched.
			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						// set up new position
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// refresh the adapter using the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter must be pointed at the adopted object too, or rows would
						// show the old object's current index.
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					// play the new playlist
					audioService.setPlaylist(playlist);
					// set up new position
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending autoplay request wins over refreshPending; both are cleared after
				// playing so a later reconnection does not replay the track.
				if (autoPlayTrack >= 0)
				{
					int trackToPlay = autoPlayTrack;
					playTrack(trackToPlay);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else
				if (refreshPending)
				{
					int trackToPlay = 0;
					playTrack(trackToPlay);
					refreshPending = false;
				}
			}
			// Runs after the playlist may have been swapped, so the indicators reflect the modes
			// now in effect.
			updateModeIndicators();
		}

		/**
		* Called when a connection to the Service has been lost.  This typically
		* happens when the process hosting the service has crashed or been killed.
		*
		* @param className The concrete component name of the service whose
		* connection has been lost.
		*/
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Audio119319.this.serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService; on connect the cache is pointed at its file, the
	 * older per-screen cache file is merged into it, and a CacheSyncTask checks every track
	 * against the disk.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		* Called when a connection to the Service has been established, with
		* the {@link android.os.IBinder} of the communication channel to the
		* Service.
		*
		* @param className The concrete component name of the service that has
		* been connected.
		*
		* @param service The IBinder of the Service's communication channel,
		* which you can now make calls on.
		*/
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get reference to the service so that the UI can query data from it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio119319_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio119319.this;
			cacheTask.execute();
		}

		/**
		* Called when a connection to the Service has been lost.  This typically
		* happens when the process hosting the service has crashed or been killed.
		*
		* @param className The concrete component name of the service whose
		* connection has been lost.
		*/
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			// The loader is dropped along with the cache binding.
			playlistLoader = null;
		}
	};

	/**
	 * Builds the screen, restores saved state, then either builds the playlist at once or has the
	 * playlist manager load it; playback itself waits for the service binding started in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.ElraRia.R.string.Audio119319_activity_title);
		// Inflates the music controls once; NO_ID keeps whatever id the inflated layout root
		// already has instead of replacing it.
		ViewStub stub = (ViewStub) findViewById(com.ElraRia.R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(com.ElraRia.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
		}
		// Every control is optional in the layout, so each listener is attached only when its view
		// exists.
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

		// The recycler view is used without a null check here and in several other methods, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The adapter's contents never change the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// The keys read here mirror those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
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
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// After recreation only a request not yet served comes back, from the saved state, so
			// a rotation does not start the track again.
			autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation; only playlist results and service connections decide what
		// plays.
		refreshPending = false;

		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist.
		if (!Audio119319_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119319_track_types,
					R.array.Audio119319_track_files);
			// an expandable playlist is loaded (or expanded) by the playlist manager
			if (playlistExpandable)
			{
				needRefresh = true;
				boolean notTemporary = !showingTrackInfo && !gettingTrackInfo;
				// A saved playlist is accepted when younger than 86400000 ms, i.e. 24 hours; while
				// the track info dialog is shown or its fetch is pending, 0 is passed as the
				// maximum age instead.
				loadPlaylist(notTemporary ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio119319/playlist_68";
				expander = expander.fromResources(this,
						R.array.Audio119319_track_files,
						R.array.Audio119319_track_titles,
						R.array.Audio119319_track_descriptions,
						R.array.Audio119319_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleModeOrDefault();
				expander.repeatMode = getRepeatModeOrDefault();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start computes this; after recreation the saved flags already hold
				// it.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119319_track_types,
						R.array.Audio119319_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio119319_PlaylistManager.isExpanding(this))
			{
				// The manager is still expanding, so the spinner resumes; it is deferred until the
				// menu exists if needed.
				startRefreshProgress();
			}
		}

		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.ElraRia.R.string.Audio119319_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Yields the lowercase activity type followed by "_event", i.e. "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A negative position, such as a row that is no longer bound, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: the group id encodes the action and the item id carries the row
	 * position, so onContextItemSelected can find the track. The ringtone entry also needs a phone
	 * radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(6, position, 0, com.ElraRia.R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(com.ElraRia.R.string.audio_context_menu_title);
		}
		if (allowRingtone && isPhoneCapable())
		{
			menu.add(1, position, 0, com.ElraRia.R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationSound)
		{
			menu.add(2, position, 0, com.ElraRia.R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound)
		{
			menu.add(3, position, 0, com.ElraRia.R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare)
		{
			menu.add(4, position, 0, com.ElraRia.R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id with the item id as track index; an item id of -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			Intent intent = null;

			switch (menuItem.getGroupId())
			{
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							// Dialog 3 is the progress dialog; its onPrepareDialog starts the
							// metadata fetch for pendingItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Only downloadable, non-live tracks can be downloaded for autoplay.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								int requestCode = IdGenerator.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;
								// This PLAY intent is not started here: it is wrapped in a
								// PendingIntent and given to the cache service, which can fire it
								// once the download is done.
								Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
								playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
										Audio119319_PlaylistManager.getPreferencePrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.ElraRia.extra.TITLE", title);
								Intent loadIntent = Audio119319_PlaylistManager.createLoadIntent(this, "Audio119319_playlist.json");
								// A PendingIntent for the manager's load request rides along, so
								// the playlist can be loaded again when the PLAY intent runs.
								playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								// Each PendingIntent gets its own request code from IdGenerator,
								// so it does not match and replace an earlier one with an equal
								// Intent.
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null)
								{
									// A bound cache service is called directly; otherwise the
									// service is started with a DOWNLOAD intent carrying the same
									// URI and autoplay intent.
									if (cacheService != null)
									{
										cacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(cacheIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this,
											com.ElraRia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Same split as above: start the cache service with an Intent
								// until it is bound, then call it directly; no autoplay is
								// requested.
								if (cacheService == null)
								{
									// if the cache service isn't bound yet, start it with an Intent
									Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								else
								{
									cacheService.downloadFile(audioItem.uri);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; without it the
					// selection does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Rewind: for the current track the service seeks to 0 and the cached position is
				// reset; for any other track only the cached position is reset. Rows redraw only
				// if something changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemPosition(playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else
						if (cacheService != null)
						{
							cacheService.setItemPosition(playlist.getUri(itemId), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							// Deleting a cached file also works unbound, by starting the cache
							// service with a DELETE intent.
							if (cacheService == null)
							{
								Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
							else
							{
								cacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				case 1:
					if (allowRingtone)
					{
						// The group id doubles as request code; without write-settings access the
						// settings screen is offered first and the request is replayed from
						// onActivityResult.
						if (canWriteSettings())
						{
							requestPermissionAndSetRingtone(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (allowNotificationSound)
					{
						if (canWriteSettings())
						{
							requestPermissionAndSetRingtone(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (allowAlarmSound)
					{
						if (canWriteSettings())
						{
							requestPermissionAndSetRingtone(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					// Shares a text description of the selected track through ACTION_SEND; the
					// chooser starts only when an intent was built.
					if (allowShare)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								String description = buildTrackDescription(item);
								if (description.length() == 0)
								{
									description = getString(
											com.ElraRia.R.string.listening_to, ThemeResolver.getName(this, themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this,
										com.ElraRia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
									com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Handles the music control buttons; transport buttons go to the service as Intents, while
	 * shuffle and repeat change modes locally and in the service.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			// Play hands the local playlist to the service and starts at its current index, or 0
			// without a playlist; nothing happens until the service is bound.
			if (audioService != null)
			{
				// set up new position
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else
		if (id == R.id.prev)
		{
			// If the service is playing this playlist it moves to the previous track; otherwise
			// only the local cursor moves and the list redraws, without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					// refresh the playlist display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					// refresh the playlist display
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes, and the repeat button below cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
			if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// sequential-->shuffle
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.ElraRia.R.string.audio_shuffle_is_on));
			}
			else
			{
				// shuffle-->sequential
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.ElraRia.R.string.audio_shuffle_is_off));
			}
		}
		else
		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
			switch (repeatMode)
			{
				case OFF:
					// off-->single
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ElraRia.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// single-->all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ElraRia.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// all-->off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ElraRia.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Inflates the options menu; the refresh item is kept only when needRefresh is set, and a
	 * spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!shareActionEnabled)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(com.ElraRia.R.drawable.ic_share_black_24dp);
			}
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items and otherwise defers to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, com.ElraRia.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// sequential
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				// shuffle
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// repeat off
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// repeat all
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// repeat single
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// The list position is saved before expanding so refreshAdapter can scroll back to it
			// when the new playlist arrives.
			case R.id.refresh:
				// save current list index
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// Builds the shared text from the service's now-playing text plus the URI of a remote
			// track, else from the local current track, else from the theme name; e.g. now playing
			// "Song A" from a remote URI gives the listening_to text for "Song A" followed by a
			// space and the URI.
			case R.id.share:
				String description = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(com.ElraRia.R.string.no_track)))
					{
						description = getString(com.ElraRia.R.string.listening_to, nowPlayingText);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote())
					{
						if (description.length() > 0)
							description += " ";
						description += currentTrack.uri;
					}
				}
				else
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = buildTrackDescription(playlist.getCurrentItem());
				}
				if (description.length() == 0)
				{
					description = getString(
							com.ElraRia.R.string.listening_to, ThemeResolver.getName(this, themeId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	// check the shuffle and repeat menu items that match the current modes
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio items that match the current modes each time the menu opens; any repeat
		// mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleModeOrDefault();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int itemId = R.id.repeat_mode_off;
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
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	* Called when an activity launched exits, giving you the requestCode
	* you started it with, the resultCode it returned, and any additional
	* data from it.
	*
	* @param requestCode The integer request code originally supplied to
	*                    startActivityForResult().
	* @param resultCode The integer result code returned by the child activity
	*                   through its setResult().
	* @param data An Intent, which can return result data to the caller.
	*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 returns from the write-settings screen: if access is now granted the pending
		// ringtone request is replayed, otherwise it is dropped.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingPosition != -1)
						requestPermissionAndSetRingtone(pendingRequestCode, pendingPosition);
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Binds both services and registers the receivers for as long as the screen is visible; every
	 * step is undone in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// connect to service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection then
			// arrives in serviceConnection.
			Intent startIntent = new Intent("com.ElraRia.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			int audioServiceFlag = Context.BIND_AUTO_CREATE;
			bindService(startIntent, serviceConnection, audioServiceFlag);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Registered through LocalBroadcastManager, so only broadcasts sent inside this app
		// process reach them.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// register to receive updates from the Audio Service
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			// register to receive updates from the Set Ringtone Service
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119319.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			// register to receive updates from the Playlist Manager
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs before the service is connected on a fresh start, so the controls first show the
		// disabled state until onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and current track on every pause so they survive leaving the
		// screen.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Releases everything onStart acquired, after saving the playlist when the manager is not
	 * already saving or expanding it.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
		// starts it again when the screen comes back to a paused track.
		stopTimeBlink();

		// save the playlist if we want to start in the same state next time
		if (playlistExpandable)
		{
			if (!Audio119319_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// The sync task is cancelled before the cache binding it reads from is released.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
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

		// With seekBar null, progressUpdater stops rescheduling itself and POSITION_CHANGED
		// updates are skipped until the views are looked up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy()
	{
		// stop the metadata task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm; an empty result array means
	 * the prompt was cancelled. The pending request is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Saves the state onCreate reads back, including a pending autoplay request and the live
	 * scroll position of an open track info dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		state.putInt("AutoPlayTrack", autoPlayTrack);

		// save the getting-track-info item (if active)
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPhoneCapable()
	{
		// Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE
		// means no phone radio.
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before Android M no special permission is needed to write system settings, so the result
		// stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// file at the cache service's path must exist.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands the track at filePosition to SetRingtoneService after checking storage, the playlist,
	 * the index, that the track is not a live stream, and, for ringtones only, that the device has
	 * a phone radio; each failed check shows its own toast.
	 */
	private void setAsRingtone(int filePosition, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(filePosition))
				{
					audioItem = playlist.getItem(filePosition);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String message = getString(com.ElraRia.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean canSet = true;
						if (!isPhoneCapable())
						{
							// devices without telephony can't take a ringtone
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
								Toast.makeText(this, com.ElraRia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								canSet = false;
							}
						}
						if (canSet)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
							// The playlist folder goes along so the service can find the file.
							setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
							com.ElraRia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(com.ElraRia.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the request first, since the permission callbacks only get the request code back;
	 * without storage permission it asks, with a rationale dialog when the system wants one, and
	 * with permission it sets the sound at once.
	 */
	private void requestPermissionAndSetRingtone(final int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			if (shouldShowRequestPermissionRationale)
			{
				String message = getString(com.ElraRia.R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// the user has seen the explanation; request the permission
								ActivityCompat.requestPermissions(Audio119319.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								// Uses the request code held in pendingRequestCode at click time;
								// onRequestPermissionsResult maps it back to a ringtone type.
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		}
		else
		{
			// Request codes 1, 2 and 3 match the context menu groups for ringtone, notification
			// and alarm.
			switch (requestCode)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Explains why write-settings access is needed and, on yes, opens the system screen for this
	 * package with request code 50; no or cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		String message = getString(com.ElraRia.R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// let the user grant the permission; the result arrives in onActivityResult
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ElraRia"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = com.ElraRia.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = com.ElraRia.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = com.ElraRia.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(stringId);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// The same click listener serves yes and no; the which argument tells them apart.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void showToast(String message)
	{
		// Null or empty messages are not shown.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// updates play and pause buttons
	private void updatePlayPauseButtons(boolean showPlaying)
	{
		// Pause shows only when the caller asks for the playing look and the service holds this
		// playlist; e.g. showPlaying true while the service plays another playlist still shows
		// Play.
		boolean isPlaying = showPlaying && isCurrentPlaylistPlaying();
		// set visibility of play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)  playButton.setVisibility(View.GONE);
			else  playButton.setVisibility(View.VISIBLE);
		}
		// set visibility of pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)  pauseButton.setVisibility(View.VISIBLE);
			else  pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the playlist manager to expand the resource arrays into a playlist and save it, then
	 * starts the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent startIntent = new Intent("com.ElraRia.Audio119319.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio119319_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio119319/playlist_68";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerClassName = getClass().getName();
		// The manager takes a playlist built with id, source, modes and owner but without the
		// resource arrays, which go in the intent extras instead.
		Audio119319_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119319_track_files);
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119319_track_titles);
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119319_track_descriptions);
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119319_track_types);
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119319_playlist.json");
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		// start refresh progress
		startRefreshProgress();
	}

	/**
	 * Puts a progress bar in the refresh item, or remembers to do it in onCreateOptionsMenu if the
	 * menu is not built yet.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenActionReady = false;
		}
		else
		{
			// no menu item yet; start the progress once the menu is created
			startProgressWhenActionReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, restores the
	 * scroll position, then serves a pending autoplay or refresh request.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)  return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio119319));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				int trackToPlay = autoPlayTrack;
				boolean playerHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as stopped OR (paused on another playlist); e.g. a service paused on this
				// playlist is not restarted and the request is dropped.
				if (audioService.isStopped() || audioService.isPaused() && !playerHasOurPlaylist)
					// start playback at index
					playTrack(trackToPlay);
				autoPlayTrack = -1;
				refreshPending = false;
			}
			else
			if (refreshPending)
			{
				int trackToPlay = 0;
				boolean playerHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playerHasOurPlaylist)
					// start playback from start
					playTrack(trackToPlay);
				refreshPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * and current track, in this activity's own preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// get first visible list item
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)  index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", index);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						e.putInt("currentTrack", trackIndex);
					}
					e.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	// merges the service's playlist state (current track, player state) into a new playlist
	private void mergePlaylistWithService(Playlist newPlaylist)
	{
		// Skipped entirely without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				// When the service's playlist matches the old local playlist its index is not
				// reconciled; when it is a different playlist altogether the method returns
				// without handing over.
				if (!svcPlaylist.matches(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only if the new list holds the item actually
					// playing at that index. Otherwise the playing item is searched in the new
					// list by identity, then by URI. An index of -1 leaves the current index
					// alone.
					if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// E.g. service index 3, but row 3 of the new list is another track:
							// the playing item is looked for by identity, then by URI, and if
							// found at 5 the new list's current index becomes 5.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied even when no reconciliation ran.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service always ends up holding the new playlist, also when it had none.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the mode to both playlists, stores it and shows the message; when they are one
	 * shared object it is shuffled once, because the second check then finds the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
					svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored under "PLAYLIST_MODE", which holds the shuffle mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the icon with the primary color and SEQUENTIAL with the secondary one.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(com.ElraRia.R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service and the local playlist, the indicator and the stored mode, then shows
	 * the message if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon in the secondary color; ONE_TRACK and ALL_TRACKS use the primary
	 * color, with a single-track icon for ONE_TRACK.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(com.ElraRia.R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault()
	{
		// The stored mode wins; the fallbacks below apply only when no preferences are available,
		// since a missing key reads as SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = readShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as for shuffle: stored mode, then the playlist, the service, and finally OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault()
	{
		Playlist.RepeatMode repeatMode = readRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getModePreferences()
	{
		// A shared preferences file, so the modes persist across launches of this screen.
		return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readShuffleModePref()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored text is not a ShuffleMode name.
			result = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}

		return result;
	}

	private Playlist.RepeatMode readRepeatModePref()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null)
		{
			String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored text is not a RepeatMode name.
			result = Playlist.RepeatMode.valueOf(repeatModeText);
		}

		return result;
	}

	/**
	* Callback for deferred ad loading.
	*/
	@Override
	public void onDelayedAdLoad()
	{
		// call base
		super.onDelayedAdLoad();

		// Runs again when the base class asks for a delayed ad load.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.ElraRia.R.layout.audio_main);
	}

	private void setTrackTitle(String title)
	{
		// Stored first so the text survives even when the title view is missing.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Resets the seek bar and the current time to 0:00, looking up the seek bar if needed.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		// Each call flips the current time between visible and invisible; it does nothing until
		// the time view has been looked up.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinker()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Does nothing until the time view is known; afterwards the blinker stops and the time is left
	 * visible.
	 */
	private void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the playback state from the service into the controls: with this playlist active, it
	 * sets the seek range, position, times and listener; otherwise it disables the seek bar and
	 * shows no_track.
	 */
	private void refreshPlaybackUi()
	{
		// get handles to UI views
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				// enable the seek bar
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// configure seek bar extents
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is shown or it reads no_track, so error
					// and other messages stay.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.ElraRia.R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// update current track position
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// update track length
					int totalLength = audioService.getDuration();
					if (totalLength != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalLength));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// start periodic updates
					if (audioService.isPlaying())
					{
						// progressUpdater reschedules itself every second while playback
						// continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// set seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when the service plays this
						// playlist; the time text follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// do nothing
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// disable the seek bar and play/pause buttons
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.ElraRia.R.string.no_track));
				stopTimeBlink();
				// refresh the playlist display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Copies the position into the seek bar once a second and reschedules itself only while the
	 * service is playing and the seek bar is still held.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// update current playing position
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The playlist is handed to the manager through a static setter before the save request
	 * starts, so the manager finds it when the request runs.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ElraRia.Audio119319.PlaylistManager.action.SAVE",
				null, this, Audio119319_PlaylistManager.class);
		saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119319_playlist.json");
		Audio119319_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the saved playlist file; the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent startIntent = new Intent("com.ElraRia.Audio119319.PlaylistManager.action.LOAD",
				null, this, Audio119319_PlaylistManager.class);
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119319_playlist.json");
		startIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(startIntent);
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed by the manager's last status:
	 * EXPANDED expands again, SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus autoExpanderStatus = Audio119319_PlaylistManager.readStatus(this);
			if (autoExpanderStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			if (autoExpanderStatus == PlaylistStatus.SAVED)
			{
				// load the playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
	{
		// -1 means the swatch gave no background color, so the controls keep theirs.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(controlColor);
	}

	// applies the given control color (or the toolbar theme's color for -1) to the music controls
	private void applyThemeColors(int color)
	{
		// With -1 the primary color comes from the toolbar theme; if none resolves, the current
		// primaryColor is kept.
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// The secondary color starts equal to the primary one and is derived from it only when a
		// toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);
		TextView currentPositionView = (TextView) findViewById(R.id.time_current);
		if (currentPositionView != null)
			currentPositionView.setTextColor(primaryColor);
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(primaryColor);
	}

	/**
	 * Checks each track's cache entry against the files on disk and the playback state, on a
	 * background thread, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Void,Object>
	{

		// reference to the containing activity
		Audio119319 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Reads the activity's fields from the worker thread; the activity reference is set
			// before execute.
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Queued downloads are restarted below only when this check allows downloading.
				boolean connectedToMobileNetwork = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean currentlyPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, tracks are matched against a placeholder
					// item.
					AudioItem currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)  continue;
						String itemUri = item.uri;
						boolean matchingTrack = item.matches(currentItem);
						// check for deleted files on downloaded items
						if (activity.cacheService.isItemDownloaded(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// A downloaded entry not yet flagged cached becomes cached if its file
							// exists, or drops back to NONE if it does not.
							if (cacheItem.cached)
							{
								// A downloaded flag is kept only while the cached file is
								// present. Otherwise it is cleared.
								if (!activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemCached(itemUri, false);
									changed = true;
								}
							}
							else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemCached(itemUri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// restart queued downloads
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads restart only for downloadable, non-live tracks.
							if (connectedToMobileNetwork && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else
							if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
							{
								// if this track is not the one being played, change the cache state
								boolean resetState = !currentlyPlaying || !matchingTrack;
								// A track marked playing or streaming that is not the one the
								// service plays is set to STOPPED.
								if (resetState)
								{
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// check the playing state
						if (currentlyPlaying && matchingTrack)
						{
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves the entry
							// alone.
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								newState = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else
							if (activity.audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							}
							else  continue;
							activity.cacheService.setItemStatus(itemUri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// no audio service; only check the downloaded files
					AudioItem item;
					int trackCount = currentPlaylist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) break;
						item = currentPlaylist.getItem(i);
						if (item == null)  continue;
						String itemUri = item.uri;
						// check for deleted files on downloaded items
						if (activity.cacheService.isItemDownloaded(itemUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.cached)
							{
								if (!activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemCached(itemUri, false);
									changed = true;
								}
							}
							else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.cacheService.setItemCached(itemUri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The Boolean from doInBackground; the list redraws only if the task was not cancelled
			// and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * E.g. title "T", artist "A", no album, year "Y" gives "T (A, Y)", then a space and the URI
	 * for a remote track; with no title the URI is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		// build a basic track description from title, artist, album and year
		String trackDescription = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String yearName = item.year;

				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasAlbumName = albumName != null && albumName.length() > 0;
				boolean hasYearName = yearName != null && yearName.length() > 0;
				if (hasArtistName || hasAlbumName || hasYearName)
				{
					String titleWithDetails = trackTitle + " (";
					if (hasArtistName)
					{
						titleWithDetails += artistName;
						if (hasAlbumName)
						{
							titleWithDetails += ", " + albumName;
						}
						if (hasYearName)
						{
							titleWithDetails += ", " + yearName;
						}
					}
					else
					{
						if (hasAlbumName)
						{
							titleWithDetails += albumName;
							if (hasYearName)
							{
								titleWithDetails += ", " + yearName;
							}
						}
						else
						{
							if (hasYearName)
							{
								titleWithDetails += yearName;
							}
						}
					}
					titleWithDetails += ")";
					trackTitle = titleWithDetails;
				}
				trackDescription = trackTitle;
				if (item.isRemote())
				{
					trackDescription += " " + item.uri;
				}
			}
			else
			{
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					// fall back to the file name if there is no title
					trackDescription = item.uri;
				}
			}
		}
		return getString(com.ElraRia.R.string.listening_to, trackDescription);
	}

	/**
	 * Moves the local cursor, hands the playlist to the service and sends a PLAY intent for the
	 * index; nothing is sent without a bound service or an adapter item at that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// set up new position
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
			startService(playIntent);

			// The title view is looked up again on the next update.
			trackTitleView = null;  // look up the title view again
			// Without a binding, the PLAY intent is also used to bind, and the return leaves
			// refreshing the controls to onServiceConnected.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	* Returns true if the given address differs from the last one without usable metadata.
	*/
	boolean isDifferentFromLastUrl(String url)
	{
		// False for a null address, so a null stream URI is never fetched.
		return url != null && !url.equals(lastBadUrl);
	}

	// copies the track metadata into the fields shown by the track info dialog
	private void setTrackInfo(AudioItem item, DownloadResult result)
	{
		String shoutcast;
		// With metadata, the title gets two line breaks and the song title appended, and the
		// second text lists online status, listener counts and bitrate, one per line.
		if (result != null && result != DownloadResult.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + newline + newline + result.getSongTitle() : item.title;
			shoutcast = getString(result.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline +
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline +
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream metadata carries no tags, so the tag sections are cleared and hidden by
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	* Shows the track info dialog for the given item and metadata.
	*/
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Clears the fetch bookkeeping, then closes dialog 3 and opens dialog 2 in a runnable
		// posted to the handler.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastUrl(item.uri);
				}
			});
		}
	}

	/**
	* Builds the track info dialog (2) and the getting-track-info progress dialog (3).
	*
	* @param id the dialog ID
	*
	* @return The dialog
	*/
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState
		// reads the scroll from; dialog 3 is the indeterminate progress dialog.
		Dialog result;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// build a dialog to show the results
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so it is built fresh next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section and hides its heading, line and text when the value is
		// empty; dialog 3 starts the fetch for pendingItem.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// The same heading, line and text visibility pattern covers the stream status
				// section.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the dialog's layout pass.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else
		if (id == 3)
		{
			// Three paths: live streams use Downloader unless the URI is lastBadUrl; assets read
			// tags through AssetInfoTask; anything else goes to RemoteInfoTask. Each path hands
			// its result to dialog 2.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// A live stream whose URI equals lastBadUrl skips the fetch and shows the dialog
				// without metadata.
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastUrl(item.uri))
					{
						this.pendingItem = item;
						Downloader.DownloadListener callback = new Downloader.DownloadListener()
						{
							@Override
							public void onDownloaded(DownloadResult result)
							{
								showTrackInfo(item, result);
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
						Downloader streamTask = new Downloader(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo trackInfo)
					{
						// Dialog 3 goes before dialog 2 shows. Without tags (null) the artist,
						// album and year are cleared.
						trackInfoTask = null;
						pendingItem = null;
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
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// The asset path joins folder and file, e.g. folder "music" and URI
						// "a.mp3" give "music/a.mp3"; a null or empty folder leaves the URI as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingItem = null;
						// The progress dialog is closed in a posted runnable, so the removal
						// happens after the current prepare pass has finished. The item's own
						// title and description are shown instead.
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteTask;
				// Any other item is treated as a remote address.
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is closed
			// and a toast says so.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Audio119319.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
