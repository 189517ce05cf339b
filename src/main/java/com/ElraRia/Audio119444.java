/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, while AudioService plays the tracks and AudioCacheService keeps downloaded copies. The
 * playlist is built straight from resource arrays, or comes from Audio119444_PlaylistManager,
 * which loads, expands and saves it in a JSON file and answers by local broadcast. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so those references live
 * only between the two calls. The activity's playlist and the service's playlist are compared with
 * isSamePlaylist before any playback state is shown. Row context menus offer track info, sharing,
 * caching, and setting a track as ringtone, notification or alarm sound.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click, row click and row context menu listener, so refreshList passes
 * this same object three times when it creates the PlaylistAdapter.
 */
public class Audio119444 extends AndromoActivity implements
	View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// preference key -- shuffle mode
	static final String FLD_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	// preference key -- repeat mode
	static final String FLD_REPEAT_MODE = "REPEAT_MODE";
	
	// activity preference key -- current track index
	static final String FLD_CURRENT_INDEX = "currentTrack";
	
	// activity preference key -- player state
	static final String FLD_PLAYLIST_STATE = "playerState";
	
	// activity preference key -- list position
	static final String FLD_LIST_INDEX = "listIndex";

	/**
	 * Bundle key under which onSaveInstanceState stores statusText, so that onCreate can show the
	 * same title again after recreation.
	 */
	static final String FLD_STATUS_TEXT = "StatusText";
	
	/**
	 * Bundle key for lastBadUrl. It is kept across recreation so that a stream whose statistics
	 * request already failed is not asked again.
	 */
	static final String FLD_LAST_BAD_HTML = "LastBad7Html";
	/**
	 * Bundle key for the targetItem parcelable. In onCreate, the presence of this value alone
	 * marks a track info fetch as still in progress.
	 */
	static final String FLD_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for showingTrackInfo. Together with the key above, it decides whether onCreate
	 * loads the saved playlist with a zero maximum age.
	 */
	static final String FLD_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * The track info keys are written as one group in onSaveInstanceState and read back as one
	 * group in onCreate, so the dialog can be refilled without fetching again.
	 */
	static final String FLD_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String FLD_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String FLD_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String FLD_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String FLD_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String FLD_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Key for the description scroll offset. It is written only when the dialog view exists, and
	 * it is read with a default of 0.
	 */
	static final String FLD_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	/**
	 * These three flags carry refresh menu state across recreation: a pending progress animation,
	 * whether the refresh item is kept, and whether the playlist needs expanding.
	 */
	static final String FLD_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	static final String FLD_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String FLD_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// file the playlist manager loads and saves our playlist in
	private static final String PLAYLIST_FILENAME = "Audio119444_playlist.json";

	// maximum age of a saved playlist before it gets expanded again (one day)
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while onPrepareDialog fetches info. It is removed before
	 * DIALOG_TRACK_INFO is shown with the result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// permission request codes
	private static final int REQUEST_WRITE_RINGTONE = 1;
	/**
	 * Each request code names a sound type. The code is stored in permRequestCode and comes back
	 * in onRequestPermissionsResult, where it is mapped to the matching RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write settings screen. It is kept apart from the three
	 * permission codes because onActivityResult matches it alone.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * Context menu group ids. The item id of every entry is the playlist index, and the group
	 * chooses the branch in onContextItemSelected. onCreateItemContextMenu adds only groups 1, 2,
	 * 3, 4 and 6.
	 */
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_STREAM = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	private static boolean firstLaunch = true;
	
	// manages parent activity checking
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Primary color from onToolbarSwatchReady. It is used as the background of the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when no title view was found. It is compared with
	 * the no_track string to decide whether the title should be replaced.
	 */
	private String statusText;

	/**
	 * Set from the binder's serviceRef in onServiceConnected and cleared in onDestroy. Every use
	 * checks it for null, because it is unset until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Tracks the cache binding, so that onStart binds only once and onStop unbinds only what was
	 * bound.
	 */
	private boolean cacheBound;
	/**
	 * Cache service reference. When it is null, the context menu sends intents to
	 * AudioCacheService instead of calling its methods directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new sync task is started on every cache service connection. onStop cancels it and drops
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it
	 * in, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Track info shown by the dialog, filled by populateTrackInfo or by the TrackInfoListener.
	 * onPrepareDialog hides any section whose string is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. It is non-null from the context menu choice until a result
	 * arrives or the dialog is cancelled, and it is saved so that onPrepareDialog can fetch again
	 * after recreation.
	 */
	AudioItem targetItem; // for displaying dialogs only
	/**
	 * The running info fetch, which is a Downloader, an AssetInfoTask or a RemoteInfoTask. It is
	 * cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with item URLs by isNewUrl.
	 */
	volatile String lastBadUrl;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
	 * playlist manager. Only then do onRestart and onStop load and save through that service.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always sets this to false. refreshList and onServiceConnected read it to start
	 * track 0 and then clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains instance state, and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * The list uses a LinearLayoutManager, whose first completely visible position is stored and
	 * restored through the activity's private preferences.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, or null while the menu does not exist or the item was removed.
	 * startRefreshAnimation and stopRefreshAnimation act only through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers an animation request made before the menu existed. onCreateOptionsMenu replays it
	 * once the refresh item is found.
	 */
	private boolean startProgressOnReady;
	/**
	 * Keeps the refresh item in the options menu. It is set only when the playlist has to be
	 * loaded or expanded by the manager service.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is meant to be open. The OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. The service may hold a different instance, so code that acts on
	 * playback first checks isSamePlaylist against audioService.getPlaylist().
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader playlistLoader;

	/**
	 * Views are found lazily with findViewById and then cached. onStop nulls seekBar and titleView
	 * so that they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
		
	// current theme id
	int themeId = -1;
	
	// permission request code we used during our most recent permission request
	private int permRequestCode = -1;
	
	// item index we were using in the most recent permission request
	private int permRequestType = -1;
	
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * A single Toast is reused, so a new message replaces the text of the previous one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	
	// cached color values for toolbar and other non-toolbar UI controls
	private int accentColor = -536870913;
	/**
	 * Both colors start from the same placeholder value until applyThemeColors overwrites them.
	 * When it is called with -1 and no toolbar theme resolves, accentColor keeps that value.
	 */
	private int iconColor = -536870913;

	/**
	 * bindPending stops onStart and playTrack from issuing a second bindService while one is still
	 * outstanding. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * These flags gate both the context menu entries and the matching actions in
	 * onContextItemSelected. All of them start as true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped on every blinker tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it. The info
	 * callbacks use it to show and remove dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra, and only on a fresh creation. -1 means none.
	 * refreshList or onServiceConnected plays it once and then resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. Reconnecting reconciles the two playlists and may start an
	 * auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is assumed to be a ServiceBinder whose serviceRef holds the running
			// service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so the seek bar and title
			// reflect whatever the service is doing right now.
			refreshPlaybackUi();
			
			// A service that is paused on this playlist stops the blinker, so the current time
			// stays steady while playback is paused.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				stopBlink();
			}

			if (playlist != null && audioService != null) {
				// If the service already has a playlist, only adopt it when it is
				// the same playlist we would use otherwise.
				//
				Playlist servicePlaylist = audioService.getPlaylist();
				// For example, if the service holds our playlist with 10 items, its instance is
				// adopted, which keeps its current index and state. If it holds a different
				// non-empty list, both are left alone. If it has none, it receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance also hands it to the adapter, so the list
					// rows show the service's current item.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startPosition 0 and autoPlay false are reset every time the service's
						// playlist is set or adopted here, so nothing starts on its own.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Use app's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track wins over the pending flag, and both are cleared so the track
				// plays only once. For example, AutoPlayTrack=3 calls playTrack(3).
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
			// Indicators read the stored preferences first, so they match the saved modes even
			// when the service's playlist was adopted.
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to AudioCacheService. Each connect merges this activity's cache file and then
	 * resynchronises cache states in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Load the main cache and merge ours into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119444_cache.dat");
			// The activity field must be set before execute, because doInBackground reads
			// everything through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119444.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader reference is dropped together with the cache binding.
			playlistLoader = null;
		}
	};

	/**
	 * Each time the Blinker runs this runnable, the current time view toggles. The first tick
	 * hides it, because blinkVisible starts false.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Nothing happens until the time view has been looked up by setCurrentTime, or by the
			// places that call it.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) 
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar once a second. The runnable reposts itself only while the service is
	 * playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service means it has no position. The text then
					// shows 0:00 instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Checking isPlaying after updating means a final position is still drawn when
					// playback has just stopped.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	// Builds the "listening to" text for an item: title, artist/album/year
	// details and, for remote items, the URL.
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
		
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// Detail parts are joined with ", " inside brackets. For example, title Song,
				// artist A and year 1999 give "Song (A, 1999)", and an album only gives "Song
				// (B)".
				if (haveArtist || haveAlbum || haveYear) {
					StringBuilder textToDescribe = new StringBuilder();
					textToDescribe.append(title);
					textToDescribe.append(" (");
					
					if (haveArtist) {
						textToDescribe.append(artist);
						if (haveAlbum) {
							textToDescribe.append(", ");
							textToDescribe.append(album);
						}
						if (haveYear) {
							textToDescribe.append(", ");
							textToDescribe.append(year);
						}
					}
					else if (haveAlbum) {
						textToDescribe.append(album);
						if (haveYear) {
							textToDescribe.append(", ");
							textToDescribe.append(year);
						}
					}
					else if (haveYear) {
						textToDescribe.append(year);
					}
					textToDescribe.append(")");
					title = textToDescribe.toString();
				}
				// Remote items get their URI appended after one space, so a shared message carries
				// the link.
				if (item.isRemote()) {
					text = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				// Without a title the URI alone is used. If both are missing, the text stays
				// empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is always wrapped by the listening_to format string, even when it is empty.
		return getString(com.ElraRia.R.string.listening_to, text);
	}

	private void requestStoragePermissionAndSave(int requestCode, int listIndex)
	{
		// The code and the index are stored first, because the rationale dialog and
		// onRequestPermissionsResult finish the work later from these fields.
		permRequestCode = requestCode;
		permRequestType = listIndex;
		
		// When the permission is already granted, the sound is set at once and no dialog appears.
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the user confirms before the system prompt
			// appears. Declining or cancelling clears the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Confirm with user about request.
				//
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio119444.this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, permRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining and every other button both drop the pending request,
								// so a later result cannot apply it.
								permRequestCode = -1;
								permRequestType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permRequestCode = -1;
						permRequestType = -1;
					}
				};
				
				showConfirmDialog(getString(com.ElraRia.R.string.file_save_permission_request), 
						onClickListener, onCancelListener);
				// The request stays pending. onRequestPermissionsResult calls setItemAsSound with
				// the stored index if the permission is granted.
				return;
			}
			// No rationale is needed, so the system prompt is shown straight away with the
			// caller's request code.
			ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission is already granted. Set the sound, then reset our
		// permission request code/item.
		//
		switch (requestCode) {
			// The request code picks the RingtoneManager type. Any other code does nothing, but it
			// still clears the stored request.
			case REQUEST_WRITE_RINGTONE:
				setItemAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_NOTIFICATION_SOUND:
				setItemAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_ALARM_SOUND:
				setItemAsSound(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request is cleared on the granted path too, so a later onActivityResult cannot
		// repeat it.
		permRequestCode = -1;
		permRequestType = -1;
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Asks the playlist manager to load the saved JSON playlist, limited by the given maximum
		// age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.ElraRia.Audio119444.PlaylistManager.action.LOAD",
				null, this, Audio119444_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		// onCreate passes 0 when a track info dialog is shown or being fetched, and one day
		// otherwise. onRestart always passes one day.
		startService(intent);
	}

	// Fills in the track info fields from the item and, for streams, the
	// server statistics.
	private void populateTrackInfo(AudioItem item, DownloadResult info)
	{
		String shoutcast;
		// DownloadResult.empty() is compared by reference, so only that shared instance, or null,
		// counts as having no stream statistics.
		if (info != null && info != DownloadResult.empty()) {
			String newLine = System.getProperty("line.separator");

			// A current song title is placed under the item title after a blank line. For example,
			// "Radio" and "Live Set" become "Radio", an empty line, then "Live Set".
			trackInfoTitle = (info.getSongTitle().length() > 0)
					? item.title + newLine + newLine + info.getSongTitle() : item.title;

			// Five lines are built: online or offline from a non-zero status, current and unique
			// listeners, peak listeners, maximum listeners, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? com.ElraRia.R.string.metadata_status_online
							: com.ElraRia.R.string.metadata_status_offline)).append(newLine)
					.append(getString(com.ElraRia.R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
					.append(getString(com.ElraRia.R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newLine)
					.append(getString(com.ElraRia.R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newLine)
					.append(getString(com.ElraRia.R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			// Without statistics only the title and description are kept, and the shoutcast
			// section is hidden.
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied, so their sections are hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult info)
	{
		// The task and target are cleared at once, so onSaveInstanceState stops saving a fetch
		// that has already ended.
		infoTask = null;
		targetItem = null;

		// The dialog work is posted so that it runs on the handler's thread, whichever thread
		// delivered the result.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never appear together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					populateTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(com.ElraRia.R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL restores the plain icon in iconColor. SHUFFLE keeps the current drawable
			// and only tints it with accentColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources()
							.getDrawable(com.ElraRia.R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					button.setImageDrawable(getResources()
							.getDrawable(com.ElraRia.R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The activity's playlist is shuffled as soon as the mode turns on. Switching the mode
			// off only changes the field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist gets the same mode, even when it is a different playlist from
		// ours.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the service's list too, unless it is the same as ours.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.matches(playlist) : true))
			{
				// A service list that matches ours is not shuffled a second time here.
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// The mode is persisted by its enum name. getShuffleMode reads this preference before
		// looking at the playlist or the service, so the saved value is what stays in effect.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(FLD_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// Options menu callers pass null, so they change the mode without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(com.ElraRia.R.id.indicator_repeat);
		if (view != null) {
			int color;
			// ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
			// and differ only by tint.
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(com.ElraRia.R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, com.ElraRia.R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					view.setImageDrawable(getResources()
							.getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service gets the mode first, then the local playlist. Both are skipped when they are
		// missing, but the preference is still saved.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved by enum name. loadRepeatPref parses it with valueOf, which throws on a
				// name that is not a RepeatMode constant.
				editor.putString(FLD_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles Yes and No. It tells them apart by the button constant, and
		// back or an outside tap goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, buttonListener)
				.setNegativeButton(android.R.string.no, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// We ignore isPlaying if our player is not the current player
		//
		boolean playerIsPlaying = isPlaying && isPlayingCurrentPlaylist();
		
		// Exactly one of the two buttons is visible. Pause shows only while the service is playing
		// this activity's playlist.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.ElraRia.R.id.play);
		}
		if (playButton != null) {
			if (playerIsPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.ElraRia.R.id.pause);
		}
		if (pauseButton != null) {
			if (playerIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cached file for the given key exists.
	private boolean isCacheFileReady(String key)
	{
		// A missing cache service or an empty key returns false without touching the file system.
		// Otherwise the path comes from getItemPath.
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getItemPath(key)).exists();
	}

	private boolean isNewUrl(String url)
	{
		// A null URL never counts as new. While lastBadUrl is null, every non-null URL counts as
		// new.
		return url != null && !url.equals(lastBadUrl);
	}

	private void requestWriteSettingsAndSave(int requestCode, int listIndex)
	{
		// The request is stored before the dialog, because the write settings screen returns
		// through onActivityResult, which continues from these fields.
		permRequestCode = requestCode;
		permRequestType = listIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system screen where the user can let this package modify
						// system settings.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ElraRia"));
						// The result comes back under REQUEST_WRITE_SETTINGS, where
						// canWriteSettings is checked again.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permRequestCode = -1;
						permRequestType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permRequestCode = -1;
				permRequestType = -1;
			}
		};
		showConfirmDialog(getString(com.ElraRia.R.string.write_settings_permission_request), 
				onClickListener, onCancelListener);
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives a freshly loaded or expanded playlist to the service while keeping the track that
		// the service is on.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list already matches ours, only the playback state is copied
				// below.
				if (!servicePlaylist.matches(playlist)) {
					// A service that is playing some other playlist is left untouched, and it does
					// not receive the new list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return; // not same playlist -- nothing to synchronize
					}
					// Match the current index to the service's current item,
					// based on the item itself or its URL.
					//
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the new list holds what it is
					// actually playing at that index. Otherwise the playing item is looked up in
					// the new list, first as an item and then by URL.
					if (!newPlaylist.isValidIndex(currentIndex) ||
							!AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						// For example, if the service plays item b at index 2 and the new list
						// holds b at index 3, indexOf finds 3. If the item is not found, the URI
						// is tried. If neither finds it, the index is left as it is.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, from a missing item or a failed lookup, leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's state, so rows draw as playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			// This is reached when the service had no playlist, when its list matched ours, or
			// when it held the same playlist. In each case it now holds the new instance.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0) {
			// The Toast is created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int accentColorValue)
	{
		// -1 means the caller has no accent color. The primary text color of the toolbar theme is
		// then used, if that theme attribute resolves.
		if (accentColorValue == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, com.ElraRia.R.attr.toolbar_theme);
			if (themeAttr != 0) {
				accentColorValue = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				accentColor = accentColorValue;
			}
		}
		else {
			accentColor = accentColorValue;
		}
		
		// The shuffle and repeat indicators use a variation of the accent color.
		iconColor = accentColor;
		// The shuffle and repeat icons use the theme's secondary text color derived from the
		// accent. Without a toolbar theme they fall back to the accent color itself.
		int themeAttr = ThemeUtils.resolveResourceId(this, com.ElraRia.R.attr.toolbar_theme);
		if (themeAttr != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), accentColor);
		}
		// Every control is looked up separately and skipped when missing, so a layout without some
		// of them still works.
		ImageView playIcon = (ImageView)findViewById(com.ElraRia.R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(com.ElraRia.R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(com.ElraRia.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView trackTime = (TextView)findViewById(com.ElraRia.R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(accentColor);
		}
		ImageView prevAction = (ImageView)findViewById(com.ElraRia.R.id.prev);
		if (prevAction != null) {
			prevAction.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextAction = (ImageView)findViewById(com.ElraRia.R.id.next);
		if (nextAction != null) {
			nextAction.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleAction = (ImageView)findViewById(com.ElraRia.R.id.indicator_shuffle);
		if (shuffleAction != null) {
			shuffleAction.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatAction = (ImageView)findViewById(com.ElraRia.R.id.indicator_repeat);
		if (repeatAction != null) {
			repeatAction.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTotal = (TextView)findViewById(com.ElraRia.R.id.time_total);
		if (trackTotal != null) {
			trackTotal.setTextColor(accentColor);
		}
	}

	// Sets the playlist item at the given position as ringtone, notification
	// or alarm sound.
	private void setItemAsSound(int position, int soundType)
	{
		// Checks run in a fixed order: storage, playlist, valid item, not a live stream, and
		// telephony for ringtones. The first failure shows a long toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(com.ElraRia.R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// An out-of-range position yields null, which is reported as a missing item instead of
		// throwing.
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, com.ElraRia.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(com.ElraRia.R.string.unable_to_set_live_stream,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		// A ringtone needs telephony. Notification and alarm sounds are allowed without it.
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, com.ElraRia.R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		// The file work is done by SetRingtoneService, given the item, the playlist folder and the
		// sound type. Its result comes back to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private void setTotalTime(String formatted)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.ElraRia.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formatted);
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null) {
			// The index is set on our playlist before the service is handed that playlist, so the
			// service starts at the chosen track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// Nothing is sent unless the adapter has a row at this index and the service reference
		// exists.
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The play action and the service class both come from the connected service, with the
			// track index as an extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes refreshPlaybackUi look it up again and replace the title
			// with the service's now-playing text.
			titleView = null;
			// A reference without a binding means the service disconnected. Binding again lets
			// onServiceConnected refresh the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String formatted)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.ElraRia.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formatted);
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				resId = com.ElraRia.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = com.ElraRia.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = com.ElraRia.R.string.notification_sound;
				break;
			default:
				// Only the alarm, ringtone and notification types are valid. Callers in this class
				// pass only those three.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so saved state and later
		// comparisons still see the title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(com.ElraRia.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		// The application context is used for the EXPAND request. The manager replies with
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.ElraRia.Audio119444.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio119444_PlaylistManager.class);

		// Builds a playlist that carries only the id, the modes and the owner class. It is handed
		// to the manager through the static setCurrentPlaylist before the service starts.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio119444/playlist_110";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio119444_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives resource array ids, not contents, and reads files, titles,
		// descriptions and types itself.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				com.ElraRia.R.array.Audio119444_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				com.ElraRia.R.array.Audio119444_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.ElraRia.R.array.Audio119444_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.ElraRia.R.array.Audio119444_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is told to save after expanding, so the EXPANDED handler does not save
		// again.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The progress animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
		// it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// The adapter is created once, wired to this activity for clicks and context menus. Later
		// calls only swap in the current playlist.
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.ElraRia.R.layout.audio_list_row_audio119444));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position is restored from the activity's private preferences, which
		// saveListPosition writes.
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or paused on another playlist. For
			// example, a service paused on this same playlist keeps its paused track and nothing
			// plays.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				// The request is cleared even when playback was not started, so it cannot fire
				// later.
				autoPlayTrack = -1;
			}
			else {
				// Without a pending request, the method returns before the flag is cleared.
				if (!autoPlayPending) {
					return;
				}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			}
			// Reached only when a playlist and a service exist. Otherwise onServiceConnected
			// handles any request still pending.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences hold the shuffle and repeat modes. The list position uses the
		// activity's own preferences instead.
		return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Use the stored preference, falling back to the playlist or service.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		// loadRepeatPref returns null only when getPrefs does. A missing key yields OFF, so the
		// playlist and service fallbacks are reached only in that case.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Use the stored preference, falling back to the playlist or service.
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences prefs = getPrefs();
		// Parses the stored name with valueOf, which throws IllegalArgumentException for a name
		// that is not a RepeatMode constant.
		return (prefs != null)
				? Playlist.RepeatMode.valueOf(prefs.getString(FLD_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences prefs = getPrefs();
		// The default SEQUENTIAL applies when the key was never written.
		return (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString(FLD_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreListPosition()
	{
		// The position defaults to 0 when nothing has been saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(FLD_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// -1, which means no fully visible row, is stored as 0, so restoring later scrolls to
			// the top.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(FLD_LIST_INDEX, firstVisiblePosition);
					if (playlist != null) {
						// The current index and playback state are stored together with the list
						// position, in the same commit.
						editor.putString(FLD_PLAYLIST_STATE, playlist.playbackState.name());
						editor.putInt(FLD_CURRENT_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(com.ElraRia.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no special write settings permission, so writing is always
		// allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks
		// ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void stopBlink()
	{
		if (blinker != null) {
			blinker.stop();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Storage counts as usable only in the MEDIA_MOUNTED state, not when it is read-only.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null) {
			// The refresh icon is replaced by an indeterminate ProgressBar. setActionView(null) in
			// stopRefreshAnimation brings it back.
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			pending = false;
		}
		else {
			// Menu not created yet; start once it is.
			pending = true;
		}
		// Records a request made before the menu existed, so onCreateOptionsMenu can replay it.
		startProgressOnReady = pending;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also drops any pending request, so a later menu does not start the animation again.
		startProgressOnReady = false;
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is always looked up again, because onStop nulls the cached reference.
		seekBar = (SeekBar)findViewById(com.ElraRia.R.id.seekbar);
		if (seekBar != null) {
			// Live controls appear only when the service is playing this playlist. Otherwise
			// everything is reset to the no-track state.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
	
					// Update the title if the view was reset or nothing is shown yet.
					//
					if (titleView == null || statusText == null || 
							statusText.equals(getString(com.ElraRia.R.string.no_track)))
					{
						// The title is replaced only after a reset, when nothing is shown yet, or
						// when the title reads no_track. This keeps error messages set by the
						// receiver.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					String currentTime;
					// -1 from the service means no position, shown as 0:00. The same rule applies
					// to the duration below.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
	
					int totalMs = audioService.getDuration();
					setTotalTime((totalMs != -1) ? TimeFormatter.format(totalMs) : "0:00");
	
					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
	
				// User drags seek the service only while it plays this playlist. The time text
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			// No matching service: the seek bar is disabled, the times are zero, the title says
			// no_track, and the time blinks.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.ElraRia.R.string.no_track));
			// startBlink does nothing until currentTimeView is cached. setCurrentTime just above
			// looks it up first.
			startBlink();
	
			// The rows are redrawn so that no row keeps a playing or paused look.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ElraRia.Audio119444.PlaylistManager.action.SAVE", 
				null, this, Audio119444_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from the static slot, so the slot is filled before the
		// SAVE request is started.
		Audio119444_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshIndicators()
	{
		// Both read the stored modes first, matching what the playlist was built with.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlink()
	{
		// The time view is made visible when blinking starts, so each cycle begins from a shown
		// state.
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Every entry uses the playlist index as its item id, which onContextItemSelected
				// reads back.
				menu.add(GROUP_TRACK_INFO, index, 0,
						com.ElraRia.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.ElraRia.R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setItemAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_SET_RINGTONE, index, 0,
						com.ElraRia.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, index, 0,
						com.ElraRia.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_SET_ALARM_SOUND, index, 0,
						com.ElraRia.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, index, 0,
						com.ElraRia.R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.ElraRia.R.string.Audio119444_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// The parent class names come from a string array resource.
		return res.getStringArray(com.ElraRia.R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
			
	@Override
	protected boolean isParentReachable()
	{
		// The static checker is shared by all instances and is asked with the key "material".
		String parentChecksumKey = "material";
		return parentChecker.isReachable(this, parentChecksumKey);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write settings screen, permission is checked again. If granted, the
		// stored request moves on to the storage permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permRequestCode != -1 && permRequestType != -1) {
					// Both stored fields must be set, so a result that arrives after the request
					// was cleared does nothing.
					requestStoragePermissionAndSave(permRequestCode, permRequestType);
				}
			}
			else {
				// No permission to modify settings; reset the request fields.
				permRequestCode = -1;
				// With no write permission, the pending sound request is dropped.
				permRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// Buttons are told apart by view id, and ids without a branch are ignored.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == com.ElraRia.R.id.play) {
			if (audioService != null) {
				// Play always hands our playlist to the service before sending the play action,
				// with the playlist's current index or 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				// PLAYER_TYPE 0 is sent the same way as in onStart and the cache stream intent.
				intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.ElraRia.R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.ElraRia.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.ElraRia.R.id.prev) {
			// While the service plays this playlist, prev and next go to the service. Otherwise
			// only our playlist's index moves and the rows redraw, and nothing plays.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			// Without a playlist, a long toast reports that none exists.
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == com.ElraRia.R.id.next) {
			// Next moves the local index with AdvanceReason.MANUAL when the service is not playing
			// our list.
			if (isPlayingCurrentPlaylist()) {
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
			Toast.makeText(this, com.ElraRia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == com.ElraRia.R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, based on the stored or derived
			// current mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(com.ElraRia.R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(com.ElraRia.R.string.audio_shuffle_is_off));
		}
		else if (id == com.ElraRia.R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast
			// for each step.
			switch (getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every entry added by onCreateItemContextMenu carries the row index as its id. -1 goes to
		// the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		// Branches that need the cache or audio service without calling it directly fill this
		// intent. It is started once after the switch.
		Intent intent = null;
		boolean logEvent = false;
		switch (item.getGroupId()) {
			// Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
			// targetItem.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// targetItem is set before showDialog, because onPrepareDialog reads it
						// during that call.
						targetItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_SET_RINGTONE:
				if (ringtoneAllowed) {
					// Write settings permission is handled first. After it is granted,
					// onActivityResult continues with the storage permission for the same index.
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(REQUEST_WRITE_RINGTONE, itemIndex);
					}
					else {
						requestWriteSettingsAndSave(REQUEST_WRITE_RINGTONE, itemIndex);
					}
				}
				break;
			case GROUP_SET_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(REQUEST_WRITE_NOTIFICATION_SOUND, itemIndex);
					}
					else {
						requestWriteSettingsAndSave(REQUEST_WRITE_NOTIFICATION_SOUND, itemIndex);
					}
				}
				break;
			case GROUP_SET_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(REQUEST_WRITE_ALARM_SOUND, itemIndex);
					}
					else {
						requestWriteSettingsAndSave(REQUEST_WRITE_ALARM_SOUND, itemIndex);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareAllowed) {
					// A share intent is built only for an existing item. Failures show a toast and
					// start nothing.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							// The text normally has at least the listening_to wording, so the
							// theme name fallback is used only when that string comes back empty.
							if (text.length() == 0) {
								text = getString(com.ElraRia.R.string.listening_to,
										ThemeResolver.getName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, com.ElraRia.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.ElraRia.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case GROUP_CACHE_STREAM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					// Caching applies only to downloadable items that are not live streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code, so separate requests are
						// not merged into one existing PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;
						
						// The play intent names the track, the playlist id, the manager's action
						// prefix and an optional title, so AudioService can start the track once
						// the download is ready.
						Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
						if (list != null) {
							playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio119444_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ElraRia.extra.TITLE", title);
						}
						// A load PendingIntent is nested inside the play intent, so the receiver
						// can reload this playlist from its saved file.
						Intent loadIntent = Audio119444_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Flags 0 means an existing matching PendingIntent is reused as it is.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (playPendingIntent != null) {
							// With a bound cache service the download starts directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY carries the same play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
								// Sent by the cache service once the download is ready to play.
								intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
										playPendingIntent);
							}
							// Logged only after a download request was made or queued.
							logEvent = true;
						}
						else {
							Toast.makeText(this, 
									com.ElraRia.R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a binding, a DOWNLOAD intent with AUTOPLAY false is started
						// after the switch.
						if (audioCacheService == null) {
							intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
						}
						else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case GROUP_CACHE_CANCEL:
				// Cancelling needs the bound cache service. Without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Group 15 is handled the same way as play.
			case GROUP_PLAY:
			case 15:
				playTrack(itemIndex);
				logEvent = true;
				break;
			case GROUP_PAUSE:
				// Pause and stop are sent only when the row is the service's current item in this
				// playlist.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			case GROUP_RESET:
				if (audioService != null && playlist != null) {
					// Reset seeks to 0 when the row is playing, and stores position 0 in the
					// cache. Another row only gets the cache position reset, which needs the cache
					// service.
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUri(itemIndex), 0);
						}
						reset = true;
					}
					else if (audioCacheService != null) {
						// A row that is not current gets its saved cache position reset only.
						audioCacheService.setItemPosition(playlist.getUri(itemIndex), 0);
						reset = true;
					}
					// Rows are redrawn only when something was reset.
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							// Without a binding, deletion goes through a DELETE intent started
							// after the switch.
							intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// The collected service intent is started here, so every branch shares one startService
		// call.
		if (intent != null) {
			startService(intent);
		}
		// Placeholder analytics calls, made only after play or caching.
		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// All receivers in this activity register on the local broadcast manager, so they get only
		// in-process broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.ElraRia.R.string.Audio119444_activity_title);

		// The music controls layout is inflated into the stub. With NO_ID the inflated view keeps
		// the id from its own layout, which onToolbarSwatchReady looks up.
		ViewStub viewStub = (ViewStub)findViewById(com.ElraRia.R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(com.ElraRia.R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID); 
			// If inflation yields nothing, the stub is hidden so it takes no space.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Set up our playback buttons
		if (playButton == null) {
			// Each control gets this activity as click listener, and onClick tells them apart by
			// view id.
			playButton = (ImageButton)findViewById(com.ElraRia.R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.ElraRia.R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(com.ElraRia.R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(com.ElraRia.R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton)findViewById(com.ElraRia.R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(com.ElraRia.R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler, because it is used without a null check.
		recyclerView = (RecyclerView)findViewById(com.ElraRia.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// The layout manager is kept in a field, because saving and restoring the list position go
		// through it.
		this.layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme id is resolved once. It also names the app in share text when no item text
		// exists.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		// Restore any track info that was being shown or fetched.
		//
		boolean gettingTrackInfo;
		// Restores the track info state. Managed dialogs are recreated by the platform, and
		// onPrepareDialog runs again with these fields.
		if (savedInstanceState != null) {
			// gettingTrackInfo starts from the showing flag and becomes true when a target item
			// survived. Either one loads the playlist with a zero maximum age below.
			gettingTrackInfo = savedInstanceState.getBoolean(FLD_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString(FLD_LAST_BAD_HTML);
			// A non-null item means a fetch was interrupted by recreation. onPrepareDialog starts
			// it again.
			targetItem = (AudioItem)savedInstanceState.getParcelable(FLD_GETTING_TRACK_INFO);
			if (targetItem != null) {
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(FLD_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(FLD_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(FLD_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(FLD_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(FLD_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(FLD_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(FLD_TRACK_INFO_SCROLL_Y, 0);
			
			// A saved title is shown right away, before any service connects.
			statusText = savedInstanceState.getString(FLD_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The refresh flags are restored, so the menu can show the same refresh state.
			startProgressOnReady = savedInstanceState.getBoolean(FLD_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(FLD_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(FLD_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			gettingTrackInfo = false;
		}
				
		// The auto-play extra is read only on a fresh start, so recreation does not play the track
		// again.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The extra defaults to -1, which means nothing is played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Auto-play from track 0 is never requested here. Only an explicit track can auto-play.
		autoPlayPending = false;
		
		// If the manager is already loading or expanding, no new request is made and the pending
		// broadcast delivers the playlist.
		if (!Audio119444_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					com.ElraRia.R.array.Audio119444_track_types,
					com.ElraRia.R.array.Audio119444_track_files);
			// Expandable playlists load from the saved file first. If that fails, the NOT_LOADED
			// reply leads to expandPlaylist.
			if (playlistExpandable) {
				refreshNeeded = true;
				// For example, a fresh start loads with a one-day maximum age, while a restore
				// with an info dialog passes 0.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			}
			else {
				// Playlist is static, so we can display it as is.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio119444/playlist_110";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						com.ElraRia.R.array.Audio119444_track_files,
						com.ElraRia.R.array.Audio119444_track_titles,
						com.ElraRia.R.array.Audio119444_track_descriptions,
						com.ElraRia.R.array.Audio119444_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// A static playlist is built from the four resource arrays with the stored modes
				// and shown at once.
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// On a fresh start while the manager is busy, the refresh flags are derived again,
			// because no saved state carries them.
			if (savedInstanceState == null) {
				// The playlist is currently being loaded; keep the refresh action
				// visible so the user knows something is going on.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, 
						com.ElraRia.R.array.Audio119444_track_types,
						com.ElraRia.R.array.Audio119444_track_files);
			}
			// Only expansion shows the progress animation. A plain load does not.
			if (Audio119444_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let the hardware volume buttons control the music stream.
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The content ad layout is handed to AdLoader. onDelayedAdLoad repeats this call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(com.ElraRia.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// The display rotation is read once here.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Initialize our colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is inflated anew for every dialog creation. onPrepareDialog fills it in
				// later.
				trackInfoView = LayoutInflater.from(this).inflate(
						com.ElraRia.R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								// Closing the dialog in any way clears showingTrackInfo, so it is
								// not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate progress while the info is fetched. Cancelling stops the task and
				// forgets the target.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.ElraRia.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di)
					{
						// The cancel work happens only while a task exists. removeDialog drops the
						// managed dialog so the platform does not restore it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							targetItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.ElraRia.R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its own icon.
		if (showShareAction) {
			MenuItem item = menu.findItem(com.ElraRia.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.ElraRia.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.ElraRia.R.id.share);
		}
		// The refresh item is kept only when the playlist comes from the manager. A request
		// recorded earlier starts its animation now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.ElraRia.R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		}
		else {
			// Without refresh, the field is cleared so the animation methods do nothing.
			refreshMenuItem = null;
			menu.removeItem(com.ElraRia.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(com.ElraRia.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled, so its callback does not show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		targetItem = null;
		// The service reference is dropped here. The binding itself was already released in
		// onStop.
		audioService = null;
		stopBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			// Goto current track always answers with the no_current_track toast.
			case com.ElraRia.R.id.goto_current_track:
				Toast.makeText(this, com.ElraRia.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case com.ElraRia.R.id.refresh:
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.ElraRia.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.ElraRia.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.ElraRia.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case com.ElraRia.R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing text, unless it is empty or
				// no_track, and appends the URI of a remote current item.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(com.ElraRia.R.string.no_track))) {
						text = getString(com.ElraRia.R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// For example, a now-playing text "Song" and the remote URI u give
					// listening_to("Song") followed by a space and u.
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a playing service, the playlist's current item is described instead.
					// An index of -1 skips this.
					text = describeItem(playlist.getCurrentItem());
				}
				// An empty text falls back to listening_to with the app's theme name.
				String shareText = (text.length() == 0)
						? getString(com.ElraRia.R.string.listening_to,
								ThemeResolver.getName(this, themeId))
						: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case com.ElraRia.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case com.ElraRia.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case com.ElraRia.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Items not marked handled go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// The list position and current index are saved on every pause, not only on stop.
		saveListPosition();
		
		// Cleared after a configuration change has finished the pause.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each of the five sections is shown with its text, or hidden with
		// its heading and separator.
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled while the flag is clear, for example after the dialog was
			// dismissed.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(com.ElraRia.R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(com.ElraRia.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.ElraRia.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.ElraRia.R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(com.ElraRia.R.id.artist_text);
				// Artist, album and year are empty after populateTrackInfo, so for streams only
				// title, statistics and description appear.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(com.ElraRia.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.ElraRia.R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(com.ElraRia.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(com.ElraRia.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.ElraRia.R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(com.ElraRia.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// The statistics section appears only for live streams whose server answered.
				View shoutcastHeading = trackInfoView.findViewById(com.ElraRia.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.ElraRia.R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(com.ElraRia.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(com.ElraRia.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.ElraRia.R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(com.ElraRia.R.id.description_text);
				// The scroll offset is restored only when a description is shown, because only
				// that section makes the view scroll.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the previous scroll position of the dialog.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(com.ElraRia.R.id.scrollview);
						// The scroll is posted to run after layout, so it applies once the content
						// has its height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns early. The else branch below only runs when there is no
						// description.
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The target was set by onContextItemSelected or restored in onCreate. Without it, a
			// toast is posted and the dialog removed.
			final AudioItem item = this.targetItem;
			if (item != null) {
				// Live streams ask the stream server for statistics. Other items read their tags
				// from an asset or a remote file.
				if (item.type.isLiveStream()) {
					// Live stream: fetch the server statistics, unless the last
					// attempt for this stream failed.
					if (isNewUrl(item.uri)) {
						// The target is kept until the callback, so recreation during the fetch
						// starts it again.
						this.targetItem = item;
						Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
							@Override
							public final void onDownloaded(DownloadResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public final void onError(String url, int code) {
								// An unreachable server (-1) or a malformed URL (-3) is kept, so that stream is not
								// asked again.
								if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
									lastBadUrl = url;
								}
							}
						};
						// The task is kept in infoTask, so cancelling the dialog or destroying the
						// activity stops it.
						Downloader streamTask = new Downloader(streamListener);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					// A stream whose last attempt failed shows the dialog at once, without
					// statistics.
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				// Non-stream items use a listener that clears the task, removes the progress
				// dialog and shows the tags.
				this.targetItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(TrackInfo trackInfo) {
						// Dialog DIALOG_GETTING_TRACK_INFO goes before dialog DIALOG_TRACK_INFO shows. Without tags (null) the artist, album and year
						// are cleared.
						infoTask = null;
						// These fields are cleared first, so a later save does not restart a
						// finished fetch.
						targetItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = item.title;
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// Assets are opened from the playlist folder. For example, folder tracks and uri
				// a.mp3 give tracks/a.mp3, while an empty or null folder gives a.mp3.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						// The file descriptor is opened before the task runs, so a missing asset
						// throws here, not in the background.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e) {
						// On a failed open, the task and target are dropped and the dialog still
						// appears with title and description only.
						e.printStackTrace();
						infoTask = null;
						this.targetItem = null;
						// Posted, so that showTrackInfo runs after onPrepareDialog returns.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				// Any other item has its tags read from its URI by RemoteInfoTask.
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// No target item means nothing to fetch. The progress dialog is closed and a toast is
			// shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio119444.this, com.ElraRia.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the menu items that correspond to the current mode.
		//
		MenuItem item = menu.findItem(com.ElraRia.R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? com.ElraRia.R.id.shuffle_mode_off
						: com.ElraRia.R.id.shuffle_mode_on);
				if (modeItem != null) {
					// The checked shuffle entry follows getShuffleMode, so the menu agrees with
					// the stored preference.
					modeItem.setChecked(true);
				}
			}
		}
		// The repeat sub-menu item defaults to off, and ONE_TRACK or ALL_TRACKS select their own
		// entries.
		MenuItem repeatItem = menu.findItem(com.ElraRia.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemResId = com.ElraRia.R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemResId = com.ElraRia.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResId = com.ElraRia.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				// An empty grantResults, which happens when the prompt is interrupted, counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(permRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(permRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(permRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared after every result, whatever the code.
		permRequestCode = -1;
		permRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists check the manager's last status when the activity comes
		// back.
		if (playlistExpandable) {
			AdLoader.reset();
			// EXPANDED expands again, SAVED loads with a one-day maximum age, and any other status
			// does nothing.
			PlaylistStatus status = Audio119444_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The target is saved only while a fetch is running. onCreate uses its presence to restart
		// that fetch.
		if (targetItem != null) {
			outState.putParcelable(FLD_GETTING_TRACK_INFO, targetItem);
		}
		// lastBadUrl is saved even when it is null.
		outState.putString(FLD_LAST_BAD_HTML, lastBadUrl);
		outState.putBoolean(FLD_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The live scroll offset is captured only when the dialog is shown. Otherwise the key is
		// left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.ElraRia.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(FLD_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(FLD_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(FLD_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(FLD_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(FLD_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(FLD_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(FLD_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		// The refresh state and title are saved, so onCreate and onCreateOptionsMenu can restore
		// the menu and the title.
		outState.putBoolean(FLD_START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
		outState.putBoolean(FLD_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(FLD_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(FLD_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		// The player type is read again on each start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second bind while the first is still outstanding. onStop clears it
		// after unbinding.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The START action with PLAYER_TYPE 0 binds with auto-create, so the service exists
			// while this activity is started.
			Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with auto-create. Its connection callback merges caches and
		// starts the sync task.
		if (!cacheBound) {
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when missing. onStop unregisters and nulls
		// them, so each start registers them once.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				// The service broadcasts state, now-playing text, position, track changes and
				// errors under these actions.
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119444.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls are refreshed right away from the current service reference. The connection
		// callback refreshes them again once bound.
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio119444_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// If sync task is active, cancel it and delete it.
		if (cacheSyncTask != null) {
			// The sync task is cancelled, because it reads service references that are about to be
			// unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Each service is unbound only if it was bound, and the flags are reset so onStart binds
		// again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped, so refreshPlaybackUi and setTrackTitle look them up again
		// after restart.
		titleView = null;
		seekBar = null;
		
		// Stops the animation and forgets any pending request, since the manager's reply may
		// arrive while stopped.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColorValue)
	{
		// -1 means no primary swatch was found, so the music controls keep their background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls =
					(LinearLayout)findViewById(com.ElraRia.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The accent is passed on. -1 makes applyThemeColors derive it from the toolbar theme.
		applyThemeColors(accentColorValue);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does nothing.
	}
	
	@Override
	protected void setContentView()
	{
		// Every layout lookup in this activity expects views from audio_main and the
		// music_controls stub.
		setContentView(com.ElraRia.R.layout.audio_main);
	}

	/**
	 * Receives the result broadcasts from SetRingtoneService, registered between onStart and
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: loaded, not loaded, expanded and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// A saved playlist was loaded. Hand it to the audio service if the
				// service has no playlist or the same one.
				//
				boolean updateService = true;
				// This is decided before our playlist is replaced. The service is updated only
				// when it has no playlist or holds the same one as the old local playlist.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				// The modes are read before replacing the playlist, so the stored preferences
				// override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through its static slot, not through the intent.
				Playlist loadedPlaylist = Audio119444_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried over first. The list, the indicators
					// and the saved file then follow the new playlist.
					syncServicePlaylist(playlist);
					refreshList();
					refreshIndicators();
					// Saved again, so the file carries the modes just applied.
					savePlaylist();
					// For example, a service without a playlist receives the loaded one here, with
					// startPosition reset to 0.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						stopBlink();
					}
				}
				return;
			}
			// A saved playlist that cannot be used is built again by expansion.
			if ("com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Saved playlist could not be used. Expand it instead.
				//
				expandPlaylist();
				return;
			}
			if ("com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same order as the loaded case, but there is no save, because the manager saves
				// after expanding.
				boolean updateService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result still stops the animation below.
				Playlist expandedPlaylist = Audio119444_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					refreshIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation ends whether or not an expanded playlist was available.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action enters this block, and its status extra names a PlaylistStatus
			// constant.
			if (!"com.ElraRia.Audio119444.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ElraRia.Audio119444.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusText =
						intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (playlistStatusText != null) {
					// valueOf throws on an unknown status string. Only ERROR_EXPANDING changes
					// anything, by stopping the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects AudioService broadcasts in the controls, title and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name a PlaybackState constant, because valueOf throws
				// otherwise.
				String state = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and a blinking 0:00 until playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped clears the progress and blanks a real title, but leaves a no_track
					// title as it is.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startBlink();
						if (statusText != null &&
								!statusText.equals(getString(com.ElraRia.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing runs a full refresh, which also starts the progress loop.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;
					// Paused keeps the time steady by stopping the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						stopBlink();
						break;
					default:
						break;
				}
				// After any state change, the rows are redrawn so their state icons follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position extra defaults to 0.
			if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// An incoming text is blanked when the service has stopped and a real title is
					// shown. Empty or missing text becomes no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.ElraRia.R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(com.ElraRia.R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only the ERROR action reaches this block. It shows the error message as the title
			// when one is present.
			if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ElraRia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cached
	// files and the audio service.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute. Every playlist, service and cache access goes through this activity
		 * reference.
		 */
		Audio119444 activity;

		/**
		 * Returns a Boolean that tells whether any cache entry changed, so onPostExecute knows
		 * whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// The references are read once at the start. Cancellation is checked at every step of
			// the loop.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean itemsChanged = false;
			// The task does nothing without a playlist and a bound cache service, and then reports
			// no changes.
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads start only while NetworkState allows downloading.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					// Audio service connected. The current item only counts when
					// the service plays our playlist.
					//
					boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// isCurrent is only consulted when playingSameList is true, so the empty
					// placeholder item never affects a state change.
					AudioItem currentItem = (playingSameList) ? audioService.getCurrentItem() : AudioItem.empty();

					int len = playlist.size();
					// Loops over every row until the end or until the task is cancelled.
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.matches(currentItem);
							// Only items the cache service knows as downloaded have their cache
							// entry checked.
							if (activity.audioCacheService.isItemDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// For example, a pinned item whose file is gone is unpinned. A
								// DOWNLOADED item with its file is pinned, and without its file it
								// goes back to NONE.
								if (cacheItem.cached) {
									// Pinned item. Unpin it if its cached file is gone.
									if (!activity.isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(key, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Downloaded item. Flag it if the file is ready, otherwise
									// reset its status to NONE.
									//
									if (activity.isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(key, true);
									}
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}

								// Start queued downloads when downloads are allowed; stop
								// playing or streaming items that are not current.
								//
								CacheItem.CacheState cacheState = cacheItem.state;
								// For example, a QUEUED item starts downloading when allowed. A
								// PLAYING or STREAMING item that is not the service's current one
								// becomes STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!playingSameList || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
							
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged otherwise.
							if (playingSameList && isCurrent) {
								// Current item: reflect the state of the audio service.
								//
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									newState = (audioService.isStreaming()) 
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									// A stopped or preparing service leaves the current item's
									// state as it is and moves to the next row.
									continue;
								}
								activity.audioCacheService.setItemStatus(key, newState);
								itemsChanged = true;
							}
						}
					}
				}
				else {
					// Service not connected; only check the cached files.
					//
					int len = playlist.size();
					// Without the audio service, only the cached files are checked against the
					// pins. Playback states are not changed.
					for (int i = 0; i < len && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isItemDownloaded(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A pinned item whose file still exists is skipped without
								// counting as a change.
								if (cacheItem.cached) {
									if (activity.isCacheFileReady(cacheItem.fileName)) {
										continue;
									}
									// no longer cached -- unpin it
									activity.audioCacheService.setItemCached(key, false);
								}
								else {
									// Only DOWNLOADED items are rechecked. Every other state is
									// skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(key, true);
									}
									else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			}
			// The result is autoboxed into a Boolean for onPostExecute.
			return itemsChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean)result;
			
			// Update list if anything changed during our refresh operation.
			if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
				// Rows are redrawn only when something changed and the activity still has its
				// list.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
