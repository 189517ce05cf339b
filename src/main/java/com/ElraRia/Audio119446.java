/*
 * Shows an audio playlist in a RecyclerView under a music control bar, and drives playback by
 * sending action intents to AudioService while also binding to it for direct reads such as
 * position, state and current playlist. The playlist is either built at once from resource arrays,
 * or, when expandable, loaded or expanded by Audio119446_PlaylistManager, whose local broadcasts
 * reach PlaylistManagerReceiver, which installs the list, syncs it with the service and refreshes
 * the rows. AudioServiceReceiver updates buttons, seek bar and title from service broadcasts, but
 * only while the service plays this activity's playlist. Binding and all three receivers are set
 * up in onStart and torn down in onStop, and CacheSyncTask runs each time the cache service
 * connects to reconcile the cache states of the items. Shuffle and repeat modes are kept in shared
 * preferences and take precedence over the modes stored in a playlist.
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
import android.graphics.Color;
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

import com.ElraRia.AudioService.PlaybackState;
import com.ElraRia.CacheItem.CacheState;
import com.ElraRia.Playlist.AdvanceReason;
import com.ElraRia.Playlist.PlaylistSource;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control-bar clicks plus row taps and context-menu creation from
 * PlaylistAdapter; refreshList passes this activity to the adapter constructor for all three
 * listener roles.
 */
