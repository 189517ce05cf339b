/*
 * Runs a playlist screen for an audio player. It builds or loads the track list, shows it in a
 * RecyclerView, and sends play, pause, seek, shuffle and repeat requests to a bound AudioService,
 * while the music controls mirror that service's state. A list comes either straight from resource
 * arrays or from the playlist manager service, whose local broadcasts swap in a new Playlist and
 * pass it on to the audio service. The audio and cache services are bound in onStart and unbound
 * in onStop, and the three local receivers follow the same pairing; most UI updates first check
 * that the service holds this screen's playlist. A background task matches cache entries against
 * files on disk and against the current track. A per-track context menu opens a track-info dialog,
 * shares the track, or sets it as ringtone, notification or alarm sound once the needed
 * permissions are granted, and shuffle and repeat choices saved in shared preferences take
 * precedence over the playlist's own modes.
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
 * One instance is the click target for every control button and also the playlist adapter's
 * item-click and context-menu listener, so all user input on this screen arrives here.
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class Audio119430 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Set in onCreate before any service is bound or receiver registered; the service and receiver
	// callbacks that read its adapter depend on that order.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean firstRun = true;

	// Static, so every instance of this activity shares one checker; isParentReachable queries it
	// with the "material" key.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Theme resource id resolved once in onCreate, where -1 marks it as not yet resolved. The
	// share actions use the theme's name as fallback text.
	int defaultThemeId = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	// The play and pause buttons are looked up lazily and shown one at a time by
	// updatePlayPauseButtons.
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	// Last text passed to setTrackTitle. It survives recreation through the saved state and is
	// compared with the no_track string to decide whether a stopped track should blank the title.
	private String statusText;

	// Started when the cache service connects and cancelled in onStop.
	private CacheSyncTask cacheSyncTask;

	// permission request code (1 ringtone, 2 notification, 3 alarm) and track waiting for it
	private int pendingRingtoneType = -1;
	// A value of -1 in both fields means nothing is waiting. onActivityResult acts only when both
	// are set, and every permission result resets them to -1.
	private int pendingTrackIndex = -1;

	// The list this screen shows. After onServiceConnected adopts the service's instance, this
	// field and the service refer to one object, so changes through either are seen by both.
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	// Read from PodcastPreferences in onStart; the intents built in this class still send player
	// type 0.
	private PlayerType playbackMode = PlayerType.STREAM;
	// Refresh menu item, present only while refreshNeeded is set. Null means the menu is not built
	// yet, so refresh-animation requests are deferred through startProgressWhenReady.
	private MenuItem refreshItem;

	private PlaylistManagerReceiver playlistManagerReceiver;
	// Tint for the controls, replaced in applyThemeColors by the toolbar theme's primary text
	// color; inactiveColor is derived from it there.
	private int activeColor = 0xDFFFFFFF;
	private int swatchColor;
	private int inactiveColor = 0xDFFFFFFF;
	// Reused by showToast.
	private Toast toast = null;

	// serviceBound follows the audio connection. bindRequested stops onStart from binding twice
	// while a bind is still pending, and onStop clears both together.
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// True when the track resources must be expanded by the playlist manager. It enables the
	// refresh menu item, the save in onStop and the reload in onRestart.
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	// Set when a refresh animation was requested before the menu existed. onCreateOptionsMenu
	// starts the animation then, and the saved state carries the flag across recreation.
	private boolean startProgressWhenReady;
	// Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	private boolean retainingInstance;

	// Obtained from the binder in onServiceConnected and kept after onStop unbinds; onDestroy
	// clears it.
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Switches for the per-track context-menu entries; each one is checked again when its menu
	// item is chosen.
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	// shareEnabled controls the per-track share entry; showShareAction controls whether the
	// toolbar share action exists at all.
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Visibility that the next blinker tick gives to the current-time label.
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	// Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is used up by
	// whichever of refreshAdapter and onServiceConnected first sees both a playlist and a service.
	private int autoPlayTrack = -1;
	// Asks for track 0 to start once both a playlist and a service are present; onCreate sets it
	// to false.
	private boolean autoPlayPending;

	private SetRingtoneReceiver setRingtoneReceiver;

	// Binding callback for AudioService. It refreshes the controls, restarts the blinker for a
	// paused track of this playlist, reconciles the playlists with the service and runs any
	// pending autoplay.
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to ServiceBinder, and its serviceRef yields the service object
			// itself, so later calls on audioService are direct method calls.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation below, so the controls first reflect
			// whichever list the service holds at connect time.
			updatePlaybackUi();
			if (audioService != null)
			{
				// The blinker resumes only for a paused track of this list, so a paused state
				// looks the same after a reconnect as before it.
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}

			// If the service already holds a non-empty list that isSamePlaylist accepts, this
			// screen adopts the service's instance so both share one index and order. If the
			// service holds nothing or an empty list, this screen's list is pushed to it. A
			// different non-empty list is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// autoPlayTrack takes priority over autoPlayPending. Once a track plays, both are
				// cleared so refreshAdapter does not start it a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The icons follow getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the playlist or the service.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	// Binding callback for AudioCacheService. Once connected, it selects the shared cache file,
	// calls mergeAndDeleteCache with this screen's own file name and starts a CacheSyncTask.
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119430_cache.dat");
			// A new task is made for each connection. The activity reference is set before execute
			// because doInBackground reads all of its state through that reference.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119430.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Each tick flips the current-time label between visible and invisible, so a paused track
	// shows a blinking time. A tick before the label has been looked up changes nothing.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// The running track-info fetch (a Downloader, AssetInfoTask or RemoteInfoTask). It is
	// cancelled when the progress dialog is cancelled or the activity is destroyed.
	TrackInfoTask trackInfoTask;
	// Last stream URL whose metadata fetch failed with a URL or connection error. It is volatile
	// so a write from the download callback is seen by other threads, and it is kept in the saved
	// state across recreation.
	volatile String lastBadUrl;
	// Item whose info is being fetched while dialog 3 shows. It is saved as a parcelable, and a
	// restored non-null value makes onCreate load the playlist with a zero maximum age.
	AudioItem gettingTrackInfoItem;
	// True while the info dialog (id 2) should be shown; its OK button and its cancel both clear
	// it.
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	// Vertical scroll of the info dialog. It is read from the dialog's ScrollView on save and
	// applied again after layout in onPrepareDialog.
	int trackInfoScrollY;

	// Turns a fetch result into the info-dialog fields and replaces the progress dialog (3) with
	// the info dialog (2). The work is posted to mainHandler, so it runs on the thread that
	// created the activity even when a fetch callback calls this method.
	private void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
	{
		// Clearing these first marks the fetch as finished, so a later cancel of dialog 3 finds
		// nothing to cancel.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					// A null result, or the very object returned by DownloadResult.empty(), leaves
					// only the item title and an empty status block.
					if (result != null && result != DownloadResult.empty())
					{
						String separator = System.getProperty("line.separator");
						String title;
						// A non-empty song title goes below the item title after a blank line:
						// item "Radio" and song "Tune" give "Radio", two line separators, then
						// "Tune".
						if (result.getSongTitle().length() > 0)
						{
							title = item.title + separator + separator + result.getSongTitle();
						}
						else
						{
							title = item.title;
						}
						// Builds the stream status block line by line: online or offline from a
						// non-zero status, then current and unique listeners, peak, maximum and
						// bitrate.
						String sentStatus = getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoTitle = title;
						trackInfoShoutcast = sentStatus +
								separator + currentListeners +
								separator + peakListeners +
								separator + maxListeners +
								separator + bitrate;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year stay empty on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly opened dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// hands the given playlist to the audio service, keeping the track it is on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service object or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The index search runs only when the service's list does not match the shown one;
				// if it matches, only the playback state is copied below.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						// When the service plays a different playlist, it is left untouched and
						// the new list is not handed over.
						return;
					}
					// The service's stored index is used only if the new list holds the item
					// actually playing at that index. Otherwise the playing item is looked up in the new list by
					// item, then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							// With no current item, index becomes -1, and it is applied only if
							// isValidIndex accepts it.
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state whether or not its index was
				// changed.
				newPlaylist.playbackState = audioService.getState();
			}
			// This is also reached when the service holds no list at all; in that case the new
			// list is simply handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Handles the playlist manager's local broadcasts. A loaded or expanded list replaces the
	// shown one, a missing saved list starts an expansion, and an expansion error stops the
	// refresh spinner.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced, because isSamePlaylist must compare against
				// the list shown until now. It is true when the service holds no list or holds
				// that old list.
				boolean updateServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				// Read before the swap, so the new list keeps the user's shuffle and repeat
				// choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio119430_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved through the manager after each load. The expanded case below does not
					// save, because expandPlaylist already asked the manager to save when
					// expansion finishes.
					savePlaylistToFile();
					// syncServicePlaylist may already have handed the list over; this second
					// hand-off uses the test taken before the swap.
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list exists yet, so the track resources are expanded from scratch.
				expandPlaylist();
			}
			else if ("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateServicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio119430_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			}
			else if ("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ElraRia.Audio119430.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is parsed with valueOf, so a name outside PlaylistStatus throws
				// IllegalArgumentException; only ERROR_EXPANDING has any effect.
				String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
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

	// Builds the analytics event name: "Audio" is lowercased, then "_", an empty part and "event"
	// are appended, giving "audio_event".
	private static String getEventName()
	{
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		eventName += "_" + "" + "event";
		return eventName;
	}

	// Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
	// service holds this screen's playlist, so playback of some other list never changes these
	// controls.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				// valueOf expects the extra to hold the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state)
				{
				case Stopped:
					// The seek bar is looked up again because onStop drops the cached reference.
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, a real track title is blanked, but the no_track text is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				// While preparing, the now-playing text replaces the title, the pause button shows
				// and the time resets to 0:00.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// A pause starts the blinker on the elapsed time. Stopped, Preparing and Playing
				// stop it and leave the label visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so that rows depending on playback
				// state are rebuilt.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are ignored until the seek bar has been looked up.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes no_track. A title that arrives while the service
				// is stopped blanks the label, unless no_track is what the label shows now.
				boolean okToSetText = nowPlayingText != null && nowPlayingText.length() > 0;
				String msg = nowPlayingText;
				if (!okToSetText)
				{
					msg = Audio119430.this.getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						msg = "";
					}
				}
				setTrackTitle(msg);
			}
			else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ElraRia.broadcast.ERROR".equals(action))
			{
				// Error text from the service replaces the title whenever it is present.
				String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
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
			}
			else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Polls the service for the playback position once a second while it plays. It stops
	// rescheduling itself as soon as the service is not playing, and updatePlaybackUi starts it
	// again.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means there is no position, which is shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posted on the seek bar, so the next tick runs on the UI thread one
						// second later.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Request 50 returns from the system write-settings screen. The pending sound request is
	// retried only if the permission is now granted; otherwise it is dropped.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
		case 50:
			boolean success = canWriteSettings();
			if (success)
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWhenPermitted(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// Wires up the controls, then gets a playlist. An expandable track list is loaded through the
	// manager, a fixed list is built at once from resource arrays, and a load already in progress
	// is left to deliver its result by broadcast.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119430_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared inside the inflated layout instead of replacing it with
			// an inflated id from the stub.
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes never alter its own size, so it need not lay out
		// its parent again for them.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Local copies used only to choose the playlist load age below; showingTrackInfo here
		// shadows the field of the same name.
		boolean showingTrackInfo = false;
		boolean startingTrackInfo = false;

		if (defaultThemeId == -1)
		{
			defaultThemeId = ThemeResolver.resolve(this);
		}

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Restores the stream URL that last failed, so its metadata is not fetched again.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			startingTrackInfo = gettingTrackInfoItem != null;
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
				// The restored title is shown at once, before any service broadcast arrives.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Autoplay is taken from the launching intent only on a fresh start, never after
		// recreation, so a rotation does not restart the track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from its file with a maximum age
		// of ONE_DAY (86,400,000 ms), or 0 while a track-info dialog is showing or being fetched.
		if (!Audio119430_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119430_track_types,
					R.array.Audio119430_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || startingTrackInfo ? 0 : ONE_DAY);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays,
				// tagged with the fixed id and this class's name, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio119430/playlist_86";
				expander = expander.fromResources(this,
						R.array.Audio119430_track_files,
						R.array.Audio119430_track_titles,
						R.array.Audio119430_track_descriptions,
						R.array.Audio119430_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, its result arrives by broadcast. Only a fresh start
			// recomputes the expandable flag, since recreation already restored it above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio119430_track_types,
						R.array.Audio119430_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio119430_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119430_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Sends the manager an EXPAND request with this screen's resource arrays and output file name,
	// and asks it to save once finished. Before the service is started, an empty playlist with
	// this screen's id and modes becomes the manager's current list.
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ElraRia.Audio119430.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio119430_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio119430/playlist_86";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio119430_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119430_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119430_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119430_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119430_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119430_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// Started after the request is sent; if the menu is not ready yet, the animation is
		// deferred.
		startRefreshAnimation();
	}

	// Binds the current playlist to the adapter, creating the adapter the first time. It then
	// restores the saved scroll position and, when a service object is present, runs any pending
	// autoplay.
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		Context context = this;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(context, this, this,
					playlist, R.layout.audio_list_row_audio119430));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null)
		{
			if (audioService != null)
			{
				boolean samePlaylist;
				// A requested track plays only when the service is stopped, or paused on another
				// list; a paused track of this list stays paused. The request is cleared either
				// way, so a paused service of the same list drops it.
				if (autoPlayTrack >= 0)
				{
					samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
				}
				else
				{
					// Without a pending request, the autoplay flags are left as they are.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	// Named preferences shared by the audio screens, holding the shuffle and repeat modes. List
	// position uses getPreferences instead, which is private to this activity class.
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
	}

	// Defaults to OFF, so null comes back only when no preferences object is returned. A stored
	// name outside RepeatMode makes valueOf throw.
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	// The saved preference comes first. The playlist, then the service, then OFF are used only
	// when the saved lookup returned null.
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			// Falls back to SEQUENTIAL when nothing is stored.
			String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Scrolls to the first fully visible row stored by saveListState, or to row 0 when none is
	// stored.
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int lastListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastListIndex);
			}
		}
	}

	// Stores the first completely visible row, or 0 when no row is fully visible, plus the
	// playlist's state name and current index. commit writes synchronously, so the values are on
	// disk before onPause returns.
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences.Editor editor = null;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	// Asks the manager to load the saved JSON file, passing maxAgeMillis as the age limit.
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ElraRia.Audio119430.PlaylistManager.action.LOAD", null,
				this, Audio119430_PlaylistManager.class);

		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119430_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// The shown list becomes the manager's current one before the SAVE request, since the intent
	// carries only the file name.
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.ElraRia.Audio119430.PlaylistManager.action.SAVE", null,
				this, Audio119430_PlaylistManager.class);

		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119430_playlist.json");
		Audio119430_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// True only with a service object and a list that isSamePlaylist matches with the service's.
	// This check decides whether the controls reflect the service at all.
	private boolean isCurrentPlaylistPlaying()
	{
		boolean samePlaylist = audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
		return samePlaylist;
	}

	// False whenever the cache service is unbound or the name is empty; otherwise it checks for a
	// file at the path the service gives.
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Marks the index as current, then asks the service to play it. Nothing is sent when the
	// adapter has no item at that index or the service object is null.
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null)
		{
			item = (AudioItem)playlistAdapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets this screen's list before the play command, so the index refers
				// to that list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// Dropping the cached title view makes updatePlaybackUi treat the title as stale
				// and show the service's now-playing text.
				trackTitleView = null;
				// If the connection was lost, the service is bound again, and updatePlaybackUi
				// then runs from onServiceConnected.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	// 3,600,000 ms; ONE_DAY is 86,400,000 ms, well within int range, and is widened to long when
	// passed to loadPlaylist.
	private static final int ONE_HOUR = 60 * 60 * 1000;
	private static final int ONE_DAY = 24 * ONE_HOUR;

	// When the menu item exists, a ProgressBar replaces its icon; otherwise startProgressWhenReady
	// records the request for onCreateOptionsMenu.
	private void startRefreshAnimation()
	{
		boolean waiting = true;
		if (refreshItem != null)
		{
			waiting = false;
			refreshItem.setActionView(new android.widget.ProgressBar(this));
		}
		startProgressWhenReady = waiting;
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	// Checks the submenu entries for the current modes: SEQUENTIAL checks shuffle off and any
	// other mode checks shuffle on. ONE_TRACK and ALL_TRACKS check their own entries, and every
	// other repeat mode checks repeat off.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean alternateButton = mode == Playlist.ShuffleMode.SEQUENTIAL;
				int currentItemId;
				currentItemId = alternateButton ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(currentItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int currentItemId = R.id.repeat_mode_off;
				switch(mode)
				{
				case ONE_TRACK:
					currentItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					currentItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = submenu.findItem(currentItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	// Runs off the UI thread to bring cache entries in line with files on disk and with the
	// service's current track, then redraws the list if anything changed.
	final class CacheSyncTask extends AsyncTask
	{
		Audio119430 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Takes a snapshot of the activity's list and service, so the loops work on these
			// values even if the fields change during the scan.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			// changed decides whether onPostExecute redraws the list.
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				String cacheKey = null;
				CacheItem cacheItem = null;

				// Queued downloads start only when NetworkState allows downloading.
				boolean sync = NetworkState.isDownloadAllowed();

				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Only a service playing this list has a current item worth marking; otherwise
					// AudioItem.empty() is used for the comparison.
					AudioItem audioItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					CacheItem.CacheState state;
					int size = playlist.size();
					// isCancelled is checked on every pass, so the cancel in onStop ends the scan
					// early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						// The item URI serves as the cache key.
						cacheKey = item.uri;
						boolean isCurrentItem = item.matches(audioItem);

						boolean inCache = activity.audioCacheService.isItemDownloaded(cacheKey);

						if (inCache)
						{
							cacheItem = activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.cached)
							{
								// A cached flag is kept only while the file still exists;
								// otherwise it is cleared.
								if (!activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setItemCached(cacheKey, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download becomes cached if its file is present, or
								// falls back to NONE.
								boolean keepItemInCache = activity.isCachedFileAvailable(cacheItem.fileName);
								if (keepItemInCache)
								{
									activity.audioCacheService.setItemCached(cacheKey, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(cacheKey,
											CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							state = cacheItem.state;

							// Queued items are downloaded only if they are downloadable and not
							// live streams.
							if (sync && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else
							{
								// A row still marked PLAYING or STREAMING is reset to STOPPED
								// unless it is the service's current item in this list.
								if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (!(samePlaylist && isCurrentItem))
									{
										activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}

						// The rest of the loop marks only the current item, from the service's
						// live state: STREAMING or PLAYING while playing, PAUSED while paused.
						if (!samePlaylist)
						{
							continue;
						}

						if (!isCurrentItem)
						{
							continue;
						}

						if (audioService.isPlaying())
						{
							if (audioService.isStreaming())
							{
								activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
								changed = true;
							}
							else
							{
								activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						}
						else if (audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
				else // audioService == null
				{
					// Without the service, only the file checks run; no download or playback state
					// is touched.
					int size = playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						cacheKey = item.uri;

						boolean inCache = activity.audioCacheService.isItemDownloaded(cacheKey);

						if (inCache)
						{
							cacheItem = activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.cached)
							{
								if (activity.isCachedFileAvailable(cacheItem.fileName))
								{
									// A cached entry whose file still exists needs no change.
									continue;
								}

								activity.audioCacheService.setItemCached(cacheKey, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean keepItemInCache = activity.isCachedFileAvailable(cacheItem.fileName);
								if (keepItemInCache)
								{
									activity.audioCacheService.setItemCached(cacheKey, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(cacheKey,
											CacheItem.CacheState.NONE);
								}
							}
							else
							{
								// Other states are left alone and do not count as a change.
								continue;
							}
							changed = true;
						}
					}
				} // else audioService == null
			}
			return changed;
		}

		/**
		 * Redraws only when the scan changed an entry and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			if (isCancelled())
			{
			}
			else
			{
				if (changed)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	// Keeps share as an always-visible action when enabled, and keeps refresh only while the list
	// is expandable. A spinner requested earlier starts here once the refresh item exists.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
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
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	// Returns true for items handled here; every other item goes to the superclass.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before a new expansion replaces the list.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// While no list exists, the repeat choices are not handled here and pass to the
			// superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Share text prefers the service's now-playing text, followed by a space and the URI when
		// the item is remote. With no service track, it describes the list's current item, and if
		// the text is still empty it names the theme.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				// Only remote items add their URI.
				if (currentItem != null && currentItem.isRemote())
				{
					if (shareText.length() > 0)
					{
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = getListeningText(playlist.getCurrentItem());
			}
			String listeningTo = shareText.length() == 0
					? getString(R.string.listening_to, ThemeResolver.getName(this, defaultThemeId)) : shareText;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Stop asks the service to stop even when another list is playing.
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handles the music-control buttons. Play, pause and stop go straight to the service; previous
	// and next move within the shown list when the service is not playing it.
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, the service changes the track itself; otherwise
			// only the list cursor moves and the rows are redrawn, without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle: SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode)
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
		}
	}

	// Negative positions are dropped; any other position plays that row.
	@Override
	public final void onItemClick(int position)
	{
		boolean ok = position >= 0;
		if (!ok)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Each entry uses the track position as its item id and a group id for the action (6 info, 1
	// ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				int detailsGroupId = 6;
				menu.add(detailsGroupId, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled)
			{
				// The ringtone entry is offered only on devices with a phone radio.
				if (hasPhoneService())
				{
					int ringtoneGroupId = 1;
					menu.add(ringtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled)
			{
				int notifyGroupId = 2;
				menu.add(notifyGroupId, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				int alarmGroupId = 3;
				menu.add(alarmGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				int shareGroupId = 4;
				menu.add(shareGroupId, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Brings the seek bar, times, title and buttons in line with the service when it holds this
	// list, and resets them to an idle state otherwise.
	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				boolean haveDuration = audioService.hasTrack();
				// Without a track, the bar stays at 0 and the time labels keep their previous
				// text.
				if (haveDuration)
				{
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service when no view is cached yet, or when
					// nothing meaningful is shown.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String timeString;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(timeString);

					// Starts the once-a-second progress polling.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks only when the service plays this list; while audioService is
				// set, the elapsed label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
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
				// The idle state shows no_track and redraws the rows.
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Formats a track for sharing: the title, then any of artist, album and year in parentheses
	// separated by commas, then the URI of a remote item, all wrapped by the listening_to string.
	// Title "T", artist "A", no album and year "1999" give "T (A, 1999)". With no title only the
	// URI is used, and with neither an empty string is wrapped.
	private String getListeningText(AudioItem item)
	{
		String msg = "";

		if (item != null)
		{
			String title = item.title;
			boolean hasTitle = title != null &&
					title.length() > 0;
			if (hasTitle)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String trackInfo = "";

				if (hasArtist || hasAlbum || hasYear)
				{
					trackInfo += title;
					trackInfo += " (";
					if (hasArtist)
					{
						trackInfo += artist;
						if (hasAlbum)
						{
							trackInfo += ", ";
							trackInfo += album;
						}
						if (hasYear)
						{
							trackInfo += ", ";
							trackInfo += year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackInfo += album;
							if (hasYear)
							{
								trackInfo += ", ";
								trackInfo += year;
							}
						}
						else
						{
							if (hasYear)
							{
								trackInfo += year;
							}
						}
					}
					trackInfo += ")";
				}
				else
				{
					trackInfo = title;
				}

				String listeningTo = trackInfo;
				boolean isRemote = item.isRemote();
				if (isRemote)
				{
					if (trackInfo.length() > 0)
					{
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}

				msg = listeningTo;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					msg = item.uri;
				}
			}
		}

		msg = getString(R.string.listening_to, msg);

		return msg;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Decodes a context-menu pick, where the item id is the track index and the group id is the
	// action. Groups 1 to 3 set sounds after the write-settings check, 4 shares, 6 shows info, and
	// 11 to 19 drive download, playback and cache actions; any other group goes to the superclass.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int ringtoneGroupId = 1;
		int notifyGroupId = 2;
		int alarmGroupId = 3;
		int shareGroupId = 4;

		int detailsGroupId = 6;

		int index = item.getItemId();
		// -1 is not a track index.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == detailsGroupId)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// The item is stored before showDialog so onPrepareDialog for dialog 3 knows
					// what to fetch.
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch(groupId)
		{
		case 1:
			if (!ringtoneEnabled)
			{
				break;
			}
			// Without write-settings permission, the type and track are stored and the user is
			// asked first; onActivityResult then resumes the request.
			if (canWriteSettings())
			{
				setRingtoneWhenPermitted(ringtoneGroupId, index);
			}
			else
			{
				requestWriteSettingsPermission(ringtoneGroupId, index);
			}
			break;

		case 2:
			if (!notificationSoundEnabled)
			{
				break;
			}
			if (canWriteSettings())
			{
				setRingtoneWhenPermitted(notifyGroupId, index);
			}
			else
			{
				requestWriteSettingsPermission(notifyGroupId, index);
			}
			break;

		case 3:
			if (!alarmSoundEnabled)
			{
				break;
			}
			if (canWriteSettings())
			{
				setRingtoneWhenPermitted(alarmGroupId, index);
			}
			else
			{
				requestWriteSettingsPermission(alarmGroupId, index);
			}
			break;

		case 4:
		{
			if (!shareEnabled)
			{
				break;
			}
			Intent sendIntent = null;
			AudioItem audioItem = null;
			if (playlist != null)
			{
				audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					String listeningTo = getListeningText(audioItem);
					if (listeningTo.length() == 0)
					{
						listeningTo = getString(R.string.listening_to,
								ThemeResolver.getName(this, defaultThemeId));
					}
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (sendIntent != null)
			{
				startActivity(sendIntent);
			}
			break;
		}

		case 11:
		{
			// download the track and play it when done
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Builds a PendingIntent for a PLAY of this track. It carries the list id, the
					// manager's action prefix and a second PendingIntent that loads the list file,
					// and it goes to the cache service as the autoplay action.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
							Audio119430_PlaylistManager.getActionPrefix());
					// The title extra is added only when non-empty.
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.ElraRia.extra.TITLE", title);
					}
					Intent loadIntent = Audio119430_PlaylistManager.createLoadIntent(this,
							"Audio119430_playlist.json");
					playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the autoplay extras.
						if (audioCacheService != null)
						{
							audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case 12:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Downloads without autoplay, through an intent when unbound or by a direct
					// call otherwise.
					if (audioCacheService == null)
					{
						Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
								false);
						startService(downloadIntent);
					}
					else
					{
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;
		}

		case 13:
		{
			// Cancelling needs a bound cache service.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}

		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop act only when the row is the current track of the list the service
			// holds.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case 18:
		{
			// rewind the track to its start
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				// The current track is sought back to 0 in the service. With a bound cache
				// service, any track also has its stored position reset to 0.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setItemPosition(playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemPosition(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed)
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

		case 19:
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Deletion goes through an intent when the cache service is not bound.
					if (audioCacheService == null)
					{
						Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ElraRia.extra.FROM_URI",
								audioItem.uri);
						startService(deleteIntent);
					}
					else
					{
						audioCacheService.deleteCachedFile(audioItem.uri);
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

	// Dialog 3 is the indeterminate wait shown while track info is fetched, and dialog 2 shows the
	// collected info. Both are managed dialogs that the activity builds again after removeDialog.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the wait cancels the fetch and drops the dialog, so a later
					// request builds a new one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// Clearing the flag stops onPrepareDialog from refilling the dialog
							// and stops the saved state from marking it as shown.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// For dialog 2, fills each section from the trackInfo fields and hides the heading, rule and
	// text of any empty section. For dialog 3, starts the fetch whose result later replaces it
	// with dialog 2.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			View infoView = trackInfoView;
			if (showingTrackInfo && infoView != null)
			{
				TextView textView;
				View headerView;
				View lineView;
				int heading = R.id.title_text;
				textView = (TextView)infoView.findViewById(heading);
				if (textView != null)
				{
					// An empty title shows track_has_no_title.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				heading = R.id.artist_heading;
				headerView = infoView.findViewById(heading);
				heading = R.id.artist_line;
				lineView = infoView.findViewById(heading);
				int text = R.id.artist_text;
				textView = (TextView)infoView.findViewById(text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = R.id.album_heading;
				headerView = infoView.findViewById(heading);
				heading = R.id.album_line;
				lineView = infoView.findViewById(heading);
				text = R.id.album_text;
				textView = (TextView)infoView.findViewById(text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = R.id.year_heading;
				headerView = infoView.findViewById(heading);
				heading = R.id.year_line;
				lineView = infoView.findViewById(heading);
				text = R.id.year_text;
				textView = (TextView)infoView.findViewById(text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = R.id.shoutcast_heading;
				headerView = infoView.findViewById(heading);
				heading = R.id.shoutcast_line;
				lineView = infoView.findViewById(heading);
				text = R.id.shoutcast_text;
				textView = (TextView)infoView.findViewById(text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = R.id.description_heading;
				headerView = infoView.findViewById(heading);
				heading = R.id.description_line;
				lineView = infoView.findViewById(heading);
				text = R.id.description_text;
				textView = (TextView)infoView.findViewById(text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after layout, when the content
							// height is known.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				// Live streams fetch stream metadata through Downloader, but only when the URI
				// differs from lastBadUrl. Otherwise the dialog opens at once with an empty
				// result.
				if (item.type.isLiveStream())
				{
					if (isNewUrl(item.uri))
					{
						gettingTrackInfoItem = item;
						Downloader downloader = new Downloader(new Downloader.DownloadListener()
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
						});
						// The task is stored so that cancelling dialog 3 or destroying the
						// activity can cancel it.
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfoDialog(item, DownloadResult.empty());
					}
				}
				else
				{
					// Non-stream items read embedded tags, from an asset file descriptor for
					// assets or by URI for the rest; both report through the same callback.
					gettingTrackInfoItem = item;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
							trackInfoTitle = item.title;
							// A null TrackInfo leaves artist, album and year empty, which hides
							// those sections.
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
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
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try
						{
							// A list folder is put in front of the asset name: folder "music" and
							// "a.mp3" open "music/a.mp3".
							String assetFilename = item.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								assetFilename = assetFolder + "/" + assetFilename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened still opens the info dialog, with the
							// title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										AudioItem stopItem = item;
										showTrackInfoDialog(stopItem, DownloadResult.empty());
									}
								});
							}
							return;
						}
					}
					else
					{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item stored there is nothing to fetch, so the wait dialog is removed and
				// a toast is shown.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							Toast.makeText(Audio119430.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	// False for null and for the URL that last failed, so that stream is not asked again.
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	// Saves the track-info fields, refresh flags and title so that onCreate can restore them. The
	// dialog's scroll is read only while the dialog is showing.
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Read here, while the dialog's view still exists.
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// For expandable lists, picks up work left when the screen stopped: an EXPANDED status starts
	// a new expansion, and SAVED reloads the file with a one-day age limit.
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio119430_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
			}
		}
	}

	// -1 means no swatch color. Theme colors are applied again in either case, using the given
	// title color.
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(titleTextColor);
	}

	// Binds the audio and cache services when not already bound, registers the three local
	// receivers and redraws the controls. The null checks keep a repeated onStart from registering
	// a receiver twice.
	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed; the controls update from
			// onServiceConnected.
			Intent serviceIntent = new Intent("com.ElraRia.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119430.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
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

		// Saving here keeps the list position even if the process ends after the pause.
		saveListState();

		retainingInstance = false;
	}

	// Undoes onStart: saves an expandable list when the manager is idle, cancels the cache scan,
	// unbinds both services, unregisters the receivers and drops cached views.
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// A list being saved or expanded is left to the manager; otherwise the shown list is
			// written back through the manager.
			if (!Audio119430_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			// bindRequested is cleared together with serviceBound so that the next onStart binds
			// again.
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached view references are dropped so they are looked up again after a restart.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch and releases the service reference before the superclass
		// teardown.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		// The blinker would otherwise keep ticking on this activity's views after it is gone.
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	// Looks the label up lazily and does nothing while it is missing.
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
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
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	// Stops the blinker only once the label exists, and leaves the label visible.
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// The pause button shows only when the caller reports playing and the service holds this list;
	// otherwise the play button shows.
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and other
	// modes reset the drawable and use the inactive tint.
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		int color;
		if (button != null)
		{
			switch(mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable. ALL_TRACKS
	// and ONE_TRACK end with the active tint, and OFF ends with the inactive one.
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		int color;
		if (imageView != null)
		{
			switch(mode)
			{
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// With textColor -1, the primary text color of the toolbar theme is used; with no such theme,
	// activeColor keeps its previous value. inactiveColor becomes the theme's secondary text color
	// derived from activeColor, or equals activeColor when no theme is set. Play, pause, prev,
	// next and the labels get the active color, and the shuffle and repeat indicators get the
	// inactive one.
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorThemeId != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorThemeId));
				activeColor = textColor;
			}
		}
		else
		{
			activeColor = textColor;
		}
		inactiveColor = activeColor;

		int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorThemeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorThemeId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelView = (TextView)findViewById(R.id.track_title);
		if (labelView != null)
		{
			labelView.setTextColor(activeColor);
		}
		labelView = (TextView)findViewById(R.id.time_current);
		if (labelView != null)
		{
			labelView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		labelView = (TextView)findViewById(R.id.time_total);
		if (labelView != null)
		{
			labelView.setTextColor(activeColor);
		}
	}

	// Stores the text in statusText even when the view is missing, so it is still saved and
	// compared later.
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	// it; empty messages are ignored.
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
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

	// Applies the mode to the shown list and to the service's list, shuffling each. The service's
	// list is shuffled only when hasSameOrder says its order differs from the shown list. The mode
	// is stored under PLAYLIST_MODE and the icon redrawn.
	private void setShuffleMode(Playlist.ShuffleMode mode, String showToastText)
	{
		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean different = true;
				if (playlist != null)
				{
					different = !servicePlaylist.hasSameOrder(playlist);
				}
				if (different)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences.Editor editor = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (showToastText != null && showToastText.length() > 0)
		{
			showToast(showToastText);
		}
	}

	// Passes the mode to the service and the shown list, redraws the icon and stores it under
	// REPEAT_MODE, which getRepeatMode reads first.
	private void setRepeatMode(Playlist.RepeatMode mode, String showToastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences.Editor editor = null;
		SharedPreferences settings = getAppPreferences();
		if (settings != null)
		{
			editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (showToastText != null && showToastText.length() > 0)
		{
			showToast(showToastText);
		}
	}

	// Maps a RingtoneManager type to its display name; any other value throws
	// IllegalArgumentException.
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	// Before Android M there is no runtime grant for system settings, so the permission counts as
	// granted.
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
		return canWriteSettings;
	}

	// Defaults to true when no TelephonyManager is available; otherwise it is false only for
	// PHONE_TYPE_NONE.
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		int phoneType;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			phoneType = telephonyManager.getPhoneType();
			hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}

	// Stores the request, then offers to open the system write-settings screen for this app's
	// package with request code 50. Declining, any other button or cancelling clears the stored
	// request.
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.ElraRia");
								intent.setData(uri);
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Stores the request, and sets the sound at once if storage write is granted, then clears the
	// request. Otherwise the type itself (1, 2 or 3) becomes the permission request code, so
	// onRequestPermissionsResult can tell which sound to set; a rationale dialog comes first when
	// the platform asks for one.
	private void setRingtoneWhenPermitted(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			switch(type)
			{
			case 1:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio119430.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}

	// Both buttons share one click listener, which tells them apart by its which argument.
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Request codes 1 to 3 are the sound types, and a grant sets that sound for the stored track.
	// The stored request is cleared after every result, granted or not.
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

		return mounted;
	}

	// Checks that storage is mounted, the index is valid, the item is not a live stream and, for
	// ringtones, that the device has a phone radio. It then passes the item, list folder and type
	// to SetRingtoneService; each failed check shows a toast instead.
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!Audio119430.isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex))
			{
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
}
