/*
 * Shows a list of audio tracks with a play, pause and seek control bar, and runs playback by
 * sending action intents to a bound AudioService. The playlist comes from one of two sources. It
 * is built at once from resource arrays, or, when those arrays make it expandable,
 * Audio119431_PlaylistManager loads or expands it and hands it back through a static shared slot
 * plus a local broadcast that PlaylistManagerReceiver handles. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so the service fields are only live between those two calls. After the cache service
 * connects, CacheSyncTask matches each item's cache record against files on disk and the player's
 * state. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's playlist.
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
 * The activity is its own click listener for the control buttons and also PlaylistAdapter's
 * item-click and context-menu listener. Taps on list rows arrive in onItemClick and long presses
 * arrive in onCreateItemContextMenu.
 */
public class Audio119431 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Context menu groups; the ringtone groups double as permission request codes
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_ADD_TO_DOWNLOADS_AND_PLAY = 11;
	private static final int GROUP_ADD_TO_DOWNLOADS = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_ENQUEUE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE_FROM_DOWNLOADS = 19;

	/**
	 * Ids for the managed showDialog and onCreateDialog dialogs. Preparing
	 * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and every path of that fetch ends by
	 * removing it and showing DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from group codes 1 to 3, which double as storage permission request codes.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Maximum age handed to the playlist manager on a normal load. onCreate passes 0 instead while
	 * track info is showing or being restored.
	 */
	private static final long OneDayInMilliseconds = 86400000L;

	/**
	 * Stays -1 until onCreate resolves it through ThemeResolver. The share actions pass it to
	 * ThemeResolver.getName for their fallback text.
	 */
	int appThemeId = -1;

	/**
	 * Set only by audioServiceConnection from the binder's serviceRef, and cleared in onDestroy,
	 * so every caller checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view is present. It is saved in
	 * instance state and compared with R.string.no_track to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	private PlaylistLoader playlistLoader;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Context menu group and track position remembered across the rationale dialog, the system
	 * permission prompt and the write-settings screen. A value of -1 means nothing is pending, and
	 * every outcome resets both fields.
	 */
	private int pendingRequest = -1;
	private int pendingIndex = -1;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default tints for the control icons. applyThemeColors replaces both once theme colours are
	 * known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Set when a bind is issued, so onStart and playTrack do not bind twice while a connection is
	 * pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * True when a refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. Only expandable playlists set
	 * it.
	 */
	private boolean needRefreshAction;
	private CacheSyncTask syncTask;
	/**
	 * Created with the activity and used to post track-info work from fetch callbacks onto that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private MenuItem refreshMenuItem;
	private boolean timeVisible = false;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * refreshAdapter and onServiceConnected first has both a playlist and a service plays it, then
	 * sets it back to -1.
	 */
	private int autoPlayIndex = -1;
	/**
	 * When set, the same two paths play track 0 instead of autoPlayIndex and then clear the flag.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * selects load versus direct build in onCreate, saving in onStop and reloading in onRestart,
	 * and it is kept across recreation in instance state.
	 */
	private boolean playlistExpandable;

	private static boolean enabledFlag = true;
	/**
	 * Used only by isParentReachable.
	 */
	private static ParentChecker themeHelper = new ParentChecker();

	// Analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to read the JSON playlist file, passing the age limit
	 * through. The answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.ElraRia.Audio119431.PlaylistManager.action.LOAD",
				null, this, Audio119431_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119431_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes a new playlist with the current shuffle and repeat modes in the manager's static
	 * shared slot. It then asks the manager to fill it from the four resource arrays and save it
	 * to the JSON file. The spinner started here is stopped by the PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ElraRia.Audio119431.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio119431_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.id = "Audio119431/playlist_88";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads this shared playlist when it handles the EXPAND intent sent just
		// below.
		Audio119431_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119431_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119431_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119431_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119431_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119431_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist in the shared slot and asks the manager to write it to the JSON
	 * file. The PLAYLIST_SAVED reply has no handling in the receiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ElraRia.Audio119431.PlaylistManager.action.SAVE", null,
				this, Audio119431_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119431_playlist.json");
		Audio119431_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current playlist, then
	 * restores the saved scroll position. It also starts a pending autoplay. For example, with
	 * autoPlayIndex 2 and the service stopped, track 2 plays and the index returns to -1. If the
	 * service is paused on this same playlist, nothing plays but the index is still cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio119431));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// With no service yet, autoPlayIndex and pendingRefresh are left untouched for
		// onServiceConnected to use.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// A paused service on another playlist counts as free, and a paused service on
				// this playlist keeps its place.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (pendingRefresh) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, pendingRefresh is not cleared.
				return;
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Reads the index written by saveListScroll from this activity's own preferences, defaulting
	 * to the top of the list.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, if a playlist exists, its playback state name and
	 * current index. commit writes synchronously before onPause or the refresh action continues.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// RecyclerView reports -1 when no row is fully visible, so the top is stored instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same as this activity's by
	 * isSamePlaylist. It does not look at whether audio is sounding.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 the answer comes from Settings.System.canWrite. Below API 23 it is always true.
	 * For example, API 23 with no grant gives false, and API 22 gives true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this))
				? true
				: Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}

	/**
	 * App-wide preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity-private file used for the list scroll.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences preferences = getSharedPreferences(
				"com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Sets the mode on the service and the local playlist, retints the icon, stores it and toasts
	 * a non-empty message. Because getRepeatMode reads the stored value first, this stored value
	 * is what later reads return.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist. The service's playlist is shuffled as well
	 * unless it already has the local order, which avoids shuffling twice. Choosing SEQUENTIAL
	 * only sets the mode; no reordering is called here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Missing keys give OFF. Enum valueOf throws IllegalArgumentException if the stored name is
	 * not a RepeatMode constant. The result is null only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Missing keys give SEQUENTIAL, and a stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Because the saved-mode reader supplies OFF as its default, the playlist, service and OFF
	 * fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Follows the same order as getRepeatMode: stored preference, then playlist, then service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Looks up the seek bar again on each call, because onStop clears it. When the service is on
	 * this playlist, it enables seeking, loads the duration and position, starts the one-second
	 * ticks if playing and installs the seek listener. Otherwise it zeroes the controls, shows the
	 * no-track title, starts blinking and repaints the list.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status exists or the no-track placeholder is shown. playTrack
					// nulls trackTitleView to force this replacement.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String str;
					int pos = audioService.getPosition();
					// The service reports -1 when it has no position, and that is shown as 0:00 at
					// progress 0.
					if (pos != -1) {
						seekBar.setProgress(pos);
						str = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						str = "0:00";
					}
					setCurrentTimeText(str);

					int totalTime = audioService.getDuration();
					str = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(str);

					if (audioService.isPlaying()) {
						// Starts the tick chain. progressRunnable reposts itself each second while
						// the service is playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service. The programmatic setProgress calls from ticks
				// and broadcasts arrive with userInitiated false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean userInitiated) {
						if (userInitiated) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				// This branch reads recyclerView without a null check, so onCreate must already
				// have set it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
		}
	}

	/**
	 * Each tick copies the service position to the seek bar and time text, and reschedules itself
	 * only while playing. The chain ends once playback stops or onStop nulls seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					String str;
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						str = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(pos);
						str = "0:00";
					}
					setCurrentTimeText(str);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * this playlist is the service's. The buttons are looked up lazily because the control bar
	 * comes from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns the three RingtoneManager types into their display labels for toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for the ringtone type only, that the
	 * device has telephony. Each failed check shows a long toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned. A phone type of PHONE_TYPE_NONE
	 * gives false, which also hides the ringtone menu entry.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			telephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return telephony;
	}

	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(status));
	}

	/**
	 * False for an unbound cache service or a null or empty key. Otherwise the file at the cache
	 * service's path for that key must exist.
	 */
	private boolean cachedFileExists(String key) {
		return audioCacheService != null && key != null && key.length() > 0
				&& new File(audioCacheService.getItemPath(key)).exists();
	}

	/**
	 * When the refresh item exists, its icon is replaced by an indeterminate ProgressBar.
	 * Otherwise the request is remembered in refreshAnimating so onCreateOptionsMenu can start it
	 * once the menu is built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Removing the action view brings the menu icon back. The remembered request is cleared either
	 * way.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshAnimating = false;
	}

	// Playlist adapter callbacks
	@Override
	public final void onItemClick(int pos) {
		// Negative positions from the adapter are ignored.
		if (pos >= 0) {
			playTrack(pos);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// Each entry's item id carries the row position, and onContextItemSelected reads it back
		// with getItemId. The group id picks the action. Positions not valid in the playlist get
		// no menu entries.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu) {
				// The ringtone entry is offered only on devices with telephony.
				if (hasTelephony()) {
					menu.add(GROUP_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationMenu) {
				menu.add(GROUP_NOTIFICATION, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(GROUP_ALARM, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(GROUP_SHARE, pos, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Action bar menu support

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(pos);
						if (ai != null) {
							// Stored before showDialog because onPrepareDialog for the progress
							// dialog reads this item to start the fetch.
							pendingTrackInfoItem = ai;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case GROUP_RINGTONE:
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestRingtonePermission(GROUP_RINGTONE, pos);
						} else {
							requestWriteSettingsPermission(GROUP_RINGTONE, pos);
						}
					}
					break;
				case GROUP_NOTIFICATION:
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestRingtonePermission(GROUP_NOTIFICATION, pos);
						} else {
							requestWriteSettingsPermission(GROUP_NOTIFICATION, pos);
						}
					}
					break;
				case GROUP_ALARM:
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestRingtonePermission(GROUP_ALARM, pos);
						} else {
							requestWriteSettingsPermission(GROUP_ALARM, pos);
						}
					}
					break;
				case GROUP_SHARE:
					// The shared text is the track label. The app-name fallback is used only when
					// that label is empty.
					if (showShareMenu) {
						String shareText = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(pos);
							if (track != null) {
								shareText = buildTrackLabel(track);
								if (shareText.length() == 0) {
									String appName = ThemeResolver.getName(this, appThemeId);
									shareText = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case GROUP_PLAY:
				case GROUP_ENQUEUE:
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PAUSE:
					// Pause and stop act only on the track the service is currently on in this
					// same playlist. Other rows are ignored.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;
				case GROUP_RESTART:
					// The stored resume position for the row's uri is reset to 0 in the cache
					// service. If the row is the current track, the service also seeks to 0. The
					// list is repainted so row state updates.
					if (audioService != null && playlist != null) {
						boolean needsRefresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(pos)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getUri(pos), 0);
							}
							needsRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUri(pos), 0);
							needsRefresh = true;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case GROUP_ADD_TO_DOWNLOADS:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(pos);
						// Live streams and non-downloadable items are skipped. If the cache
						// service is not bound, an intent starts it with DOWNLOAD and no autoplay;
						// otherwise the bound service is called directly.
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
								intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(ai.uri);
							}
						}
					}
					break;
				case GROUP_DELETE_FROM_DOWNLOADS:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(pos);
						if (ai != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ElraRia.extra.FROM_URI", ai.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(ai.uri);
							}
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; when it is unbound this entry does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(pos);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.uri);
						}
					}
					break;
				case GROUP_ADD_TO_DOWNLOADS_AND_PLAY:
					if (playlist != null) {
						AudioItem track = playlist.getItem(pos);
						// Builds a PendingIntent that later starts AudioService PLAY for this row,
						// carrying a nested PendingIntent that reloads the playlist file. The
						// cache service fires it once the download finishes.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							PendingIntent pi;
							// Separate request codes from IdGenerator keep the two PendingIntents
							// distinct, because PendingIntent matching ignores extras.
							int reqCode = IdGenerator.next();

							Playlist plist = playlist;

							String title = track.title;
							Intent intent = new Intent("com.ElraRia.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.ElraRia.extra.TRACK_INDEX", pos);
							intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
							if (plist != null) {
								intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", plist.id);
							}
							intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
									Audio119431_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.ElraRia.extra.TITLE", title);
							}

							Intent loadIntent = Audio119431_PlaylistManager.createLoadIntent(this,
									"Audio119431_playlist.json");
							PendingIntent piLoad = PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", piLoad);

							pi = PendingIntent.getService(this, reqCode, intent, 0);

							if (pi != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadWithOptions(track.uri, false, true, pi);
								} else {
									intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ElraRia.extra.FROM_URI", track.uri);
									intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
									intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pi);

									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return handled;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * SEQUENTIAL and unlisted modes reset the drawable and use the inactive tint. SHUFFLE keeps
	 * the current drawable and switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS get the active tint,
	 * while OFF and unlisted modes get the plain drawable with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is created lazily and reused, so rapid mode taps update the text of a single toast
	 * instead of stacking new ones. Null or empty messages show nothing.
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

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder's serviceRef holds the service instance. serviceBound gates the rebind in
			// playTrack and the unbind in onStop.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// The UI refresh above may start blinking, so a paused track on this playlist stops it
			// again here.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.stop();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();
				if (newList != null && newList.size() != 0) {
					// When the service already holds this playlist, the activity and adapter adopt
					// the service's instance so both share its current index and state. An empty
					// or missing service playlist is replaced by the activity's playlist instead.
					if (playlist.isSamePlaylist(newList)) {
						playlist = newList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay and pendingRefresh are used here when the playlist arrived before the
				// service connected.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared cache file and merges this activity's own
			// cache file into it. CacheSyncTask then runs so the list reflects the merged states.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119431_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.owner = Audio119431.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible. For example, with
	 * timeVisible false the view hides and the flag becomes true, so the next run shows it again.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Ringtone saving needs WRITE_EXTERNAL_STORAGE. When it is already granted, the group code
	 * picks the ringtone type at once and the pending fields are cleared. Otherwise the system
	 * prompt is raised, after a rationale dialog if Android asks for one. Its answer reaches
	 * onRequestPermissionsResult under the same group code.
	 */
	private void requestRingtonePermission(int requestCode, int index) {
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingRequest = requestCode;
		pendingIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequest rather than requestCode, since the dialog
								// answer arrives after this method has returned.
								ActivityCompat.requestPermissions(Audio119431.this,
										new String[]{permission},
										pendingRequest);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingIndex = -1;
								return;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequest = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case GROUP_RINGTONE:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_NOTIFICATION:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_ALARM:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequest = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Remembers the group and position, then offers to open the system screen for modifying system
	 * settings. Declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pos) {
		pendingRequest = requestCode;
		pendingIndex = pos;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI scopes the system screen to this app's own entry.
						intent.setData(Uri.parse("package:com.ElraRia"));
						startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same listener serves both buttons and tells them apart by its button argument. The
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message,
									 DialogInterface.OnClickListener listener,
									 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingIndex != -1) {
					requestRingtonePermission(pendingRequest, pendingIndex);
				}
			} else {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequest = -1;
		pendingIndex = -1;
	}

	/**
	 * Sets the local current index, then takes the item through the adapter, so nothing happens
	 * without an adapter, a valid item or a bound service. The service gets this playlist and a
	 * PLAY intent with the index. A service that disconnected is bound again with the same intent;
	 * otherwise the UI refreshes at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);

				startService(intent);

				// Nulling the cached view makes refreshPlaybackUi write the service's now-playing
				// text again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Both time setters look up their view lazily and do nothing while it is absent.
	 */
	private void setCurrentTimeText(String text) {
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
	 * statusText is recorded even when no title view exists yet, so instance state and the
	 * placeholder checks still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Joins the title with whichever of artist, album and year exist, adds the uri for remote
	 * items and wraps the result in the listening_to string. For example, title "Song", artist "A"
	 * and album "B" give "Song (A, B)". An item without a title uses its uri.
	 */
	private String buildTrackLabel(AudioItem ai) {
		String label = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				label = title;
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					label += " (";
					if (haveArtist) {
						label += artist;
						if (haveAlbum) {
							label += ", " + album;
						}
						if (haveYear) {
							label += ", " + year;
						}
					} else if (haveAlbum) {
						label += album;
						if (haveYear) {
							label += ", " + year;
						}
					} else if (haveYear) {
						label += year;
					}
					label += ")";
				}
				if (ai.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += ai.uri;
				}
			} else {
				String uri = ai.uri;
				if (uri != null && uri.length() > 0) {
					label = ai.uri;
				}
			}
		}
		label = getString(R.string.listening_to, label);
		return label;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play resends the current index, or 0 without a playlist, and does not rebind, so
				// it needs a connected service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio119431_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID lets the inflated root keep the id from its own
			// layout.
			stub.setInflatedId(View.NO_ID);
			// If inflation gives no view, the stub is hidden so it takes no space.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean resumingTrackInfoDisplay = false;
		if (appThemeId == -1) {
			appThemeId = ThemeResolver.resolve(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				resumingTrackInfoDisplay = true;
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
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// Build or load the playlist unless the playlist manager is already working on it
		if (!Audio119431_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist turns on the refresh action and is loaded asynchronously, and
			// the broadcast delivers the result. A value of 0 is passed while track info is shown
			// or being restored.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119431_track_types,
					R.array.Audio119431_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (showingTrackInfo || resumingTrackInfoDisplay)
						? 0
						: OneDayInMilliseconds;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio119431/playlist_88";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio119431_track_files,
						R.array.Audio119431_track_titles,
						R.array.Audio119431_track_descriptions,
						R.array.Audio119431_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh launch,
			// since recreation restores it from the bundle. A running expansion gets its spinner
			// back; the expansion broadcast stops it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119431_track_types,
						R.array.Audio119431_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio119431_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// The int -1 equals 0xffffffff, so this call takes the branch that reads colours from the
		// toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ElraRia.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for AudioService broadcasts
		if (audioReceiver == null) {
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

		// Listen for ringtone service broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119431.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
		// onStop stops the blinker. refreshPlaybackUi starts it again when this playlist is not
		// the one playing; for this playlist it blinks again unless its track is paused.
		if (isPlaylistPlaying() && !audioService.isPaused()) {
			startBlinking();
		}
	}

	/**
	 * Needs the cached current-time view because the blinker toggles that view. The view is made
	 * visible as blinking starts.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean serviceBound = false;

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio119431_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Stop listening to service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Shut down the receivers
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
		trackTitleView = null;
		seekBar = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		stopRefreshAnimation();
	}

	/**
	 * Runs on a background thread and reads the owner's playlist and services from it. For each
	 * playlist item with a cache record, the keep flag is matched to whether its file exists. A
	 * queued download resumes when downloads are allowed. A stale PLAYING or STREAMING state
	 * becomes STOPPED. It returns whether any record changed, so the list is repainted only when
	 * needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio119431 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean changed = false;
			if (playlist != null && owner.audioCacheService != null) {
				boolean data = NetworkState.isDownloadAllowed();
				String itemUri;
				if (audioService != null) {
					// When another playlist is in the service, the current item is
					// AudioItem.empty(), and each row is matched against that.
					boolean sharedPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current = (sharedPlaylistPlaying)
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int sz = playlist.size();
					for (int i = 0; i < sz; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							itemUri = item.uri;
							boolean sameItem = item.matches(current);
							if (owner.audioCacheService.isItemDownloaded(itemUri)) {
								CacheItem ci = owner.audioCacheService.getItem(itemUri);
								// A kept item loses the keep flag unless its cached file still
								// exists.
								if (ci.cached) {
									if (!owner.cachedFileExists(ci.fileName)) {
										owner.audioCacheService.setItemCached(itemUri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item that is not marked keep gets the flag when
									// its file exists. Otherwise its status is reset to NONE.
									if (owner.cachedFileExists(ci.fileName)) {
										owner.audioCacheService.setItemCached(itemUri, true);
									} else {
										owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState s = ci.state;
								// Queued items resume only while NetworkState allows downloads,
								// and live streams and non-downloadable items are never requested.
								if (data && s == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if ((s == CacheItem.CacheState.PLAYING || s == CacheItem.CacheState.STREAMING)
										&& (!sharedPlaylistPlaying || !sameItem)) {
									owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The row the service is on gets STREAMING or PLAYING while playing,
							// or PAUSED while paused. Other service states leave its record alone.
							if (sharedPlaylistPlaying && sameItem) {
								if (audioService.isPlaying()) {
									CacheItem.CacheState newState = audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									owner.audioCacheService.setItemStatus(itemUri, newState);
									changed = true;
								} else if (audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound AudioService only the file and keep-flag reconciliation
					// runs. No playback states are touched.
					int sz = playlist.size();
					for (int i = 0; i < sz; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							itemUri = item.uri;
							if (owner.audioCacheService.isItemDownloaded(itemUri)) {
								CacheItem ci = owner.audioCacheService.getItem(itemUri);
								if (ci.cached) {
									if (!owner.cachedFileExists(ci.fileName)) {
										owner.audioCacheService.setItemCached(itemUri, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.cachedFileExists(ci.fileName)) {
										owner.audioCacheService.setItemCached(itemUri, true);
									} else {
										owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				{
					String shareText = "";
					// Share text is the service's now-playing text unless it is the no-track
					// placeholder, with a remote uri appended. Without a service track, the local
					// current track's label is used. Empty text falls back to the app name.
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null && playingItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += playingItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem track = playlist.getCurrentItem();
						shareText = buildTrackLabel(track);
					}
					if (shareText.length() == 0) {
						String appName = ThemeResolver.getName(this, appThemeId);
						shareText = getString(R.string.listening_to, appName);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
				}
				break;
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled ||  super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119431_activity_title);
	}

	/**
	 * Given -1, the toolbar theme's primary text colour becomes the active colour. Any other value
	 * is used as is. The inactive colour is the toolbar theme's secondary text colour derived from
	 * it, or the active colour when no toolbar theme resolves. Transport buttons and times get the
	 * active tint, while shuffle and repeat start inactive until their update methods retint them.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == 0xffffffff) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				colorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = colorPrimary;
			}
		} else {
			activeColor = colorPrimary;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio119431_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(OneDayInMilliseconds);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int pixels, int colorPrimary) {
		if (pixels != 0xffffffff) {
			toolbarColor = pixels;
			LinearLayout musicControlsLayout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorPrimary);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler. For stream
	 * metadata the title gains the song title. For example, item "Radio" with song "Tune" gives
	 * "Radio", two line separators, then "Tune". Status and listener lines are built as well. A
	 * null or empty result shows only the item title.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast = "";
				if (result != null && result != DownloadResult.empty()) {
					String eol = System.getProperty("line.separator");
					String details = result.getSongTitle();
					if (details.length() > 0) {
						trackInfoTitle = item.title + eol + eol + result.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero status picks the online text, and zero picks offline.
					shoutcast =
							getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
							getString(R.string.metadata_bitrate, result.bitrate);
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				hasNewErrorUrl(item.uri);
			}
		});
	}

	/**
	 * The dialog contents are held in fields so onPrepareDialog can fill them and
	 * onSaveInstanceState can carry them across recreation.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Volatile because the download error callback writes it and dialog preparation reads it.
	 */
	volatile String lastErrorUrl;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				String s = getString(R.string.getting_track_info);
				dialog = progress;
				progress.setMessage(s);
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	boolean showingTrackInfo;

	/**
	 * True for a non-null url that differs from lastErrorUrl. A null url always gives false.
	 */
	private boolean hasNewErrorUrl(String url) {
		// A url is new when it differs from lastErrorUrl. For example, with lastErrorUrl "u1", the
		// url "u2" gives true and "u1" gives false.
		return url != null && !url.equals(lastErrorUrl);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title shows the track_has_no_title text.
						String title =
								(trackInfoTitle != null && trackInfoTitle.length() > 0)
										? trackInfoTitle
										: getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream fetches remote info only when its uri differs from
						// lastErrorUrl. Otherwise the dialog shows with an empty result.
						if (hasNewErrorUrl(item.uri)) {
							pendingTrackInfoItem = item;
							// On success showTrackInfo builds the stream summary. Errors only
							// record the url, and the progress dialog stays until the user cancels
							// it.
							Downloader remoteTask = new Downloader(new Downloader.DownloadListener() {
								@Override
								public void onDownloaded(DownloadResult result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String url, int code) {
									// An unreachable server (-1) or a malformed URL (-3) is kept,
									// so that stream is not asked again.
									if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
										lastErrorUrl = url;
									}
								}
							});
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// Dialog 3 goes before dialog 2 shows. Without tags (null) the
								// artist, album and year are cleared.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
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
						if (item.isAsset()) {
							// Asset items are read through an asset file descriptor, and their
							// tags arrive in the shared listener.
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String path = item.uri;
								String playlistFolder = (playlist != null) ? playlist.folder : null;
								// Asset uris are relative to the playlist folder. Example: folder
								// "audio" and uri "a.mp3" give "audio/a.mp3".
								if (playlistFolder != null && !"".equals(playlistFolder)) {
									path = playlistFolder + "/" + path;
								}
								// openFd throws for missing or compressed assets. The catch then
								// clears the task and shows only the title and description.
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, DownloadResult.empty());
									}
								});
							}
						} else {
							// Non-asset items pass their uri to RemoteInfoTask, which reports
							// through the same listener.
							RemoteInfoTask fileTask = new RemoteInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, nothing can be fetched, so the progress dialog is
					// removed with a toast.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio119431.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			default:
				break;
		}
	}

	// Interface to broadcasts
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes are currently ignored
			if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service holds another playlist. State changes update
	 * the buttons, blinking, progress and title, and then repaint the list. The STATE extra must
	 * name a PlaybackState constant, or valueOf throws.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
				switch (s) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHelper != null) {
						blinkHelper.stop();
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					startBlinking();
					// On stop the title becomes blank, except when it already shows the no-track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts update the bar and time only while the seek bar is
					// cached between onStart and onStop.
					int pos = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track placeholder. While the service is stopped,
				// non-empty text blanks a title that is not the placeholder.
				String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the track title. A null message leaves the
				// title unchanged.
				String errString = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errString != null) {
					setTrackTitle(errString);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track position
	private void syncServicePlaylist(Playlist target) {
		// When the service's list differs from this activity's playlist and is not the same as
		// target either, the service is left alone. Otherwise the service's playback state and
		// current track are copied onto target, which then becomes the service's playlist. A null
		// service playlist skips the copying.
		if (audioService != null && target != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				if (!currentList.matches(playlist)) {
					if (!currentList.isSamePlaylist(target)) {
						return;
					}
					int oldIndex = currentList.getCurrentIndex();
					// The old index is kept only if the item target holds there is the same track
					// the service is playing. Otherwise the track is looked up in target, first by item and
					// then by uri. -1 means it was not found.
					if (oldIndex == -1 || !target.isValidIndex(oldIndex) || !AudioItem.areSame(target.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = target.indexOf(currentItem);
							if (oldIndex == -1) {
								oldIndex = target.indexOfUri(currentItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (target.isValidIndex(oldIndex)) {
						target.setCurrentIndex(oldIndex);
					}
				}
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A loaded or expanded shared playlist replaces the local one, takes the saved modes, is
	 * synced to the service and is shown. A load is also written back through the manager.
	 * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an expansion or
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because it compares the service's list
				// with the old local playlist. A service with no playlist also counts.
				boolean playingActionPlaylist = (audioService == null)
						? false
						: (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sharedPlaylist = Audio119431_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();
					if (playingActionPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Refreshing may start blinking, so a paused track on this playlist stops it
					// again here.
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.stop();
						}
					}
				}
			} else if ("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Like the load case this is worked out before the swap, but after an expansion
				// the playlist is not saved again here, because the EXPAND request already asked
				// the manager to save it.
				boolean playingActionPlaylist = (audioService == null)
						? false
						: (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist sharedPlaylist = Audio119431_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingActionPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stop the progress indicator animation
				stopRefreshAnimation();
			} else if ("com.ElraRia.Audio119431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ElraRia.Audio119431.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING has handling, and it stops the spinner.
				String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(statusName);
					switch (s) {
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

}