public class Audio119446 extends AndromoActivity
		implements View.OnClickListener,
				   PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuListener
{
	// Request codes
	private static final int SET_VOLUME_REQUEST = 50;

	/**
	 * Returned by getActivityTypeForAnalytics as the activity type.
	 */
	private static final String EVENT_TYPE = "Audio";

	private static boolean analyticsEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent can be reached with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
	 * first connection, so each playback action checks it before building an intent from its
	 * action strings.
	 */
	private AudioService audioService;
	/**
	 * Set just before bindService so a second onStart does not bind again while the connection is
	 * still pending; onStop resets it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * True only once onServiceConnected has run; onStop unbinds only when it is set, and playTrack
	 * binds again when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when the cache connection arrives and cleared by onStop or a disconnect; onStart binds
	 * the cache service whenever it is false.
	 */
	private boolean cacheBound;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so at most one of each is registered while the activity
	 * is started.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Fetched first in onCreate because onStart and onStop use it to register and unregister all
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * When this is null the context-menu cache actions fall back to starting AudioCacheService
	 * with an intent, except stop-download, which then does nothing.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheLoader pendingCache;
	/**
	 * Started from the cache connection callback and cancelled in onStop, so a pass never runs
	 * past the activity's stop.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the rows; it stays null until a playlist is built or arrives from the
	 * manager, and onServiceConnected may replace it with the service's own instance when both are
	 * the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in
	 * instance state and compared with the no_track string by several handlers.
	 */
	private String statusText;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Context menu and ringtone setting
	private boolean allowRingtone = true;
	/**
	 * These flags, like allowRingtone, gate which context-menu entries are added and which
	 * selected groups do anything; all start true.
	 */
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
	 * removed.
	 */
	private boolean allowShareAction = true;
	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1
	 * when nothing waits; doubles as the runtime permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; both are set together and reset to -1
	 * together on refusal, cancel or completion.
	 */
	private int pendingResult = -1;

	// Toolbar display
	private boolean progressActive;
	/**
	 * Held only while refreshNeeded is true so startRefreshSpinner and stopRefreshSpinner can swap
	 * its action view; null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the track resource arrays describe a playlist that must be expanded by the manager;
	 * it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 means not yet resolved; onCreate resolves it through ThemeResolver, and the share
	 * fallback text uses the resolved theme's name.
	 */
	int themeId = -1;
	/**
	 * Last swatch color applied to the control bar background by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * When true, refreshList or the service connection plays track 0; onCreate starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
	 * consumed once by refreshList or onServiceConnected and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	// Music control bar
	private int accentColor = -536870913;
	/**
	 * Both colors start at the same fixed ARGB value and are replaced by applyThemeColors, which
	 * onCreate and onToolbarSwatchReady call.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons keeps exactly
	 * one of the two visible whenever both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Nulled in onStop and playTrack so the next setTrackTitle looks it up again; updateSeekBar
	 * treats a null value as a reason to refresh the title from the service.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Visibility to apply on the next blink step; the blinker runnable flips it after each step.
	 */
	private boolean titleBlinkVisible = false;

	// Track info and metadata display
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose metadata fetch failed with a URL or connection error; it
	 * survives recreation through instance state and makes later fetches for that same uri skip
	 * the network.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track info dialog (id 2) should be showing; the dialog's OK button and cancel
	 * listener reset it, and onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * These fields hold the contents of dialog 2; they are filled by showTrackInfo or the
	 * TrackInfoListener and saved in instance state so onPrepareDialog can rebuild the dialog
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description, saved in onSaveInstanceState and restored by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; non-null after
	 * restore makes onCreate treat track info as retained.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch for dialog 3; cancelled when that dialog is cancelled or the activity is
	 * destroyed, and cleared when results arrive.
	 */
	TrackInfoTask infoTask;

	/**
	 * Created once and reused, so rapid shuffle or repeat toggles replace the visible text instead
	 * of queuing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity on the UI thread, so posted runnables run there even when a result
	 * callback arrives elsewhere.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle inState)
	{
		// The superclass sets up the layout, so the views looked up below exist only after this
		// call.
		super.onCreate(inState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119446_activity_title);

		// Inflate the control bar stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub becomes the music_controls layout; View.NO_ID as inflated id lets the
			// inflated view keep the id from that layout's root, which onToolbarSwatchReady later
			// looks up.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				// If inflation yielded nothing, the stub is hidden so it takes no space.
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the play and pause buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Every control is optional in the layout; a button that is not found is simply left
		// without a listener.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The list view is used without a null check here and in many handlers, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row size does not depend on adapter contents, which lets RecyclerView skip relayout when
		// data changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, so a value set earlier is kept.
		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}

		boolean retainedTrackInfo;
		// retainedTrackInfo becomes true when the info dialog was showing or a fetch was under
		// way, which later forces a zero cache age for expandable playlists.
		if (inState != null)
		{
			// Restore track info dialog if showing
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			retainedTrackInfo = showingTrackInfo;
			lastBadUrl = inState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				retainedTrackInfo = true;
			}

			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before the service connects and updateSeekBar may
			// replace it.
			statusText = inState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Retrieve other info
			progressActive = inState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			retainedTrackInfo = false;
		}

		// See if we should start playing a track automatically
		Intent startIntent = getIntent();
		// Only a fresh launch reads the auto-play extra, so recreating the activity after rotation
		// does not start the track again.
		if (startIntent != null && inState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Create and initialize the playlist, item view objects, etc.
		if (!Audio119446_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When the manager is idle, expandability is decided from the resource arrays:
			// expandable lists are loaded from the cached JSON file, plain ones are built right
			// here.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119446_track_types,
					R.array.Audio119446_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// The cache age is 24 hours (24 × 60 × 60 × 1000 = 86400000 ms) in the normal case
				// and 0 while track info is showing or being fetched; a PLAYLIST_NOT_LOADED reply
				// leads to expandPlaylist.
				long maxAge = 0;
				if (!showingTrackInfo && !retainedTrackInfo)
				{
					maxAge = 86400000; // 24 hr.
				}

				loadPlaylistFromCache(maxAge);
			}
			else
			{
				// A plain playlist is built synchronously from the four resource arrays with the
				// same id that expandPlaylist uses, taking the saved shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio119446/playlist_114";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
						R.array.Audio119446_track_files,
						R.array.Audio119446_track_titles,
						R.array.Audio119446_track_descriptions,
						R.array.Audio119446_track_types);
				trackBuilder.source = PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				// No manager round trip is needed here, so the adapter is filled at once.
				refreshList();
			}
		}
		else
		{
			// With the manager already busy, expandability is recomputed only on a fresh start;
			// after recreation the restored flags are kept and the manager's broadcast will
			// deliver the playlist.
			if (inState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119446_track_types,
						R.array.Audio119446_track_files);

				refreshNeeded = playlistExpandable;
			}

			// startRefreshSpinner defers through progressActive when the menu does not exist yet.
			if (Audio119446_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into the layout slot as soon as the activity is created;
		// onDelayedAdLoad repeats this.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Color.WHITE tells applyThemeColors to take the accent color from the toolbar theme
		// instead.
		applyThemeColors(Color.WHITE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only SET_VOLUME_REQUEST is handled here; the result code is ignored and the permission
		// is checked again, because the system settings screen gives no useful result code.
		switch (requestCode)
		{
		case SET_VOLUME_REQUEST:
		{
			// When the user granted write-settings access and a sound request is still waiting, it
			// resumes with the stored group and position; otherwise the pending request is
			// dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
						pendingResult != -1)
				{
					setSoundFromPermission(pendingRequestCode, pendingResult);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingResult = -1;
			}
		}
		}

		// Reached for every request code, including SET_VOLUME_REQUEST.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int viewId = v.getId();
		// Play hands this activity's playlist to the service and starts at the playlist's current
		// index, or 0 when there is no playlist; the service's own action string and class are
		// used so the intent reaches the bound instance's class.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getEventCategory();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Previous moves the service only when it already plays this playlist; otherwise only
			// the local current index moves and the rows redraw, with no playback started.
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			// Same split as previous: the service advances when it plays this playlist, otherwise
			// the local index advances with MANUAL as the reason.
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step
			// with a toast.
			final RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu adds entries with the playlist position as item id and the
		// action as group id, so the id here is a row index and the group picks what to do.
		final int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Setting a sound needs write-settings access first; setSoundFromPermission then also
		// checks storage permission, while requestWriteSettingsPermission records the group and
		// position and asks the user.
		case 1: // Ringtone
		{
			if (allowRingtone)
			{
				if (canWriteSettings())
				{
					setSoundFromPermission(1, pos);
				}
				else
				{
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;
		}
		case 2: // Notification
		{
			if (allowNotificationSound)
			{
				if (canWriteSettings())
				{
					setSoundFromPermission(2, pos);
				}
				else
				{
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;
		}
		case 3: // Alarm
		{
			if (allowAlarmSound)
			{
				if (canWriteSettings())
				{
					setSoundFromPermission(3, pos);
				}
				else
				{
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;
		}
		case 4: // Share
		{
			if (allowShare)
			{
				// Share builds a plain-text ACTION_SEND from the selected item's description,
				// falling back to a listening-to line with the theme's name when the description
				// is empty.
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null)
					{
						String description = buildTrackDescription(selectedItem);
						if (description.length() == 0)
						{
							description = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		}
		case 6: // Show track info
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					trackInfoItem = selectedItem;
					// Showing dialog 3 triggers onPrepareDialog, which starts the actual info
					// fetch for trackInfoItem.
					showDialog(3);
				}
			}
			break;
		}
		case 11: // Download to the cache, then play
		{
			if (playlist != null)
			{
				final AudioItem selectedItem = playlist.getItem(pos);
				// Live streams and items that cannot be downloaded are skipped without a message.
				if (selectedItem != null &&
						selectedItem.isDownloadable() &&
						!selectedItem.type.isLiveStream())
				{
					// A fresh request code from IdGenerator keeps this PendingIntent from matching
					// an earlier one, since PendingIntents with the same request code and equal
					// intents are reused by the system.
					final int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String trackTitle = selectedItem.title;

					// Create an intent to start playing the track
					final Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", pos);
					playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					// Besides the index, the play intent carries the playlist id, the manager
					// prefix, the title when non-empty, and a PendingIntent to the manager's load
					// action for Audio119446_playlist.json.
					playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
							Audio119446_PlaylistManager.getPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
					{
						playIntent.putExtra("com.ElraRia.extra.TITLE", trackTitle);
					}

					// Add pending intent for loading playlist
					Intent loadPlaylistIntent = Audio119446_PlaylistManager.createLoadIntent(
							this, "Audio119446_playlist.json");
					playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					// The cache service fires this PendingIntent after the download finishes; a
					// direct call is used when bound, otherwise an intent with AUTOPLAY true
					// carries it.
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlayIntent != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadWithOptions(selectedItem.uri, false, true, pendingPlayIntent);
						}
						else
						{
							final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(cacheIntent);
						}

						getEventCategory();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		// Queues the file for download without playing it afterwards, through the bound service or
		// a DOWNLOAD intent with AUTOPLAY false.
		case 12: // Queue download to the cache
		{
			if (playlist == null)
			{
				break;
			}

			final AudioItem selectedItem = playlist.getItem(pos);
			if (selectedItem != null &&
					selectedItem.isDownloadable() &&
					!selectedItem.type.isLiveStream())
			{
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(selectedItem.uri);
				}
				else
				{
					final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
					cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; with no binding nothing happens.
		case 13: // Stop download
		{
			if (playlist != null &&
					audioCacheService != null)
			{
				final AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		}
		// Groups 14 and 15 both just play the chosen track.
		case 14:
		case 15: // Play track
		{
			playTrack(pos);

			getEventCategory();
			getActivityTitleForAnalytics();
			break;
		}
		// Pause and stop act only when the service plays this playlist and the chosen row is its
		// current track; auto-play is turned off first.
		case 16: // Pause
		{
			if (audioService != null &&
					playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case 17: // Stop
		{
			if (audioService != null &&
					playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		// Resetting the current track seeks the player to 0 and clears its cached position; for
		// any other track only the cached position is cleared, which needs the bound cache
		// service.
		case 18: // Reset playback position
		{
			if (audioService != null &&
					playlist != null)
			{
				boolean handled = false;
				if (isPlayingCurrentPlaylist() &&
						playlist.isCurrentIndex(pos))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setItemPosition(playlist.getUri(pos), 0);
					}

					handled = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemPosition(playlist.getUri(pos), 0);
					handled = true;
				}

				// Rows redraw only when a position was actually reset.
				if (handled)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Deletes the cached file through the bound service, or by starting the service with a
		// DELETE intent.
		case 19: // Delete from cache
		{
			if (playlist != null)
			{
				final AudioItem selectedItem = playlist.getItem(pos);
				if (selectedItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(selectedItem.uri);
					}
					else
					{
						final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		}
		default:
		{
			return super.onContextItemSelected(item);
		}
		}

		// Every known group counts as handled, even when its allow flag is off and nothing was
		// done.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		// Managed dialogs are created once per id and then reused; onPrepareDialog fills
		// trackInfoView each time dialog 2 is shown.
		case 2: // Track info
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
		}
		// Dialog 3 is an indeterminate progress dialog; cancelling it stops the fetch and removes
		// the dialog so the next request creates a fresh one.
		case 3: // Get track info
		{
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;

						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
		{
			dialog = super.onCreateDialog(id);
		}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an always-visible action with its own icon, or removed
		// altogether when sharing is off.
		if (allowShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; a spinner requested before the menu existed
		// starts now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Repeats the content ad load from onCreate when the superclass triggers a delayed load.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		// Do last resort cleanup here
		if (infoTask != null)
		{
			// Cancels the running info fetch and drops the pending item so neither outlives the
			// activity.
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

		boolean processed = false;
		switch (itemId)
		{
		// Going to the current track only shows a no_current_track toast.
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
			break;
		}
		// The scroll position is saved first so refreshList can restore it once the expanded
		// playlist arrives.
		case R.id.refresh:
		{
			saveListPosition();
			expandPlaylist();

			getEventCategory();
			getActivityTitleForAnalytics();

			processed = true;

			break;
		}
		// Repeat choices from the menu need a playlist and change the mode without a toast.
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}

			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}

			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}

			break;
		}
		// Share prefers the service's now-playing text and appends the uri of a remote current
		// item; otherwise the playlist's current item is described, and an empty result falls back
		// to the theme's name.
		case R.id.share:
		{
			String description = "";
			if (audioService != null && audioService.hasTrack())
			{
				final String title = audioService.getNowPlayingText();
				// The now-playing text is skipped when empty or when it equals the no_track
				// placeholder.
				if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
				{
					description = getString(R.string.listening_to, title);
				}

				AudioItem streamItem = audioService.getCurrentItem();
				if (streamItem != null &&
						streamItem.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}

					description += streamItem.uri;
				}
			}
			else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
			{
				description = buildTrackDescription(playlist.getCurrentItem());
			}

			if (description.length() == 0)
			{
				description = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);

			processed = true;
			break;
		}
		// processed stays false for both shuffle choices, so super.onOptionsItemSelected also
		// receives the item.
		case R.id.shuffle_mode_off:
		{
			ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
			setPlaylistMode(newMode, null);

			break;
		}
		case R.id.shuffle_mode_on:
		{
			ShuffleMode newMode = ShuffleMode.SHUFFLE;
			setPlaylistMode(newMode, null);

			break;
		}
		// Stop is reported as handled even when the service is not bound.
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			processed = true;
			break;
		}
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the list position and current track in the preferences
		// before the activity may be stopped or destroyed.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View detailView;
		TextView textView;
		switch (id)
		{
		// Each optional field (artist, album, year, stream status, description) shows its heading,
		// divider and text only when non-empty, and hides all three otherwise; the title falls
		// back to track_has_no_title.
		case 2: // Track info
		{
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
					getString(R.string.track_has_no_title));
			}

			detailView = trackInfoView.findViewById(R.id.artist_heading);
			View detailLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.VISIBLE);
				}
				if (detailLine != null)
				{
					detailLine.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.GONE);
				}
				if (detailLine != null)
				{
					detailLine.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			detailView = trackInfoView.findViewById(R.id.album_heading);
			detailLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.VISIBLE);
				}
				if (detailLine != null)
				{
					detailLine.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.GONE);
				}
				if (detailLine != null)
				{
					detailLine.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			detailView = trackInfoView.findViewById(R.id.year_heading);
			detailLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.VISIBLE);
				}
				if (detailLine != null)
				{
					detailLine.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.GONE);
				}
				if (detailLine != null)
				{
					detailLine.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			detailView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			detailView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// scrollTo is posted so it runs after layout; scrolling before the view is
					// measured has no effect.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
							{
								@Override public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
			else
			{
				if (detailView != null)
				{
					detailView.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			break;
		}
		// Dialog 3 starts one of three fetches: a Downloader for live streams, an AssetInfoTask
		// for bundled assets, or a RemoteInfoTask for other uris, each ending in dialog 2.
		case 3: // Getting track info
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream is only queried when its uri differs from lastBadUrl. A
					// repeated uri shows the stream's own title and description with an empty
					// result.
					final boolean infoNeedsRefresh = differsFromLastUrl(item.uri);

					if (infoNeedsRefresh)
					{
						trackInfoItem = item;

						// The Downloader result goes to showTrackInfo, which removes dialog 3 and
						// shows dialog 2 with the stream's status lines.
						Downloader metadataTask = new Downloader(
								new Downloader.DownloadListener()
								{
									@Override
									public void onDownloaded(DownloadResult result)
									{
										showTrackInfo(item, result);
									}

									@Override
									public void onError(String url, int code)
									{
										// An unreachable server (-1) or a malformed URL (-3) is
										// kept, so that stream is not asked again.
										if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION)
										{
											lastBadUrl = url;
										}
									}
								});
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					final TrackInfoListener listener = new TrackInfoListener()
					{
						@Override public void onTrackInfo(TrackInfo trackInfo)
						{
							// Dialog 3 goes before dialog 2 shows. Without tags (null) the
							// artist, album and year are cleared.
							infoTask = null;
							trackInfoItem = null;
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

					// The asset path is the playlist folder plus "/" plus the uri when the folder
					// is non-empty, so folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;

						try
						{
							String fileName = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch block below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// The dialog still shows, with the title and description alone.
							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override public void run()
									{
										showTrackInfo(item, DownloadResult.empty());
									}
								});
							}

							// Returns early so the break below is skipped; the task was never
							// started.
							return;
						}
					}
					else
					{
						// Any uri that is neither a live stream nor an asset is read by
						// RemoteInfoTask.
						RemoteInfoTask fileTask = new RemoteInfoTask(listener);
						infoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without an item, for instance after a restore that saved none, dialog 3 is
				// removed and a toast shown; posting lets this onPrepareDialog call finish before
				// the dialog goes away.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio119446.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu is shown, the radio item matching the current shuffle mode and the
		// one matching the repeat mode are checked.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				final int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentItem = subMenu.findItem(itemId);
				if (currentItem != null)
				{
					currentItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				final RepeatMode repeatMode = getRepeatMode();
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

				MenuItem currentItem = subMenu.findItem(itemId);
				if (currentItem != null)
				{
					currentItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the context-menu groups, passed as permission request codes
		// by setSoundFromPermission; a grant sets the sound for the stored position.
		switch (requestCode)
		{
		case 1:
		{
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingResult,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingResult,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingResult,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		// The pending request is cleared in every case, granted or not, including codes handled by
		// super.
		pendingRequestCode = -1;
		pendingResult = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On returning to an expandable playlist the manager's last status decides: EXPANDED
		// re-expands, SAVED reloads the cached file if it is at most 24 hours old.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus playlistStatus = Audio119446_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistFromCache(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is going through a configuration change; onPause clears the flag
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Get any information about the track we're retrieving
		if (trackInfoItem != null)
		{
			// Saved only while a fetch is pending; onCreate reads it back to keep the fetch state
			// and force a zero cache age.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		// Update display information
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 shows; otherwise no
		// value is stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// Save toolbar/progress status
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is reread on every start, so a change made elsewhere applies after
		// returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service to set play/pause status
		if (!serviceBound && !bindRequested)
		{
			// The START action with BIND_AUTO_CREATE creates the service if needed; the connection
			// callback then fills audioService and updates the UI.
			bindRequested = true;

			final Intent bindIntent = new Intent("com.ElraRia.audio.action.START",
					null, this, AudioService.class);
			bindIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// The cache service is bound on each start when not yet bound; its connection callback
			// starts CacheSyncTask.
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receiver for updating play/pause buttons
		if (audioServiceReceiver == null)
		{
			// The service broadcasts state, now-playing text, position, track and error changes;
			// all five arrive at AudioServiceReceiver.
			IntentFilter stationChangeFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			stationChangeFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stationChangeFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			stationChangeFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			stationChangeFilter.addAction("com.ElraRia.broadcast.ERROR");
			stationChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, stationChangeFilter);
			}
		}

		// Receive the result of setting a ringtone, alarm sound, or notification sound
		if (setRingtoneReceiver == null)
		{
			// Results from SetRingtoneService arrive as RINGTONE_SET or ERROR broadcasts.
			final IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// See if the playlist loads or expands successfully
		if (playlistManagerReceiver == null)
		{
			// Manager results for load, save, expand and errors arrive at PlaylistManagerReceiver.
			IntentFilter loadFilter = new IntentFilter("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadFilter.addAction("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadFilter.addAction("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadFilter.addAction("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loadFilter.addAction("com.ElraRia.Audio119446.PlaylistManager.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, loadFilter);
			}
		}

		// Before the service connects, audioService is still null here, so this shows the
		// disabled, zeroed control bar.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable)
		{
			if (!Audio119446_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// The sync pass is cancelled; its loops check isCancelled and onPostExecute skips the
		// redraw.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again; audioService itself stays
		// set until onDestroy.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);

			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);

			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);

			playlistManagerReceiver = null;
		}

		// Clean up display objects
		titleView = null;
		// Dropping the views makes the next use look them up again; a null seekBar also stops
		// progressUpdater from rescheduling itself.
		seekBar = null;

		stopTitleBlink();
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// Color.WHITE means no swatch, so the control bar keeps its background; the title color is
		// applied either way, and a white title color makes applyThemeColors fall back to the
		// theme.
		if (swatchColor != Color.WHITE)
		{
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The base class calls this to install the audio_main layout, which holds the recycler and
		// the control bar stub.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, which covers RecyclerView's NO_POSITION of -1.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventCategory();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries use the row position as item id and the action as group id, matching
	 * onContextItemSelected; the ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (allowRingtone && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (allowNotificationSound)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (allowAlarmSound)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (allowShare)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119446_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes array.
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private static String getEventCategory()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Central gate for playback handling: true only when bound, a local playlist exists, and the
	 * service's playlist is the same playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean currentPlaylist = false;

		if (audioService != null &&
				playlist != null)
		{
			currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return currentPlaylist;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is true; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
		// telephony.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * This is true only for a non-null uri that differs from lastBadUrl. While lastBadUrl is
	 * null, any non-null uri differs.
	 */
	private boolean differsFromLastUrl(String listenUrl)
	{
		return listenUrl != null && !listenUrl.equals(lastBadUrl);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the cache service builds for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * With a title, details are added in parentheses in album, artist, year order, and remote
	 * items get their uri appended; for example title "Song", album "A", year "1999" gives "Song
	 * (A, 1999)". Without a title only the uri is used, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			final String title = item.title;
			if (title != null &&
					title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				description = title;
				if (hasAlbum ||
						hasArtist ||
						hasYear)
				{
					description += " (";

					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
						{
							description += ", " + artist;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else // Year only
					{
						description += year;
					}

					description += ")";
				}

				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}

					description += item.uri;
				}
			}
			else // No title
			{
				final String srcUrl = item.uri;
				if (srcUrl != null &&
						srcUrl.length() > 0)
				{
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for ringtones; only then SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int pos, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(pos))
				{
					item = playlist.getItem(pos);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);

						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The list is put into the manager's static current-playlist slot before the SAVE intent
	 * starts the service, since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent cacheIntent = new Intent("com.ElraRia.Audio119446.PlaylistManager.action.SAVE",
				null, this, Audio119446_PlaylistManager.class);
		cacheIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119446_playlist.json");
		Audio119446_PlaylistManager.setCurrentPlaylist(playlist);
		startService(cacheIntent);
	}

	/**
	 * The local current index is set first even when the service is not bound; playback starts
	 * only when the adapter has a row at that position and audioService is set.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// We play the currently tapped track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);

			startService(playIntent);

			// Nulling the title view makes updateSeekBar refresh the title from the service.
			titleView = null;

			// After a disconnect the service object is still held but not bound, so binding again
			// is requested; the connection callback then runs updateSeekBar instead of this
			// method.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	/**
	 * The manager is seeded with an empty playlist carrying the id and the saved modes, then told
	 * which resource arrays to expand and to save the result; the spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.ElraRia.Audio119446.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio119446_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio119446/playlist_114";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio119446_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119446_track_files);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119446_track_titles);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119446_track_descriptions);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119446_track_types);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119446_playlist.json");
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second triggers
	 * expandPlaylist in PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		Intent cacheIntent = new Intent(
				"com.ElraRia.Audio119446.PlaylistManager.action.LOAD",
				null, this, Audio119446_PlaylistManager.class);
		cacheIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119446_playlist.json");
		cacheIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(cacheIntent);
	}

	/**
	 * Reuses the adapter when one exists, otherwise creates it, then restores the saved scroll
	 * position.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() != null)
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		else
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio119446));
		}

		restoreListPosition();

		// See if we should automatically start playing
		if (playlist != null &&
				audioService != null)
		{
			// Auto-play happens only when the service is stopped or paused on another playlist;
			// the requested index is consumed either way, so launching with AutoPlayTrack 3 while
			// the service is paused on this same playlist plays nothing and resets it to -1.
			if (autoPlayTrack >= 0)
			{
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentPlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences shared by audio activities hold the shuffle and repeat modes; the list
	 * position instead goes to Activity.getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.ElraRia.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; loadRepeatMode yields null only when no SharedPreferences object
	 * is returned, and then the playlist's mode, the service's mode, or OFF is used in that order.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int soundTypeNameId;

		switch (soundType)
		{
		case RingtoneManager.TYPE_ALARM:
		{
			soundTypeNameId = R.string.alarm_sound;

			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION:
		{
			soundTypeNameId = R.string.notification_sound;

			break;
		}
		case RingtoneManager.TYPE_RINGTONE:
		{
			soundTypeNameId = R.string.ringtone;

			break;
		}
		default:
		{
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		}

		return getString(soundTypeNameId);
	}

	/**
	 * Reads the per-activity preferences, not the named file, and defaults to row 0.
	 */
	private void restoreListPosition()
	{
		// Retrieve saved position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * With no stored value the default name OFF is parsed; a stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());

			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	/**
	 * Same as loadRepeatMode with SEQUENTIAL as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name());

			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
	}

	/**
	 * The first fully visible row is stored; -1, returned when no row is fully visible, is stored
	 * as 0. The playlist's playback state and current index go along, and commit writes
	 * synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		// Save current list position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The local list takes the new mode and is reshuffled on SHUFFLE; the service's list takes the
	 * mode too, but is shuffled only when hasSameOrder reports that its order differs from the
	 * local list.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = newMode;

			if (newMode == ShuffleMode.SHUFFLE)
			{
				boolean currentPlaylist = playlist != null ?
						serviceList.hasSameOrder(playlist) : false;
				if (!currentPlaylist)
				{
					serviceList.shuffle();
				}
			}
		}

		// The indicator, the saved preference and the optional toast follow in every case, even
		// when neither list exists.
		updateShuffleIndicator(newMode);

		// Save shuffle mode for future playlists
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null &&
				message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The new mode goes to the service, the local playlist, the indicator and the named
	 * preferences, so later playlists start with it.
	 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		// Save repeat mode for future playlists
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null &&
				message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same listener handles yes and no and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, buttonListener)
			.setNegativeButton(android.R.string.no, buttonListener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * The pending group and position are stored first because the permission result arrives later
	 * in onRequestPermissionsResult, which reads pendingResult.
	 */
	private void setSoundFromPermission(final int requestCode, final int pos)
	{
		pendingRequestCode = requestCode;
		pendingResult = pos;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, the user confirms in a dialog before the system
			// request; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code comes from the pending field, which holds the
								// group stored at the top of this method.
								ActivityCompat.requestPermissions(Audio119446.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingResult = -1;

								break;
							}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingResult = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			// Without storage permission nothing is set now; the grant resumes the work in
			// onRequestPermissionsResult.
			return;
		}

		// Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
		switch (requestCode)
		{
		case 1:
		{
			setAsSound(pos, RingtoneManager.TYPE_RINGTONE);

			break;
		}
		case 2:
		{
			setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);

			break;
		}
		case 3:
		{
			setAsSound(pos, RingtoneManager.TYPE_ALARM);

			break;
		}
		}

		pendingRequestCode = -1;
		pendingResult = -1;
	}

	/**
	 * Opens the system write-settings screen for this package after the user agrees; the return
	 * lands in onActivityResult with SET_VOLUME_REQUEST, which resumes the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pos)
	{
		pendingRequestCode = requestCode;
		pendingResult = pos;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						permissionIntent.setData(Uri.parse("package:com.ElraRia"));
						startActivityForResult(permissionIntent, SET_VOLUME_REQUEST);

						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingResult = -1;

						break;
					}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingResult = -1;
				}
			});
	}

	/**
	 * Looks the view up lazily, so it works after onStop has dropped other views, and does nothing
	 * when the layout lacks it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even without a title view, so the text is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(final String message)
	{
		if (message != null &&
				message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fetch state is cleared right away, on whatever thread delivers the result; the dialog work
	 * is posted to the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public void run()
				{
					removeDialog(3);

					String s = "";
					final String linefeed = System.getProperty("line.separator");

					// An empty or missing result yields only the item title; otherwise the
					// stream's song title is added after two line breaks, as in "Radio X" plus
					// song "Tune" giving "Radio X", a blank line, then "Tune".
					if (result == null || result == DownloadResult.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						trackInfoTitle = result.getSongTitle().length() > 0 ?
								item.title + linefeed + linefeed + result.getSongTitle() : item.title;

						// A non-zero status reads as online; the listener counts and bitrate
						// follow, one per line.
						s = getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed;
						s += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + linefeed;
						s += getString(R.string.metadata_peak_listeners, result.peakListeners) + linefeed;
						s += getString(R.string.metadata_max_listeners, result.maxListeners) + linefeed;
						s += getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Visibility is restored only when both the blinker and the time view exist, so the text is
	 * not left hidden mid-blink.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without a menu item yet, progressActive records the request so onCreateOptionsMenu can start
	 * the spinner; the flag is also saved across recreation.
	 */
	private void startRefreshSpinner()
	{
		progressActive = false;

		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
		}
		else
		{
			progressActive = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		progressActive = false;
	}

	/**
	 * Pause is shown only when playing and the service plays this playlist; in every other case
	 * play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean currentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (currentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (currentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * OFF uses the plain repeat icon in the secondary color; ALL_TRACKS and ONE_TRACK end tinted
	 * with the accent color, ONE_TRACK with its own icon.
	 */
	private void updateRepeatIndicator(RepeatMode newMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			final int colorFilter;

			switch (newMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = secondaryColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorFilter = accentColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = accentColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps whatever icon is set and only changes the tint to the accent color.
	 */
	private void updateShuffleIndicator(ShuffleMode newMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			final int colorFilter;

			switch (newMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = secondaryColor;
				break;
			case SHUFFLE:
				colorFilter = accentColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop drops it; the enabled path needs a
	 * bound service playing this playlist, otherwise the bar is disabled and the bar resets to
	 * zero with the no_track title.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null &&
					isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					String currentText = "";
					// A position or duration of -1 is shown as "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						currentText = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentText = "0:00";
					}

					setCurrentTimeText(currentText);

					int maxProgress = audioService.getDuration();
					String totalTimeText = "";
					if (maxProgress != -1)
					{
						totalTimeText = TimeFormatter.format(maxProgress);
					}
					else
					{
						totalTimeText = "0:00";
					}

					setTotalTimeText(totalTimeText);

					// While playing, progressUpdater takes over and refreshes the bar each second.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service plays this playlist; the
						// time text follows the thumb regardless.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Color.WHITE is the cue to take the accent color from the toolbar theme's primary text color;
	 * the secondary color starts equal to the accent and is replaced by the theme's secondary text
	 * color when a toolbar theme exists.
	 */
	private void applyThemeColors(int colorAccent)
	{
		// With no color given, take the accent color from the toolbar theme
		if (colorAccent == Color.WHITE)
		{
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = colorAccent;
		}
		secondaryColor = accentColor;

		// Get secondary color from theme
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// Highlight play button
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Highlight pause button
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Highlight title text
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		// Highlight time display
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		// Highlight 'Prev' button
		final ImageView previousButton = (ImageView) findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Highlight 'Next' button
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the secondary tint; updateModeIndicators later applies the
		// accent to an active mode.
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Highlight repeat indicator
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Highlight total time display
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Returns early, without handing the list to the service, when the service plays a different
	 * playlist; a service without a playlist simply receives the new one.
	 */
	private void syncPlaylist(Playlist playlistToSync)
	{
		if (audioService != null && playlistToSync != null)
		{
			Playlist loadedPlaylist = audioService.getPlaylist();
			if (loadedPlaylist != null)
			{

				// If the service plays another playlist with the same tracks,
				// move the new list to the track that is playing
				if (!loadedPlaylist.matches(playlist))
				{
					if (!loadedPlaylist.isSamePlaylist(playlistToSync))
					{
						return;
					}

					// The service's own index is trusted only if the new list holds the item being
					// played at that index. Otherwise the item is searched in the new list.
					int loadedIndex = loadedPlaylist.getCurrentIndex();
					if (!playlistToSync.isValidIndex(loadedIndex) ||
							!AudioItem.areSame(playlistToSync.getItem(loadedIndex), audioService.getCurrentItem()))
					{
						final AudioItem streamItem = audioService.getCurrentItem();
						if (streamItem != null)
						{
							loadedIndex = playlistToSync.indexOf(streamItem);

							// Titles could have changed, so also try matching the track uri
							if (loadedIndex == -1)
							{
								loadedIndex = playlistToSync.indexOfUri(streamItem.uri);
							}
						}
						else
						{
							loadedIndex = -1;
						}
					}

					// With a found index the new list points at the playing track, for example the
					// track at service index 5 found at index 7 makes 7 current; otherwise the
					// list keeps its own index.
					if (playlistToSync.isValidIndex(loadedIndex))
					{
						playlistToSync.setCurrentIndex(loadedIndex);
					}
				}

				// Take over the playback state of the service
				playlistToSync.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist, which installs the new list directly.
			audioService.setPlaylist(playlistToSync);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Class for interacting with the main interface of
	 * the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service object comes from the binder's reference; later steps check audioService
			// for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the UI now that we're connected
			updateSeekBar();

			// A service paused on this playlist makes the current time blink right after
			// connecting.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == PlaybackState.Paused)
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			// A non-empty service list that is the same playlist replaces the local one, so both
			// share one object; an empty or missing service list receives the local one; a service
			// playing another playlist is left alone.
			if (playlist != null &&
					audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
						servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Unlike refreshList, auto-play here starts regardless of the service's current
				// state.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);

					autoPlayPending = false;
				}
			}

			// Update indicators
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag drops; audioService is kept, and playTrack binds again when it
			// sees the flag false.
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the main interface of
	 * the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service is pointed at audio_cache.dat and given Audio119446_cache.dat
			// through mergeAndDeleteCache before CacheSyncTask reads any item state.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119446_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Audio119446.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCache = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker titleBlinker = new Blinker(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (titleBlinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

	/**
	 * Updates the seek bar every second
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms while the service is playing, and stops once playback
		// stops, the service is gone or onStop has dropped the seek bar.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ElraRia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's results; PLAYLIST_SAVED is registered in onStart but has no branch
	 * here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the service if it has none or plays this one
				boolean updateService = true;
				// Decided before the local list is replaced: the service gets the new list when it
				// has none or plays the same playlist as the old local list; a null service gives
				// false, so the later service calls never run on null.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio119446_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The saved modes override the modes stored in the loaded file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

					updateModeIndicators();

					// Save playlist as soon as it changes
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old cached file leads to a full expansion.
				expandPlaylist();
			}
			else if ("com.ElraRia.Audio119446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Only hand the playlist to the service if it has none or plays this one
				boolean updateService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio119446_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();

					updateModeIndicators();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("com.ElraRia.Audio119446.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status string must name a PlaylistStatus constant, since valueOf throws
					// otherwise; only ERROR_EXPANDING ends the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache broadcasts need no handling here
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service plays this activity's playlist.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws for null or
				// unknown names.
				PlaybackState playerState = PlaybackState.valueOf(stateName);
				switch (playerState)
				{
				case Preparing:
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopTitleBlink();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
				}
				case Stopped:
				{
					// Stopped resets the bar and time, shows play, ends blinking, and clears the
					// title unless it already shows no_track.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopTitleBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				}
				case Playing:
				{
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				}
				// Paused shows play and starts the blinking current time.
				case Paused:
				{
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
					break;
				}
				default:
					break;
				}

				// Refresh the list to show current playing status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					final int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped, other
				// text is blanked unless the title already shows no_track.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.ElraRia.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message changes nothing.
				final String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * owner's playlist and audio service are read once, at the start of the pass, so the UI
		 * thread replacing them does not mix two lists. Each loop checks isCancelled so that onStop
		 * can end the loop early.
		 */
		Audio119446 owner;

		@Override
		protected final Object doInBackground(final Object... params)
		{
			// Both are read once from the owner, so the pass works on one consistent list and
			// service even if the UI thread replaces them.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean playlistChanged = false;
			if (playlist != null &&
					owner.audioCacheService != null)
			{
				// A downloaded file counts as available when the file exists in the cache
				// directory.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// With the service bound, each item is reconciled with the cache files and with
				// the player's state; without it only the files are checked.
				if (audioService != null)
				{
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist an empty item is used as the current one; every use of
					// sameItem is paired with isCurrentPlaylist.
					final AudioItem currentItem = isCurrentPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();

					final int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						final String trackUri = item.uri;
						final boolean sameItem = item.matches(currentItem);

						// A cached flag without its file is cleared; a DOWNLOADED item becomes
						// cached when its file exists and drops to NONE otherwise.
						if (owner.audioCacheService.isItemDownloaded(trackUri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
							if (cacheItem.cached)
							{
								if (!owner.isCachedFileAvailable(cacheItem.fileName))
								{
									owner.audioCacheService.setItemCached(trackUri, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (owner.isCachedFileAvailable(cacheItem.fileName))
								{
									owner.audioCacheService.setItemCached(trackUri, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(trackUri, CacheState.NONE);
								}

								playlistChanged = true;
							}

							final CacheState cacheState = cacheItem.state;

							// Queued items start downloading only when the network allows it, and
							// never for live streams or non-downloadable items.
							if (downloadAllowed && cacheState == CacheState.QUEUED)
							{
								if (item.isDownloadable() &&
										!item.type.isLiveStream())
								{
									owner.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING) &&
									(!isCurrentPlaylist || !sameItem))
							{
								owner.audioCacheService.setItemStatus(trackUri, CacheState.STOPPED);
								playlistChanged = true;
							}
						}

						// The playing item gets STREAMING, PLAYING or PAUSED from the live service
						// state, whether or not it was downloaded.
						if (isCurrentPlaylist &&
								sameItem)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									owner.audioCacheService.setItemStatus(trackUri, CacheState.STREAMING);
								}
								else
								{
									owner.audioCacheService.setItemStatus(trackUri, CacheState.PLAYING);
								}
								playlistChanged = true;
							}
							else if (audioService.isPaused())
							{
								owner.audioCacheService.setItemStatus(trackUri, CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound service only file presence is reconciled; continue skips
					// items with nothing to change, so playlistChanged is set only after an actual
					// update.
					final int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						final String trackUri = item.uri;
						if (owner.audioCacheService.isItemDownloaded(trackUri))
						{
							final CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
							if (cacheItem.cached)
							{
								if (owner.isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}
								owner.audioCacheService.setItemCached(trackUri, false);
							}
							else
							{
								if (cacheItem.state != CacheState.DOWNLOADED)
								{
									continue;
								}

								if (owner.isCachedFileAvailable(cacheItem.fileName))
								{
									owner.audioCacheService.setItemCached(trackUri, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(trackUri, CacheState.NONE);
								}
							}

							playlistChanged = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			// The boolean is boxed into the Object result that onPostExecute unboxes.
			return playlistChanged;
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(final Object result)
		{
			// Runs on the UI thread; rows redraw only when the pass changed something and was not
			// cancelled.
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
