/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls driven by a bound
 * AudioService and per-track cache states kept by a bound AudioCacheService. The playlist is
 * either built directly from four resource arrays or obtained through the
 * Audio119283_PlaylistManager service (LOAD, EXPAND, SAVE), whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver mirrors the service's
 * playback broadcasts onto the seek bar, times, title and play/pause buttons, but only while the
 * service plays this activity's playlist. Services and receivers are bound and registered in
 * onStart and released in onStop, and the audio connection callback reconciles this playlist with
 * the service's and runs any pending autoplay. Each row's context menu offers track info (progress
 * dialog 3, then info dialog 2), sharing, cache actions and setting the track as a ringtone,
 * notification or alarm sound after a write-settings then storage-permission chain.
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so row taps go to playTrackAt and row menus are built by
 * onCreateItemContextMenu and dispatched by onContextItemSelected using the group id.
 */
public class Audio119283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Request codes
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	/**
	 * These three codes serve both as storage-permission request codes and as the switch keys that
	 * pick the RingtoneManager type in ensureStoragePermissionThenSet and
	 * onRequestPermissionsResult, so they must stay distinct from each other.
	 */
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

	// Dialogs
	private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

	/**
	 * Every LOAD, SAVE and EXPAND request, and the load intent built for download-then-play, names
	 * this same file, so all of them read and write one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio119283_playlist.json";

	// Booleans
	private static boolean firstLaunchDone = true;

	// Parent activity checker
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Colors
	int themeId = -1;
	/**
	 * Background color from the toolbar swatch; onToolbarSwatchReady copies it onto the music
	 * controls bar.
	 */
	private int toolbarColor;

	// Permissions
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this records a sound change waiting for permission: the
	 * request code picks ringtone, notification or alarm, and this value holds the playlist
	 * position. Both are -1 when nothing is pending, and declines, cancels and permission results
	 * reset them to -1.
	 */
	private int pendingSoundType = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Strings
	private String statusText;

	// Toasts
	private Toast toast = null;

	// Colors
	private int activeColor = -536870913;
	/**
	 * activeColor tints play, pause, prev, next, the title and both time texts; inactiveColor
	 * tints the shuffle and repeat indicators when they are off. Both start from the same literal
	 * and are recomputed by applyThemeColors.
	 */
	private int inactiveColor = -536870913;

	// Services
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceBound is set only when the connection reports the service; bindRequested keeps
	 * onStart from issuing a second bind while one is already pending, and onStop clears both
	 * after unbinding.
	 */
	private boolean bindRequested = false;

	// Track info loader
	TrackInfoTask trackInfoLoader;
	/**
	 * URL of the last live stream whose status download returned no result; while a request
	 * targets the same URL, the info dialog skips the download. It is saved and restored with the
	 * instance state and written from the Downloader callback.
	 */
	volatile String lastBadUrl;

	/**
	 * Holds the CacheSyncTask started once the cache service connects; onStop cancels and clears
	 * it.
	 */
	private CacheSyncTask trackInfoTask;

	// Cache service
	private AudioCacheService cacheService;
	private boolean cacheBound;

	// Service receivers
	private AudioServiceReceiver audioReceiver;

	// Track info dialog status
	boolean showingTrackInfo;

	// Dialog views
	private View trackInfoView;
	/**
	 * The fields from here through trackInfoDescription are the content of dialog 2: they are
	 * filled before showDialog(2), copied into the view by onPrepareDialog, and saved in
	 * onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the loader, and it is cleared when the result is
	 * shown or the dialog is canceled; it is saved as a parcelable so onCreate knows a fetch was
	 * under way.
	 */
	AudioItem pendingTrackItem;

	// Flags
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag gates both the context-menu entry and its handler in onContextItemSelected; the
	 * ringtone entry additionally needs hasPhoneService.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	/**
	 * shareMenuEnabled controls the per-track share entry; shareOptionEnabled controls the toolbar
	 * share action in onCreateOptionsMenu.
	 */
	private boolean shareOptionEnabled = true;

	// Variables for the playlist
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager; the playlist then
	 * arrives by broadcast and is saved in onStop and reloaded in onRestart, while otherwise
	 * onCreate builds it directly.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Track index from the AutoPlayTrack extra, or -1. Whichever of onServiceConnected and
	 * refreshAdapter first sees both a playlist and a service consumes it and resets it to -1, so
	 * it plays at most once.
	 */
	private int autoPlayTrack = -1;

	// Retain the instance across configuration changes
	private boolean retainingInstance;

	// Playlist list view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a showRefreshAction call made before the menu existed, and
	 * onCreateOptionsMenu then shows the progress view; needRefreshAction decides whether the
	 * refresh item is kept at all. Both survive recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Background tasks
	private PlaylistLoader playlistLoader;

	/**
	 * Visibility the blinker applies to the current-time view on its next tick; each tick flips
	 * it.
	 */
	private boolean titleBlinkVisible = false;

	// UI elements
	private SeekBar seekBar;
	/**
	 * These views are found lazily by the setters and refreshPlaybackUi; onStop clears seekBar and
	 * trackTitleView so they are looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Handler
	private final Handler handler = new Handler();

	// Display
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is taken from the reference held by the binder; each step below checks
			// audioService before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// A paused service still playing this playlist makes the time display blink, matching
			// what the receiver does on a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}

			// Get the target activity playlist
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty playlist with the same identity, the
				// activity adopts the service's instance so both share one current index and
				// state; a different non-empty playlist is left alone so other playback is not
				// replaced. An empty or missing service playlist is replaced with this one without
				// starting playback.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Replace current playlist
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Set the service's playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Pending autoplay runs here once both service and playlist exist; an explicit
				// track index wins over autoPlayFirst, and both are cleared so a later reconnect
				// does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Brings the shuffle and repeat indicators in line with the current modes after the
			// playlist may have changed.
			syncUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service is pointed at the shared cache file, then the file named after
			// this activity is merged into it and deleted; the CacheSyncTask starts only after
			// that, so it checks the merged states.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio119283_cache.dat");
			trackInfoTask = new CacheSyncTask();
			trackInfoTask.activity = Audio119283.this;
			trackInfoTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the current time display while blinking
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick shows or hides the time view according to titleBlinkVisible and then flips
			// it, so successive ticks alternate; the timing comes from Blinker.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second: each run reads the position, draws it, and reposts itself
	 * only while isPlaying() is true, so the chain stops by itself on pause or stop.
	 * refreshPlaybackUi starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Update the seekbar and the time
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service reports no position; the time text then falls back to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * True only when the service is bound, this activity has a playlist, and the service's
	 * playlist has the same identity; the receiver, seek bar, buttons and prev/next all gate on it
	 * so other playback does not drive this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Helper: Check if permission to write settings was granted
	 */
	private boolean canWriteSettings() {
		boolean granted = true;
		// Before API 23 (M) write-settings access is granted with the app, so only newer versions
		// ask Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * Helper: Check if this device has a phone service
	 */
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
		// false, which hides the ringtone entry and makes setTrackAsSound refuse ringtones.
		TelephonyManager telManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager == null) {
			return true;
		}
		int phoneType = telManager.getPhoneType();
		if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for that name; CacheSyncTask uses it to check recorded cache states against
	 * the disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Starts the blinking of the current-time view; startStatusBlink is the counterpart that stops
	 * it and leaves the view visible.
	 */
	private void blinkCurrentTime() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track and
	 * playback state when the service holds a list of the same identity. The service's index is
	 * kept if the new list has the same item there; otherwise the service's current item is
	 * searched by item, then by URI. Example: service playing track X at index 2, new list holding
	 * X at index 3, so index 3 becomes current. A service list of another identity leaves the
	 * service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Callers pass the playlist
				// field itself, so this compares the service's list against the incoming one.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Compare current items
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex)
							|| !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the service's item in the new playlist
						AudioItem existingItem = audioService.getCurrentItem();
						if (existingItem != null) {
							trackIndex = newPlaylist.indexOf(existingItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(existingItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copy the playlist state
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED falls back to expanding from resources, and an ERROR with status
	 * ERROR_EXPANDING only stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded
				boolean playlistWasPlaying = true;
				// Decided before the playlist field is replaced: false when the service is unbound
				// or holds a playlist of another identity, true when it has none or one of this
				// identity; only in the true case is the new list pushed to the service after
				// syncing.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistWasPlaying = false;
				}
				// Modes are read before the field changes (saved preference first), so the new
				// playlist keeps the user's current shuffle and repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio119283_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					syncUi();

					// Save the playlist after loading
					savePlaylist();

					// Replace the service's playlist with this one
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Hook up the seekbar and player buttons
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
					}
				}
			} else if ("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not loaded; need to expand
				expandPlaylist();
			} else if ("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was expanded
				boolean playlistWasPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					playlistWasPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio119283_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					syncUi();

					// Replace the service's playlist with this one
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide the refresh action
				hideRefreshAction();
			} else if ("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved
			} else if ("com.ElraRia.Audio119283.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf rejects a status string that is not a PlaylistStatus name; of the known
				// statuses only ERROR_EXPANDING has an effect here.
				String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAgeMillis as the
	 * oldest acceptable age; the outcome comes back as one of the broadcasts handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.ElraRia.Audio119283.PlaylistManager.action.LOAD",
				null,
				this,
				Audio119283_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, set before
	 * startService so the SAVE action finds it; only the filename goes in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ElraRia.Audio119283.PlaylistManager.action.SAVE",
				null,
				Audio119283.this,
				Audio119283_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		Audio119283_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone was set
			} else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
				// Ringtone could not be set
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Expands the playlist from the track resources and saves it afterwards
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ElraRia.Audio119283.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio119283_PlaylistManager.class);

		// Create the playlist before the expansion finishes
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id and source as the direct build in onCreate, so both ways of obtaining the
		// playlist produce the same identity.
		expander.id = "Audio119283/playlist_14";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		// The built playlist is published as the manager's current playlist before the EXPAND
		// request is sent.
		Audio119283_PlaylistManager.setCurrentPlaylist(expander.build());

		// The resource ids of the four parallel track arrays go to the manager service;
		// SAVE_AFTER_EXPANDING with the filename asks it to store the result, which comes back as
		// PLAYLIST_EXPANDED or ERROR.
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119283_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119283_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119283_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119283_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the options indicator
		showRefreshAction();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		// Analytics values; nothing is reported here
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position current in the activity's playlist, replaces the service playlist and
	 * sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that
	 * position or no service reference exists.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			// Replace service playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Start the service
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio119283.this,
					audioService.getClass());
			intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the title view reference makes refreshPlaybackUi look it up again and
			// rewrite the title from the service's now-playing text.
			trackTitleView = null;

			// When the flag says unbound but a service reference remains, the same play intent is
			// reused to bind again; onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				// Bind to the audio service
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Get track info and set the UI
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add options for handling phone ringtone
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Routine to reset the list's scroll position
	private void restoreListScroll() {
		// Scrolls to the position stored by saveListState, or to 0 when none is stored;
		// getPreferences is private to this activity.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// Routine to save the list's scroll position
	private void saveListState() {
		if (layoutManager != null) {
			// When no row is fully visible the position is NO_POSITION and 0 is stored instead;
			// commit writes synchronously before onPause returns.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119283_activity_title);

		// Init and hook up music control buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub; a failed inflate hides the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The null checks keep views already found; prev, next, shuffle and repeat are only wired
		// here and not kept in fields.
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

		// Init list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Always set to true for performance reasons
		recyclerView.setHasFixedSize(true);

		// Must use a layout manager with RecyclerView
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; ThemeResolver.getName(this, themeId) later supplies the fallback share
		// text when nothing is playing.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		// Restore player state
		boolean trackInfoPending;
		// trackInfoPending is true if the info dialog was open or a fetch was under way when the
		// state was saved, and it changes the age limit passed to loadPlaylist below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Writing the restored text straight into the title view shows the last message before
			// the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Load autoplay track from intent extras
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so after recreation the autoplay request counts
		// as already handled.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Try to load the playlist
		if (!Audio119283_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is judged from the track type and file arrays and stored so onStop and
			// onRestart know to save or reload through the manager.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119283_track_types,
					R.array.Audio119283_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to one day old, or any age while track info is shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Set up the initial playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio119283/playlist_14";
				expander = expander.fromResources(this,
						R.array.Audio119283_track_files,
						R.array.Audio119283_track_titles,
						R.array.Audio119283_track_descriptions,
						R.array.Audio119283_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		} else {
			// After recreation these flags came from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119283_track_types,
						R.array.Audio119283_track_files);
			}

			if (Audio119283_PlaylistManager.isExpanding(this)) {
				// Keep showing the options indicator
				showRefreshAction();
			}
		}

		// Volume buttons control STREAM_MUSIC volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into its slot; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the text color from the toolbar theme;
		// onToolbarSwatchReady later reapplies the colors with the swatch's text color.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio119283_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the track info task
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		// Save the track info status
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing; otherwise no value is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case PROGRESS_DIALOG_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
						}
					}
				});
				break;
			}
			case 2: {
				// Inflate the custom view
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is replaced each time dialog 2 is created; onSaveInstanceState
				// reads its scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog by OK or cancel clears showingTrackInfo, so
								// onPrepareDialog and the saved state no longer treat it as open.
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
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0)
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View view = null;
					View labelView = null;
					textView = null;

					// Each optional section follows one pattern: its heading, line and text views
					// are shown together for a non-empty value and all set to GONE otherwise.
					view = trackInfoView.findViewById(R.id.artist_heading);
					labelView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					labelView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					labelView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					labelView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					labelView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling immediately would be limited by the old content
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
		    }
			case PROGRESS_DIALOG_TRACK_INFO: {
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams get a status download, unless the URL is null or is the one
					// that failed last time, in which case the item is shown with
					// DownloadResult.empty() and no download.
					if (trackItem.type.isLiveStream()) {
						if (isDifferentFromLastBad(trackItem.uri)) {
							// Download the stream status
							pendingTrackItem = trackItem;
							Downloader.DownloadListener listener = new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(DownloadResult result) {
									// A null result records this URL as failed so the next request
									// for it skips the download; showTrackInfo still runs and
									// shows only the item's title and description.
									if (result == null) {
										lastBadUrl = trackItem.uri;
									}
									showTrackInfo(trackItem, result);
								}

								@Override
								public void onError(String url, int code) {
								}
							};
							Downloader downloader = new Downloader(listener);
							trackInfoLoader = downloader;
							downloader.execute(trackItem.uri);
							return;
						}
						showTrackInfo(trackItem, DownloadResult.empty());
						return;
					}
					// Files are read for tags by an asset or remote task; both report to this
					// listener, which moves to the handler created with the activity before
					// touching dialogs and fields.
					pendingTrackItem = trackItem;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG_TRACK_INFO);
									trackInfoLoader = null;
									pendingTrackItem = null;
									// Without tags (null) the artist, album and year are cleared.
									// An empty shoutcast string hides that block in the dialog.
									trackInfoTitle = trackItem.title;
									trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
									trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
									trackInfoYear = trackInfo != null ? trackInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					// Asset paths are relative to the playlist's folder when one is set: folder
					// "music" and uri "a.mp3" open "music/a.mp3".
					if (trackItem.isAsset()) {
						// Local asset
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						try {
							String assetPath = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							assetTask.execute(getAssets().openFd(assetPath));
							return;
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_TRACK_INFO);
										showTrackInfo(trackItem, null);
									}
								});
							}
							return;
						}
					}
					// Remote file
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					trackInfoLoader = remoteTask;
					remoteTask.execute(trackItem.uri);
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// dismissed and a toast says so.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG_TRACK_INFO);
							Toast.makeText(Audio119283.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * False for a null URL and for the URL recorded as the last failed stream status, which makes
	 * both skip the download.
	 */
	private boolean isDifferentFromLastBad(String url) {
		if (url != null && !url.equals(lastBadUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the fetch state at once, then on the handler removes the progress dialog and fills
	 * the dialog-2 fields for a live stream. With a result the title gains the current song and
	 * the stream text lists status, listeners, peak, maximum and bitrate; with null or the empty
	 * result only the title and description remain. Artist, album and year are cleared in both
	 * cases.
	 */
	private void showTrackInfo(AudioItem trackItem, DownloadResult result) {
		trackInfoLoader = null;
		pendingTrackItem = null;

		if (handler != null) {
			final AudioItem item = trackItem;
			final DownloadResult _result = result;

			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_TRACK_INFO);

					DownloadResult result = _result;
					String description = "";

					if (result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");

						// Example: item "Radio" with song "Tune" gives "Radio", two line
						// separators, then "Tune"; an empty song title leaves just "Radio".
						String infoTitle = (result.getSongTitle().length() > 0)
								? (item.title + newLine + newLine + result.getSongTitle()) : item.title;
						trackInfoTitle = infoTitle;

						// A non-zero status selects the online string and zero the offline one;
						// each later line is joined with the platform line separator.
						description =
								(result.status != 0)
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
						description += newLine +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners);
						description += newLine +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners);
						description += newLine +
								getString(R.string.metadata_max_listeners,
										result.maxListeners);
						description += newLine +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read the player type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// Start the service
			bindRequested = true;
			Intent intent = new Intent(
					"com.ElraRia.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			// This will bind to the service, whether or not it's running
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound on each start and its connection callback runs a fresh
			// CacheSyncTask, so row states are rechecked every time the activity becomes visible.
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119283.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist after expansion
		if (playlistExpandable) {
			if (!Audio119283_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		if (blinker != null) {
			blinker.stop();
		}
		// hideRefreshAction also clears startProgressWhenReady, so a progress request made before
		// the menu existed is dropped on stop.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		// A background of -1 is skipped and the controls keep their background, but the colors are
		// still reapplied with the given text color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Now apply everything else
		applyThemeColors(bodyTextColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh action
			case R.id.refresh: {
				// Save the list state
				saveListState();

				// Expand the playlist again
				expandPlaylist();

				// Analytics values; nothing is reported here
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Repeat mode submenu
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}
			// Share action
			case R.id.share: {
				// Share text comes from the service's now-playing text plus the remote URI of its
				// current item, else from the activity playlist's current item, else a generic
				// message naming the theme; the no_track placeholder is never shared as a title.
				String songText = "";
				if (audioService != null && audioService.hasTrack()) {
					// Get the current track title and URL
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						songText =
								getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						if (songText.length() > 0) {
							songText += " ";
						}
						songText += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					songText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (songText.length() == 0) {
					songText =
							getString(R.string.listening_to,
									ThemeResolver.getName(this, themeId));
				}

			    Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, songText);
			    sendIntent.setType("text/plain");
			    startActivity(sendIntent);
			    handled = true;
			    break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.stop: {
				// Stop the service
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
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

	/**
	 * Formats an item for sharing inside listening_to. Example: title "Song", artist "A", no
	 * album, year "1999" and a remote URI u give "Song (A, 1999) u". Without a title the URI alone
	 * is used, and a null item, or one with neither, formats an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String songText = "";

		// Build the now-playing string
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artistString = item.artist;
				String albumString = item.album;
				String yearString = item.year;
				if (artistString != null && artistString.length() > 0) {
					hasArtist = true;
				}
				if (albumString != null && albumString.length() > 0) {
					hasAlbum = true;
				}
				if (yearString != null && yearString.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					// Show the most important information first
					title += " (";
					if (hasArtist) {
						title += artistString;
						if (hasAlbum) {
							title += ", " + albumString;
						}
						if (hasYear) {
							title += ", " + yearString;
						}
					} else if (hasAlbum) {
						title += albumString;
						if (hasYear) {
							title += ", " + yearString;
						}
					} else if (hasYear) {
						title += yearString;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				songText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					songText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, songText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				boolean shuffleEnabled = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
				int itemId = shuffleEnabled
						? R.id.shuffle_mode_on
						: R.id.shuffle_mode_off;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the item and its index in the playlist
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			// A sound change first needs write-settings access; if it is missing, the settings
			// screen flow runs and onActivityResult resumes with the storage-permission step.
			case 1:
				// Check permissions before setting ringtone
				if (ringtoneMenuEnabled) {
					// Check Settings.System permission, then prompt for storage
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(REQUEST_PERMISSION_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					// Check Settings.System permission, then prompt for storage
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					// Check Settings.System permission, then prompt for storage
					if (canWriteSettings()) {
						ensureStoragePermissionThenSet(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null) {
							String shareText = buildNowPlayingText(playlistItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ThemeResolver.getName(this, themeId));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				// Get the info for the given track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// for the progress dialog reads it to start the fetch.
						pendingTrackItem = trackItem;
						// Show a progress dialog
						showDialog(PROGRESS_DIALOG_TRACK_INFO);
					}
				}
				break;
			// Builds a PendingIntent that plays this index with the playlist id, the manager's
			// action prefix, the title and a second PendingIntent that reloads the saved playlist,
			// then gives it to the cache service with the URI, directly or through a DOWNLOAD
			// intent when unbound. Each PendingIntent gets its own request code from IdGenerator
			// so it does not match an earlier one.
			case 11:
			{
				// Download and play the track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent intent = new Intent(
								"com.ElraRia.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);

						// Start at beginning
						intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

						// Add the playlist ID
						if (currentPlaylist != null) {
							intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio119283_PlaylistManager.getActionPrefix());
						// Add the title
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.ElraRia.extra.TITLE", title);
						}
						// Add the load intent
						Intent loadIntent = Audio119283_PlaylistManager.createLoadIntent(
								this, PLAYLIST_FILENAME);
						intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								intent,
								0);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.downloadWithOptions(trackItem.uri, false, true, pendingIntent);
							} else {
								// Start the item's download and autoplay
								Intent cacheServiceIntent = new Intent(
										"com.ElraRia.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheServiceIntent.putExtra("com.ElraRia.extra.FROM_URI",
										trackItem.uri);
								cacheServiceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheServiceIntent);
							}

							// Analytics values; nothing is reported here
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Queue the track for download
				if (playlist != null) {
					// Queueing goes through the bound cache service, or through a DOWNLOAD intent
					// with AUTOPLAY false when it is unbound.
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService == null) {
							// Start the item's download
							Intent intent = new Intent(
									"com.ElraRia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadFile(trackItem.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel the track's download
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				// Play track
				playTrackAt(index);

				// Analytics values; nothing is reported here
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Pause the current track
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							Audio119283.this,
							audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// Stop track
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Stop the current track
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Audio119283.this,
							audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// Rewind the track to its start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the playing row the service seeks to 0 and the stored cache position is
					// reset; for any other row only the stored position is reset, which needs the
					// cache service. The list redraws only if one of these happened.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPosition(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemPosition(playlist.getUri(index), 0);
						changed = true;
					}

					// Refresh the display if necessary
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete the cached track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// Deletion goes through the bound cache service, or through a DELETE
						// intent when it is unbound.
						if (cacheService == null) {
							// Start the item's deletion
							Intent intent = new Intent(
									"com.ElraRia.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
        super.onPause();

		// Save the list's scroll position
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Interface-related routines
	 */

	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int trackDuration = audioService.getDuration();
					seekBar.setMax(trackDuration);
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String text = null;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					text = null;
					position = audioService.getDuration();
					if (position != -1) {
						text = TimeFormatter.format(position);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by the poller or the receiver
						// never feeds back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startStatusBlink();

				// Update the list display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause while this playlist is playing, play
	 * otherwise, so a service busy with another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1 the active color becomes the toolbar theme's primary text color, left unchanged if
	 * no such theme exists; the inactive color is the theme's secondary color derived from it.
	 * Shuffle and repeat start inactive until syncUi sets them from the modes.
	 */
	private void applyThemeColors(int defaultTextColor) {
		// Apply theme colors
		if (defaultTextColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				defaultTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = defaultTextColor;
			}
		} else {
			activeColor = defaultTextColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Stops the blinker and leaves the time view visible; called when playback starts, prepares or
	 * stops, or no track is selected.
	 */
	private void startStatusBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Turns the service's local broadcasts into UI updates, ignoring all of them unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
				int playerTypeInt =
						intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE",
								0);
				// The STATE extra must name a PlaybackState constant, since valueOf rejects
				// anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped: {
						// Reset the seekbar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// Reset the button
						updatePlayPauseButtons(false);

						startStatusBlink();

						// A stop blanks the title unless it reads no_track, so the initial prompt
						// survives a stop.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);

						blinkCurrentTime();
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						startStatusBlink();
						break;
					// Preparing already shows the pause button and resets the position to 0:00
					// while the track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						startStatusBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Update the list display
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar from the current position
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String track = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped, a non-empty text
				// is shown only if the title is null or reads no_track; otherwise the title is
				// blanked.
				if (track == null || track.length() == 0) {
					track = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Don't replace the initial message until playing
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							track = "";
						}
					}
				}
				setTrackTitle(track);
			} else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Set the current time text based on the view
	private void setCurrentTimeText(String text) {
		// The view is looked up once and cached; a missing view makes this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even without a view, so the saved state and the no_track checks see
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// Replace the service playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Start the service
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Audio119283.this,
							audioService.getClass());
					intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Analytics values; nothing is reported here
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							Audio119283.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				// Stop the service
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPrevAction(),
							null,
							Audio119283.this,
							audioService.getClass());
					startService(intent);
				} else {
					boolean handled = false;
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						handled = true;
					}
					if (!handled) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							Audio119283.this,
							audioService.getClass());
					startService(intent);
				} else {
					boolean handled = false;
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						handled = true;
					}
					if (!handled) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {
				String text = "";
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					text =
							getString(R.string.audio_shuffle_is_on);
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					text =
							getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffle, text);
				break;
			}
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Redraws both mode indicators from the current modes.
	 */
	private void syncUi() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Attaches an adapter on first use or hands it the current playlist, restores the saved
	 * scroll, then runs pending autoplay if a service is bound. The requested track plays only if
	 * the service is stopped, or paused on another playlist; either way the request is cleared, so
	 * a service paused on this playlist is not restarted.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio119283));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Play the requested track unless the service is busy with another playlist
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Uses a fixed preference file name rather than getPreferences, unlike the list scroll state,
	 * so the modes are stored apart from this activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		// Restore preferences
		SharedPreferences settings =
				getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
		return settings;
	}

	/**
	 * A stored name that is not a ShuffleMode constant makes valueOf throw. Whenever preferences
	 * are available the result is non-null, so getShuffleMode consults the playlist or service
	 * only if getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(mode);
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			// Read from playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				// Read from service
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					// Use default mode
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the activity playlist and the service's playlist, shuffling each when
	 * switching to SHUFFLE; the service's list is not reshuffled when it already has the
	 * activity's order, so a shared instance keeps the order just produced. Then the indicator is
	 * redrawn, the mode persisted and the optional toast shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String text) {
		// Update the playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Update the audio service
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean equalPlaylists = false;
				if (playlist != null) {
					equalPlaylists = servicePlaylist.hasSameOrder(playlist);
				}
				if (!equalPlaylists) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Persist the setting
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton indicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int newColor;
			switch (shuffle) {
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = inactiveColor;
					break;
				case SHUFFLE:
					newColor = activeColor;
					break;
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same as readSavedShuffleMode but for REPEAT_MODE, defaulting to OFF when nothing is stored.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(mode);
		}

		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			// Read from playlist
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				// Read from service
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					// Use default mode
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * The service gets the mode through setRepeatMode while the activity playlist field is set
	 * directly; then the indicator, preference and optional toast follow as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Persist the setting
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int newColor = activeColor;
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast, so a quick second mode change replaces the first message instead of
	 * queueing another.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio119283.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Second step of a sound change: records the request, asks for WRITE_EXTERNAL_STORAGE (with an
	 * explanation dialog when the system advises one) and leaves the rest to
	 * onRequestPermissionsResult. If the permission is already held, the sound is set at once and
	 * the pending values cleared. The request code doubles as the permission request code so the
	 * callback knows the sound type.
	 */
	private void ensureStoragePermissionThenSet(int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingSoundType = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// The dialog's positive button asks using the stored pendingRequestCode, since this
			// method's argument is not captured by the listener.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an educational dialog
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask for permission
										ActivityCompat.requestPermissions(Audio119283.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;

									default:
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Set the appropriate sound and return immediately
			switch (requestCode) {
				case REQUEST_PERMISSION_SET_RINGTONE:
					setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package;
	 * onActivityResult checks canWriteSettings again because that screen does not report a grant
	 * result.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemId) {
		pendingRequestCode = requestCode;
		pendingSoundType = itemId;

		// Show an educational dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show the permission view
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ElraRia"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back or outside
	 * touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
	        DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					ensureStoragePermissionThenSet(pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the ringtone
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the notification sound
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set the alarm sound
					setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream, and a ringtone has phone service, with a toast for each
	 * failure; only then is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setTrackAsSound(int position, int soundType) {
		// Make sure we have external storage
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem trackItem = null;
		if (playlist.isValidIndex(position)) {
			trackItem = playlist.getItem(position);
		}
		if (trackItem == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Disable for live streams
		if (trackItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", trackItem);
		intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				break;
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119283_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Puts a ProgressBar on the refresh item; without a menu yet, the request is stored in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			// Show it once the menu is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh item's normal view and drops any stored request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(). doInBackground reads the activity's playlist and audio
		 * service once, at the start of the pass.
		 */
		Audio119283 activity;

		/**
		 * For each playlist item where isItemDownloaded is true, corrects the recorded cache
		 * state: a cached flag without a file is cleared, and a DOWNLOADED entry becomes cached or
		 * NONE depending on whether its file exists. With the audio service bound, QUEUED items
		 * also start downloading when the network allows, PLAYING or STREAMING entries no longer
		 * current become STOPPED, and this playlist's current item is marked STREAMING, PLAYING or
		 * PAUSED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, isCurrent is judged against
					// AudioItem.empty(), and the current-item marking below is skipped because
					// playingThisPlaylist is false.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on each item, so the cancel in onStop ends the pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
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
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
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
