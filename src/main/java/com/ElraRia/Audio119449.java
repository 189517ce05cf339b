/*
 * Shows one fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls. onStart binds AudioService for playback and AudioCacheService for
 * the download cache, registers three local receivers, and onStop undoes all of it. The playlist
 * is either built directly from four resource arrays or loaded, expanded and saved by
 * Audio119449_PlaylistManager. That manager hands the playlist over through its static
 * current-playlist slot and reports back by broadcast to PlaylistManagerReceiver.
 * AudioServiceReceiver keeps the controls in step with the player, but only while the service
 * holds this playlist. Shuffle and repeat modes are stored in SharedPreferences, and ringtone
 * actions go through a two-step permission flow tracked by the pending fields.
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

/**
 * Serves as the single click listener for every control button, and as both the row-click and the
 * context-menu listener that refreshList passes into PlaylistAdapter.
 */
public class Audio119449 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it whether the "material" parent
	 * can be reached from this activity.
	 */
	private static ParentChecker sParentHelper = new ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver, and the share actions use
	 * it to name the program when no track text is available.
	 */
	int themeId = -1;
	/**
	 * The permission step in progress: 1 for ringtone, 2 for notification sound, 3 for alarm
	 * sound, or -1 when none is pending. It is paired with pendingPermissionIndex, and both are
	 * reset together once the request completes or is refused.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist row the pending ringtone action applies to, or -1 when none; it is carried
	 * across the system settings screen and the runtime permission dialog.
	 */
	private int pendingPermissionIndex = -1;
	private int swatchColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	/**
	 * Mirrors the last text passed to setTrackTitle and is saved under StatusText. updatePlayerUi
	 * and the receivers compare it with the no_track string to decide whether a real title is
	 * currently on screen.
	 */
	private String statusText;
	private TextView currentTimeView;

	private Toast toast = null;
	/**
	 * Tint for the main controls; applyThemeColors, which onCreate calls, replaces this initial
	 * value from the toolbar theme or the swatch text color.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
	 * it from primaryColor.
	 */
	private int secondaryColor = -536870913;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
	 * playlist manager. It enables saving in onStop and reloading in onRestart, and it is saved
	 * under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played as soon as both the playlist and the service are
	 * available, either in onServiceConnected or in refreshList, and the flag is then cleared.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; it is saved under StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	private Playlist playlist;

	/**
	 * The content of the track info dialog (id 2), filled by the tag readers or by showTrackInfo
	 * and saved field by field in onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched while the progress dialog (id 3) is up. It is saved
	 * as GettingTrackInfo, so a restored activity re-runs the fetch when that dialog is prepared
	 * again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a URL; hasChangedUrl compares stream URLs against it, and it is saved across
	 * recreation under LastBad7Html.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the info dialog is displayed; the OK button and the cancel listener clear it, and
	 * it is restored under ShowingTrackInfo.
	 */
	boolean showingTrackInfo;
	/**
	 * The info dialog's content view, inflated once in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured when state is saved and reapplied after layout
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Set only when the player connection is made and nulled in onDestroy. A disconnect clears
	 * just serviceBound, so every caller null-checks this field instead of relying on the flag.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the binder to reach the service instance; the result is null-checked below
			// before any service calls.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the controls reflect the service
			// immediately even if the list is replaced next.
			updatePlayerUi();

			// Restarts the blinking time display when the user returns to a paused track of this
			// playlist.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// When the service already holds a matching, non-empty playlist, the activity adopts
			// the service's instance so that current index and state stay shared. When the service
			// has nothing, it receives the activity's playlist. A different non-empty playlist in
			// the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						// Turning auto-play off means handing over the playlist starts nothing;
						// playback begins only through an explicit play intent.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over a pending refresh; both are
				// consumed here so refreshList does not play them a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The icons are redrawn here because the mode getters can fall back to the service's
			// modes once it is connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The cache service is pointed at its shared file and folds this activity's own cache
			// file into it before the sync task starts, so the task checks the merged records.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119449_cache.dat");
			// A fresh task for every connection, since an AsyncTask runs only once; onStop cancels
			// it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119449.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * serviceBound is true only between connection and onStop. bindRequested stops onStart from
	 * binding a second time while a bind is still pending, and onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set while the activity is being retained for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the row context
	 * menu, and the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share item as a toolbar icon or removes it.
	 */
	private boolean shareInOptionsMenu = true;

	// Makes the current time text blink while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the view between visible and invisible; stopBlink leaves it visible.
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
	 * saved under NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * Created with the activity on the main thread; it is used to post dialog and toast work out
	 * of task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and elapsed time, then reposts itself one second later while the
	 * service is playing. The chain ends once playback stops, the service is gone or onStop has
	 * nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 means the service has none yet, so the text falls back to 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTimeFor(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	PlaylistLoader playlistLoader;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int autoPlayTrack = -1;

	/**
	 * Walks every playlist item in the background and brings its cache record into line with the
	 * files on disk and, when a player is bound, with the current playback state. It returns true
	 * when any record was rewritten, and onPostExecute then redraws the list. The activity field
	 * must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
		Audio119449 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean result = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Local files are checked on any network state, so fileExists below reflects the
				// disk: records whose file is missing lose their flag or fall back to NONE.
				boolean haveInternet = true;
				// Read once per run, so a change in network state during the loop does not affect
				// it.
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				// With a bound player the loop also repairs status flags; without one it only
				// reconciles cached flags against files.
				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so that no
					// row counts as current.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();

					for (int index = 0; index < trackCount; index++) {
						// Checked once per item, so a cancel from onStop stops the walk at the
						// next row.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) continue;

						String url = item.uri;
						boolean current = item.matches(currentItem);

						// Find dead cache flags
						if (activity.audioCacheService.isItemDownloaded(url)) {
							boolean changed = false;
							CacheItem itemState = activity.audioCacheService.getItem(url);
							// A record marked cached whose file is gone loses the flag.
							if (itemState.cached) {
								boolean fileExists = false;
								if (haveInternet) {
									if (activity.audioCacheService != null &&
										itemState.fileName != null &&
										itemState.fileName.length() > 0) {
										fileExists = (new File(activity.audioCacheService.getItemPath(itemState.fileName))).exists();
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setItemCached(url, false);
									changed = true;
								}
							}
							else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (haveInternet) {
									if (activity.audioCacheService != null &&
										itemState.fileName != null &&
										itemState.fileName.length() > 0) {
										fileExists = (new File(activity.audioCacheService.getItemPath(itemState.fileName))).exists();
									}
								}
								if (fileExists) {
									activity.audioCacheService.setItemCached(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Find files that are queued and download them if downloads allowed
							CacheItem.CacheState state = itemState.state;
							// Queued items start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream; starting a download
							// does not by itself count as a change.
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							// Find stale status flags
							else if (state == CacheItem.CacheState.PLAYING ||
							         state == CacheItem.CacheState.STREAMING) {
								// Example: row 3 was PLAYING, but the service now plays row 5 or
								// another playlist, so row 3 becomes STOPPED.
								if (!samePlaylist || !current) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (changed) result = true;
						}

						// Set cache item state to STREAMING, PLAYING or PAUSED for current track
						if (samePlaylist && current) {
							CacheItem.CacheState state = null;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
								else {
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else if (audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							}

							if (state != null) {
								activity.audioCacheService.setItemStatus(url, state);
								result = true;
							}
						}
					}
				}
				else {
					int trackCount = playlist.size();
					for (int index = 0; index < trackCount; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(index);
						if (item == null) continue;

						String url = item.uri;

						// Find dead cache flags
						if (activity.audioCacheService.isItemDownloaded(url)) {
							CacheItem itemState = activity.audioCacheService.getItem(url);
							// Without a player, a cached record whose file still exists and any
							// record in another state are skipped with continue; only records
							// actually rewritten set result.
							if (itemState.cached) {
								boolean fileExists = false;
								if (haveInternet) {
									if (activity.audioCacheService != null &&
										itemState.fileName != null &&
										itemState.fileName.length() > 0) {
										fileExists = (new File(activity.audioCacheService.getItemPath(itemState.fileName))).exists();
									}
								}
								if (!fileExists) {
									activity.audioCacheService.setItemCached(url, false);
								}
								else {
									continue;
								}
							}
							else if (itemState.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (haveInternet) {
									if (activity.audioCacheService != null &&
										itemState.fileName != null &&
										itemState.fileName.length() > 0) {
										fileExists = (new File(activity.audioCacheService.getItemPath(itemState.fileName))).exists();
									}
								}
								if (fileExists) {
									activity.audioCacheService.setItemCached(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}
							result = true;
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task does not touch the adapter, which may belong to a stopped activity.
			if (! isCancelled()) {
				boolean cacheChanged = result;
				// The whole list is redrawn because the changed rows are not tracked individually.
				if (cacheChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119449_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			// The service is handed the activity's playlist first, so the play action starts at
			// this playlist's current index, or at 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop are sent as intents to the service rather than as direct calls.
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist the service changes track. Otherwise only the
			// local cursor moves and the list is redrawn to show the new current row, without
			// starting playback.
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Switch shuffle modes
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String toastText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
			}
			else {
				String toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Toggle repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case ONE_TRACK: {
					String toastText = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
					break;
				}

				case ALL_TRACKS: {
					String toastText = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastText);
					break;
				}

				case OFF: {
					String toastText = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119449_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub, which is what the music_controls lookup in onToolbarSwatchReady
			// expects.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The recycler view is used without a null check here and in later methods, so the layout
		// must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		// A restored info dialog or an unfinished info fetch sets needRecreate, which makes the
		// playlist load below use a maximum age of 0 instead of a day.
		boolean needRecreate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needRecreate = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needRecreate = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once, so it shows before the service reconnects.
			if (statusText != null) setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// If the launching intent specified which track to play, then start playing
		// it after the playlist is ready.
		Intent activityIntent = getIntent();

		// Read only on a fresh launch, so recreating the activity does not trigger auto-play a
		// second time.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// Restore the playlist
		if (!Audio119449_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119449_track_types,
				R.array.Audio119449_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit goes to the manager as MAX_AGE_MILLISECS: DAY_IN_MILLIS
				// (86,400,000 ms) normally, 0 when a dialog is being restored. The result comes
				// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(!showingTrackInfo && !needRecreate ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A playlist that needs no expansion is built synchronously from the files,
				// titles, descriptions and types arrays, using the same id and owner that
				// expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio119449/playlist_120";
				Playlist.PlaylistExpander expander = builder
					.fromResources(this, R.array.Audio119449_track_files,
						R.array.Audio119449_track_titles,
						R.array.Audio119449_track_descriptions,
						R.array.Audio119449_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else {
			// Only a fresh start recomputes these flags; after recreation the values restored from
			// the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio119449_track_types,
					R.array.Audio119449_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio119449_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet at this point, so this only sets progressRunning,
				// and onCreateOptionsMenu starts the spinner later.
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);

		// Save display orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme;
		// onToolbarSwatchReady later applies the swatch's own color.
		applyThemeColors(-1);
	}

	private int displayRotation = -1;

	/**
	 * Builds the share text for an item. The title is followed by whichever of album, artist and
	 * year are non-empty, in parentheses and separated by commas, and remote items get their URI
	 * appended. Example: title "T", artist "B", empty album and year gives "T (B)". A missing
	 * title falls back to the URI. The result is wrapped in the listening_to format.
	 */
	private String buildTrackTitle(AudioItem trackItem) {
		String trackTitle = "";

		if (trackItem != null) {
			if (trackItem.title != null && trackItem.title.length() > 0) {
				String trackAlbum = trackItem.album;
				String trackArtist = trackItem.artist;
				String trackYear = trackItem.year;
				trackTitle = trackItem.title;

				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (hasArtist) {
						trackTitle += trackArtist;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0) trackTitle += " ";
					trackTitle += trackItem.uri;
				}
			}
			else {
				String trackUrl = trackItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackTitle = trackItem.uri;
				}
			}
		}

		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running fetch and clears the pending item so it is not
				// saved. The dialog is removed so a later showDialog(3) builds a new one and runs
				// onPrepareDialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its share icon; otherwise it is removed
		// from the menu.
		if (shareInOptionsMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept, and its reference stored for the spinner, only when the
		// playlist can be re-expanded. Otherwise it is removed and the reference cleared, so the
		// spinner calls do nothing.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// We have a playlist that can be re-expanded, so activate the refresh
			// action if we were expanding the playlist when we were stopped.
			if (progressRunning) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		// The info fetch is stopped so its callback cannot touch dialogs of a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Callbacks that may still arrive after this point check audioService for null.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items, and the repeat items when there is no playlist, set result to false,
		// so the click is also passed to super.
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else result = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else result = false;
				break;
			}

			case R.id.share: {
				String trackTitle = "";
				// The service's now-playing text wins, unless it is empty or the no_track
				// placeholder; a remote track also gets its URI. Without a service track, the
				// playlist's current item is used. The last fallback names the program.
				if (audioService != null && audioService.hasTrack()) {
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0 &&
						!serviceText.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, serviceText);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (trackTitle.length() > 0) trackTitle += " ";
						trackTitle += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					trackTitle = buildTrackTitle(trackItem);
				}

				if (trackTitle.length() == 0) {
					String programName = ThemeResolver.getName(this, themeId);
					trackTitle = getString(R.string.listening_to, programName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first, so refreshList can return to it once the
				// expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			default: {
				result = false;
				break;
			}
		}
		if (result) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved here because onPause is the last callback that is certain to run before the
		// activity may be killed.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					// Does nothing if the view has not been inflated yet.
					if (trackInfoView == null) break;

					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String text = trackInfoTitle;
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						titleText.setText(text);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section (heading, divider line and text) is hidden as a whole when its
					// value is null or empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// This section holds the stream server statistics that showTrackInfo builds;
					// tag-based info sets it to an empty string, which hides it.
					View iceHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View iceLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView iceText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (iceHeading != null) iceHeading.setVisibility(View.VISIBLE);
						if (iceLine != null) iceLine.setVisibility(View.VISIBLE);
						if (iceText != null) {
							iceText.setText(trackInfoShoutcast);
							iceText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (iceHeading != null) iceHeading.setVisibility(View.GONE);
						if (iceLine != null) iceLine.setVisibility(View.GONE);
						if (iceText != null) iceText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out;
								// scrolling earlier would be clamped to zero.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3: {
				// Launch the AsyncTask before showing the dialog
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams are queried through Downloader for server statistics; every
					// other item has its tags read from the asset file or the remote URI.
					if (item.type.isLiveStream()) {
						// A stream URL equal to lastBadUrl is not fetched again; the dialog opens
						// with an empty result instead.
						if (hasChangedUrl(item.uri)) {
							trackInfoItem = item;
							Downloader downloader = new Downloader(new Downloader.DownloadListener() {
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
							// Stored so that cancelling the progress dialog, or destroying the
							// activity, can stop the download.
							trackInfoTask = downloader;
							downloader.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						trackInfoItem = item;

						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								// Dialog 3 goes before dialog 2 shows. Without tags (null) the artist, album and year
								// are cleared.
								trackInfoTask = null;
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

						// Assets are opened relative to the playlist folder when it is non-empty.
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(url);

								assetTask.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);

											showToast(getString(R.string.metadata_not_available, item.title));
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// Without an item there is nothing to fetch, so the progress dialog is removed
					// on the next loop pass and a toast is shown in its place.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);

								// The dialog wasn't launched so show a toast instead
								showToast(getString(R.string.metadata_not_available, ""));
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set menu to match current shuffle/repeat state

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// The submenu entry for the current mode is checked; SHUFFLE maps to
				// shuffle_mode_on, every other mode to shuffle_mode_off.
				int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(shuffleId);
				if (item != null) item.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed below, checks the off entry.
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = repeatMenu.findItem(repeatId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending action is cleared whatever the outcome, so a later result cannot reuse an
		// old row.
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: a status of EXPANDED triggers a new
		// expansion, a status of SAVED reloads the file with a one-day age limit.
		if (playlistExpandable) {
			AdLoader.reset();

			// Expand or reload the re-expandable playlist depending on its saved status
			PlaylistStatus status = Audio119449_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog so it survives rotation; when no
		// dialog is showing, the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// The bind intent carries the START action and player type 0; playTrack reuses its own
			// play intent in the same way when it has to bind.
			Intent serviceIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119449.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date with whatever the service state is at this point, even
		// before the connection callback runs.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio119449_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached title view makes the next updatePlayerUi fetch the now-playing text
		// again. Clearing the seek bar ends the progress chain at its next tick.
		trackTitleView = null;
		seekBar = null;

		stopBlink();
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(swatchColor);
		}

		applyThemeColors(textColor);
	}

	/**
	 * A textColor of -1 means the color is read from the toolbar theme, and if no toolbar theme
	 * resolves, primaryColor stays unchanged. The main controls and time texts get primaryColor,
	 * while the shuffle and repeat indicators start in secondaryColor until their update methods
	 * recolor active modes.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				primaryColor = textColor;
			}
		}
		else {
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		// Apply color to the play/pause buttons
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply color to the time and track name text
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		// Apply color to the other buttons
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist goes through the manager's static slot before the SAVE intent is sent, so the
	 * service finds it there when it handles the save.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.ElraRia.Audio119449.PlaylistManager.action.SAVE",
			null, this, Audio119449_PlaylistManager.class);
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119449_playlist.json");

		Audio119449_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.ElraRia.Audio119449.PlaylistManager.action.LOAD",
			null, this, Audio119449_PlaylistManager.class);
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119449_playlist.json");
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(serviceIntent);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) return;

		// If not playing or a different track is selected, stop player and set track
		playTrack(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	private void stopBlink() {
		// Makes the time text visible again, since stopping the blinker could otherwise leave it
		// hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Set context menu header
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Ringtone
				if (ringtoneEnabled && isTelephonyAvailable()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				// Notification sound
				if (notificationSoundEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				// Alarm sound
				if (alarmSoundEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Holds the REPEAT_MODE and PLAYLIST_MODE keys. It is separate from the activity-private
	 * preferences that store the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A saved mode always wins. The playlist, then the service, then OFF are consulted only when
	 * no saved value is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored string must be an enum constant name, as written by setRepeatMode through
			// name(); valueOf throws IllegalArgumentException for any other value.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Reads the activity-private preferences written by saveScrollPosition; with nothing stored,
	 * the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		// Restore list scroller position
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1), which is returned when no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be killed.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist this one, whatever its
	 * playback state, including paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 (M) on, writing system sound settings needs the WRITE_SETTINGS grant; on earlier
	 * versions the check passes.
	 */
	private boolean canSetRingtone() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager tpm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Reports telephony as available when no TelephonyManager is returned; it is false only
		// when the device reports PHONE_TYPE_NONE.
		if (tpm == null || tpm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Places an empty playlist carrying the id, modes and owner in the manager's slot, then sends
	 * the resource array ids for the manager to fill it. SAVE_AFTER_EXPANDING makes the manager
	 * save the result itself. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.ElraRia.Audio119449.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio119449_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio119449/playlist_120";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio119449_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119449_track_files);
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119449_track_titles);
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119449_track_descriptions);
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119449_track_types);
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119449_playlist.json");
		serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * If the menu item exists, the spinner starts now and no deferral is needed. Otherwise
	 * progressRunning is set so that onCreateOptionsMenu starts it later.
	 */
	private void showRefreshAction() {
		boolean progress;

		if (refreshItem != null) {
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			progress = false;
		}
		else {
			progress = true;
		}

		progressRunning = progress;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressRunning = false;
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private static String formatTimeFor(int duration) {
		return TimeFormatter.format(duration);
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing this
	 * playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean sameAsCurrentPlaylist = false;

		if (isPlaying) {
			if (isCurrentPlaylistPlaying()) {
				sameAsCurrentPlaylist = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (sameAsCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (sameAsCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The seek bar is enabled only when the service holds this playlist. In that case it takes the
	 * track's duration as its maximum, shows position and total time, starts the progress chain if
	 * playing, and installs a seek listener. In every other case the controls reset to 0:00, the
	 * title shows no_track, blinking stops and the list is redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			boolean enabled = true;

			if (audioService != null) {
				boolean playingThisPlaylist = isCurrentPlaylistPlaying();
				if (!playingThisPlaylist) {
					enabled = false;
				}
			}
			else {
				enabled = false;
			}
			seekBar.setEnabled(enabled);

			if (enabled) {
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();

					seekBar.setMax(duration);

					// The title is replaced with the service's text only when there is no cached
					// view or no real status, so text set by a broadcast, such as an error
					// message, is not overwritten.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						String status = audioService.getNowPlayingText();
						setTrackTitle(status);
					}

					String currentText;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					duration = audioService.getDuration();
					// A duration of -1, meaning unknown, shows 0:00 as the total time.
					if (duration != -1) {
						currentText = TimeFormatter.format(duration);
					}
					else {
						currentText = "0:00";
					}
					setTotalTimeText(currentText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress changes made in code by the runnable or
						// by broadcasts arrive with fromUser false and are ignored.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTimeFor(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter. Without an item or a
	 * service, nothing more happens. Otherwise the service gets the playlist and a play intent for
	 * that index; if it is not bound, the same intent is used to bind it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
				startService(serviceIntent);

				// Set play track title to null so we don't keep the old track title
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadUrl; null never counts as changed.
	 */
	private boolean hasChangedUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Called from the Downloader callback, or directly for a stream that is not fetched. Clearing
	 * the task and item first means a state save from now on no longer restarts the fetch. The
	 * dialog work is posted to run on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// The shared empty result is detected by reference and shows just the title,
					// with no statistics.
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// A current song from the server goes below the item title after a blank
						// line. Example: "Radio" plus "X - Y" becomes "Radio", an empty line, then
						// "X - Y".
						String description = result.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
						}
						else {
							trackInfoTitle = item.title;
						}

						int statusId = R.string.metadata_status_offline;
						// Any non-zero status counts as online.
						if (result.status != 0) statusId = R.string.metadata_status_online;
						String status = getString(statusId);

						// Five lines: online status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						StringBuilder builder = new StringBuilder();
						builder.append(status).append(lineSeparator);
						String formatted = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						builder.append(formatted).append(lineSeparator);
						formatted = getString(R.string.metadata_peak_listeners, result.peakListeners);
						builder.append(formatted).append(lineSeparator);
						formatted = getString(R.string.metadata_max_listeners, result.maxListeners);
						builder.append(formatted).append(lineSeparator);
						formatted = getString(R.string.metadata_bitrate, result.bitrate);
						builder.append(formatted);

						trackInfoShoutcast = builder.toString();
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Streams have no tag fields, so these sections are hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasChangedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
	 * show the shuffle drawable in secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to the activity's playlist (reshuffling it for SHUFFLE) and to the
	 * service's playlist, then redrawn, persisted under PLAYLIST_MODE and optionally announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Apply shuffle mode to the activity playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// Only reshuffle the service playlist if it doesn't hold the same tracks
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When there is no activity playlist, the service playlist is always reshuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ALL_TRACKS shows the repeat drawable and ONE_TRACK the repeat-one drawable, both tinted
	 * primaryColor; OFF uses secondaryColor. The colorPrimary filter set for ALL_TRACKS is
	 * replaced by the final SRC_IN call.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int color = secondaryColor;
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case ALL_TRACKS: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
				case ONE_TRACK: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case OFF: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}
			}
			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to the activity playlist, redraws the icon, persists
	 * REPEAT_MODE and shows the toast if any text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String value) {
		if (value == null || value.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(value);
			toast.show();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for any other value.
	 */
	private String getTypeLabel(int ringtoneType) {
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(id);
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the index
	 * names an item, that the item is not a live stream, and that telephony exists for the
	 * ringtone type. Each failure shows its own toast. Success starts SetRingtoneService with the
	 * item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String label = getTypeLabel(ringtoneType);
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream, label),
										Toast.LENGTH_LONG)
								.show();
					}
					else {
						if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
											this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG)
									.show();
						}
						else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String label = getTypeLabel(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, label),
					Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Stores the pending action and asks for confirmation. Yes opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult picks up; no or cancel
	 * drops the pending action.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent addIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.ElraRia");
							addIntent.setData(uri);
							startActivityForResult(addIntent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
							break;
						}

						default: {
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingPermissionIndex = -1;
				}
			});
	}

	/**
	 * Requests the WRITE_EXTERNAL_STORAGE runtime permission, using the request code as the
	 * permission request code so that onRequestPermissionsResult can map it back. If the
	 * permission is already granted, the ringtone action runs at once and the pending fields are
	 * cleared.
	 */
	private void requestSaveAction(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Explain why we need the permission, then ask again.
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestCode still holds the code stored above, so
										// the result is routed to the same ringtone type.
										ActivityCompat.requestPermissions(
												Audio119449.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingPermissionIndex = -1;
										break;
									}

									default: {
										pendingRequestCode = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
							}
						});
			}
			else {
				// Ask for permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// We have permission so do the save action now
			switch (requestCode) {
				case 1: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Yes and no share one listener, which tells them apart by the which argument; dismissing
		// the dialog goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row and the group id the action, both as set in
		// onCreateItemContextMenu; an id of -1 goes straight to super.
		int position = item.getItemId();
		if (position != -1) {
			Playlist playlist;
			boolean handled = true;

			switch (item.getGroupId()) {
				case 1: {
					// Ringtone-type actions first make sure system settings may be written, then
					// go through the storage permission step.
					if (ringtoneEnabled) {
						if (canSetRingtone()) {
							requestSaveAction(1, position);
						}
						else {
							requestWriteSettings(1, position);
						}
					}
					break;
				}

				case 2: {
					if (notificationSoundEnabled) {
						if (canSetRingtone()) {
							requestSaveAction(2, position);
						}
						else {
							requestWriteSettings(2, position);
						}
					}
					break;
				}

				case 3: {
					if (alarmSoundEnabled) {
						if (canSetRingtone()) {
							requestSaveAction(3, position);
						}
						else {
							requestWriteSettings(3, position);
						}
					}
					break;
				}

				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(position);
							if (trackItem != null) {
								String trackTitle = buildTrackTitle(trackItem);
								if (trackTitle.length() == 0) {
									String programName = ThemeResolver.getName(this, themeId);
									trackTitle = getString(R.string.listening_to, programName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}

				case 6: {
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							trackInfoItem = trackItem;
							// Dialog 3's onPrepareDialog starts the fetch for this stored item.
							showDialog(3);
						}
					}
					break;
				}

				case 11: {
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator,
								// so the play and load intents of separate downloads do not
								// replace one another.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = trackItem.title;
								// The play intent names the row, the playlist id and the manager
								// prefix, and carries a pending load intent. After the download
								// the service can start the track and load this playlist even when
								// the activity is gone.
								Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119449_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.ElraRia.extra.TITLE", title);
								}

								Intent playlistLoadIntent = Audio119449_PlaylistManager.createLoadIntent(this, "Audio119449_playlist.json");
								playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

								PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pi != null) {
									// When the cache service is bound it is called directly;
									// otherwise a DOWNLOAD intent with the auto-play PendingIntent
									// is sent to it.
									if (audioCacheService != null) {
										audioCacheService.downloadWithOptions(trackItem.uri, false, true, pi);
									}
									else {
										Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
										downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pi);
										startService(downloadIntent);
									}

									getEventPrefix();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}

				case 12: {
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
							}
							else {
								Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling a download requires the bound cache service; there is no intent
					// fallback here.
					if (this.playlist != null && audioCacheService != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					playTrack(position);

					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					if (audioService != null && this.playlist != null) {
						playlist = this.playlist;
						// Pause and stop act only when this row is the service's current track in
						// this same playlist.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 17: {
					if (audioService != null && this.playlist != null) {
						playlist = this.playlist;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				}

				case 18: {
					if (audioService != null && this.playlist != null) {
						boolean refresh = false;
						playlist = this.playlist;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							// The current track is also rewound in the player, not just in the
							// cache record.
							audioService.seekTo(0);
							// setItemPosition is reset to 0 for the row's URL both for the current
							// track and for any other row, and the list is then redrawn.
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getUri(position), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUri(position), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}

				case 19: {
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							if (audioCacheService != null) {
								// Without a bound cache service, the delete goes out as an intent
								// to the service instead.
								audioCacheService.deleteCachedFile(trackItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default: {
					handled = false;
					break;
				}
			}

			if (handled) return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canSetRingtone()) {
				if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
					requestSaveAction(pendingRequestCode, pendingPermissionIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, and later only
	 * swaps its playlist. After that it restores the scroll position and consumes any pending
	 * auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio119449));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// If an intent arrives after the playlist is loaded, then we need to play it
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so it never interrupts a track that is playing. The pending index is
				// cleared even when nothing is played.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (refreshPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending, refreshPending is left untouched.
				return;
			}

			refreshPending = false;
		}
	}

	// Transfers the service's current track and playback state to the given playlist
	private void applyServicePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				// When matches is false the track index is looked up; a new playlist that is
				// not isSamePlaylist the service's leaves both playlists untouched and the service keeps
				// its own.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if the new playlist's item there
					// matches the track the service reports; otherwise the track is searched in
					// the new playlist by item, then by URL. Example: service on item b, new list
					// a, c, b gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) index = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a playlist and the early
				// return was not taken.
				newPlaylist.playbackState = audioService.getState();
			}
			// The service ends up holding the new playlist object, so both sides share it from now
			// on.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ElraRia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Load and expand both adopt the manager's playlist,
	 * keep the current shuffle and repeat modes, and hand the service's state over to it. A failed
	 * load falls back to expanding from resources, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist; a service with no playlist counts as same.
				boolean samePlaylist = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the replacement, so the user's current choice is kept
				// rather than the ones stored in the loaded file.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio119449_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// If the playlist is playing, transfer the playing track index
					applyServicePlaylistState(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The adopted playlist is saved again through the manager right after loading.
					savePlaylist();

					// The service is either not playing or playing the same playlist
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the load case, except that the manager has already saved the
				// result, so only the spinner is stopped here.
				boolean samePlaylist = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio119449_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// If the playlist is playing, transfer the playing track index
					applyServicePlaylistState(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The service is either not playing or playing the same playlist
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.ElraRia.Audio119449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.ElraRia.Audio119449.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (value != null) {
					// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING causes
					// any action.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						// If an error occurred expanding the playlist, then hide the refresh action
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the service's broadcasts, but only while the service holds this
	 * playlist; broadcasts about any other playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				// The state extra is parsed with valueOf, so it has to be one of the PlaybackState
				// names.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Paused keeps the position on screen and starts the blinker; Playing runs a
					// full refresh, which also restarts the progress chain.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkTimer != null) blinkTimer.start();
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlink();

						// The title is blanked only if a real title was shown, so the no_track
						// placeholder stays.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the pause button and resets the time before the track
					// starts, so the controls respond at once.
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}
				}

				// The list is redrawn after every state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTimeFor(position));
				}
			}
			else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. While the service is stopped, new
				// text replaces a real title with an empty string instead.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
			}
			else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				// The error message replaces the title text; statusText keeps it, so
				// updatePlayerUi does not overwrite it.
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}
}
