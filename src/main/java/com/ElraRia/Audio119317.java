/*
 * Shows a playlist of audio tracks in a RecyclerView with a bottom bar of play, pause, previous,
 * next, shuffle and repeat controls. Playback goes through a bound AudioService, and cached files
 * go through a bound AudioCacheService. The playlist is either built directly from four resource
 * arrays or, when it is expandable, loaded and expanded by Audio119317_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop unbinds and unregisters them, so service updates reach
 * the screen only between those two calls. Repeat and shuffle modes are stored in shared
 * preferences and copied into both the local playlist and the service's playlist; context menu
 * entries lead to ringtone setting, sharing, cache actions and a track-info dialog.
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

public class Audio119317 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean autoPlayEnabled = true;

	private boolean retainingInstance;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private PlaylistLoader playlistLoader;
	private Playlist playlist;
	/**
	 * True while the track-info dialog (id 2) is meant to be open. It is saved across recreation,
	 * and when set it makes onCreate load the playlist with a max age of 0 instead of the usual
	 * value.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set only for
	 * expandable playlists, because only those are reloaded and expanded through the playlist
	 * manager.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or -1 when
	 * nothing is pending. It carries the request across the system write-settings screen and the
	 * storage permission dialog.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index paired with pendingRequestCode; both are reset to -1 together whenever a request
	 * finishes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Uri of a live stream whose metadata request failed with a connection or URL error. It is
	 * kept in the saved state so the same stream is not queried again after recreation.
	 */
	volatile String lastBadUrl;
	/**
	 * Metadata task now running, if any; onDestroy and the progress dialog's cancel listener
	 * cancel it, and every completion path sets it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. Set before the progress dialog (id 3) is shown, and read
	 * by onPrepareDialog to pick the fetch; a non-null value in the saved state makes onCreate
	 * treat the track info as being restored.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The trackInfo fields hold the info dialog's texts. They are filled either by
	 * populateTrackInfo or by the TrackInfoListener, saved and restored across recreation, and
	 * read by onPrepareDialog when dialog 2 is shown.
	 */
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoTitle;
	/**
	 * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState only while
	 * the dialog is showing, and reapplied after the description is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * -1 until onCreate resolves it; the share actions use it to name the app when there is
	 * nothing else to share.
	 */
	int themeId = -1;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, with only its text replaced for each new message.
	 */
	private Toast toast = null;
	/**
	 * activeColor tints the play, pause, previous and next controls, the title and the times.
	 * inactiveColor tints shuffle and repeat when they are off. Both defaults are replaced in
	 * applyToolbarColors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	private TextView trackTitleView;
	private boolean audioServiceBound = false;
	/**
	 * Keeps onStart from binding the audio service a second time while an earlier bind is still
	 * pending; onStop clears it together with audioServiceBound.
	 */
	private boolean bindingInProgress = false;
	/**
	 * Remembers that the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu shows the spinner once the item is found, and the flag is saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	private boolean playlistIsExpandable;
	/**
	 * The canSet and canShare flags gate both the context menu entries and their handling in
	 * onContextItemSelected, so one flag switches an action off in both places.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private TextView totalTimeView;
	private boolean showShareAction = true;
	private boolean autoPlayFirst;
	/**
	 * Phase of the paused-time blinker; each tick applies it and then flips it.
	 */
	private boolean timeVisible = false;
	private AudioService audioService;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from task callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Index requested through the "AutoPlayTrack" extra, or -1. It is played once the playlist and
	 * the service are both ready, then reset to -1 so the request runs at most once.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time on and off while playback is paused
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The visibility applied is the phase before flipping, so successive ticks
				// alternate shown and hidden.
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so playback of another playlist leaves this
	 * screen in its idle state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
					intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch(state)
					{
						case Playing:
						{
							refreshSeekBarAndTimes();
							updatePlayPauseButtons(true);
							stopBlinkAndShowTime();
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlink();
							break;
						}
						// A new track is starting, so its title is taken from the service and the
						// seek bar and current time go back to zero before any position broadcast
						// arrives.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinkAndShowTime();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						// The title is blanked only when it shows something other than the
						// no-track label, so that label stays after a stop while a track name or
						// an error message is cleared.
						case Stopped:
						{
							resetSeekBar(Audio119317.this);
							updatePlayPauseButtons(false);
							stopBlinkAndShowTime();
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}
					}

					// recyclerView is set in onCreate, before onStart registers this receiver.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged(); // need to update the highlight icon
					}
				}
				else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the seek bar maximum, which
						// refreshSeekBarAndTimes sets from the service's duration.
						int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

					// A missing or empty text shows the no-track label. A real text is blanked
					// while the service is stopped, unless the title currently shows the no-track
					// label; for example, text "Song" arriving after a stop that left "Error" on
					// screen sets the title to "".
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								title = "";
							}
						}
					}

					setTrackTitle(title);
				}
				else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if ("com.ElraRia.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");

					// A broadcast without a message leaves the current title as it is.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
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

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one, and a failed load starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so the comparison is with the playlist the
				// screen held until now; the service is switched to the loaded one only if it held
				// none or the same one.
				boolean updateService = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before the swap and written onto the loaded playlist, so the
				// user's repeat and shuffle choices survive reloading from the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio119317_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio119317.this, playlist);
					refreshPlaylistAdapter();
					refreshModeIcons();
					// Writes the loaded playlist back through the manager; savePlaylistToFile also
					// makes it the manager's current playlist.
					savePlaylistToFile();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshSeekBarAndTimes();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								startBlink();
							}
						}
					}
				}
			}
			else if ("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so the playlist is built from the resource
				// arrays; expandPlaylist also shows the refresh spinner until PLAYLIST_EXPANDED or
				// ERROR arrives.
				expandPlaylist();
			}
			else if ("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same order as for PLAYLIST_LOADED: the service check is made against the old
				// playlist before it is replaced.
				boolean updatePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio119317_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio119317.this, playlist);
					refreshPlaylistAdapter();
					refreshModeIcons();

					if (updatePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner is hidden even when the manager had no playlist to hand back.
				hideRefreshSpinner();
			}
			else if ("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.ElraRia.Audio119317.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; of
					// the known statuses only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * True only when both sides exist and the service's playlist is the same playlist as the one
	 * shown here.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The saved preference wins. The playlist, then the service, then OFF are used only when
	 * getPlayerPrefs returns null, because getSavedRepeatMode otherwise falls back to OFF by
	 * itself. For example, with nothing saved the result is OFF even if the playlist says
	 * ALL_TRACKS.
	 */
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

	/**
	 * Same order as getRepeatMode: the preference, which defaults to SEQUENTIAL, comes first, then
	 * the playlist, then the service, then SEQUENTIAL.
	 */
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

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			// valueOf throws if the stored text names no RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			// Stored under "PLAYLIST_MODE"; valueOf throws if the text names no ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * A color of -1 means the toolbar theme's primary text color is used. Because -1 is also
	 * opaque white (0xFFFFFFFF), passing that color takes the theme path. When there is no toolbar
	 * theme on that path, activeColor keeps its earlier value. inactiveColor is the theme's
	 * secondary text color derived from activeColor, or equal to activeColor without a theme.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
					activeColor);
		}

		// The views are looked up into locals that shadow the cached fields, so this method
		// neither fills nor changes those caches.
		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleModeView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleModeView != null)
		{
			shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatModeView != null)
		{
			repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, because the receivers,
	 * refreshSeekBarAndTimes and onSaveInstanceState compare against it. The view is cached
	 * lazily; onStop and playTrackAt clear the cache so it is looked up again.
	 */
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

	/**
	 * currentTimeView is cached on first use; the blinker and stopBlinkAndShowTime reuse this
	 * cached view.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void startBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been cached by setCurrentTimeText; after stopping,
	 * the time is forced visible, since the last tick may have hidden it.
	 */
	private void stopBlinkAndShowTime()
	{
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Static and given the activity explicitly, so the receiver can call it with Audio119317.this;
	 * it looks the seek bar up if the field was cleared by onStop.
	 */
	private static void resetSeekBar(Audio119317 activity)
	{
		if (activity.seekBar == null)
		{
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}

		if (activity.seekBar != null)
		{
			activity.seekBar.setProgress(0);
		}

		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. Without a service or with
	 * another playlist playing, the controls go idle: seek bar disabled, times at 0:00 and the
	 * no-track title. Otherwise the seek bar maximum is the track duration, progress and times
	 * come from the service, and progressUpdater is scheduled while playing.
	 */
	private void refreshSeekBarAndTimes()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkAndShowTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged(); // need to update the highlight icon
				}
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is replaced only when none has been set or it shows the no-track
					// label, so an error or live text from the service is not overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String timeText;

					// -1 from getPosition means no position is known, which is shown as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);
					int totalTime = audioService.getDuration();

					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh; only drags by the user seek, and
				// only when this playlist is the one playing, though the time text follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Update the progress (time) of the track every second if playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void refreshModeIcons()
	{
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}

	/**
	 * playing counts only for this playlist. When both buttons exist, exactly one of them is
	 * visible: the pause button while playing, otherwise the play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

	/**
	 * False for null and for the uri recorded as lastBadUrl.
	 */
	private boolean isDifferentFromLastUrl(String contentUrl)
	{
		return contentUrl != null && !contentUrl.equals(lastBadUrl);
	}

	private void showPermissionRationale(String rationale,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.yes, onClick)
				.setNegativeButton(android.R.string.no, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Before Android 6.0 (API 23, M) the write-settings permission is granted at install, so it
	 * counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Records the pending request before asking. The positive button opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult picks the
	 * request up from there. The negative button and cancelling clear it.
	 */
	private void requestWriteSettingsPermission(int type, int whichTrack)
	{
		pendingRequestCode = type;
		pendingTrackIndex = whichTrack;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent goToSettings = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								goToSettings.setData(Uri.parse("package:com.ElraRia"));
								startActivityForResult(goToSettings, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands playlist to the service while keeping the service on the track it is playing. When the
	 * service's playlist does not match activity.playlist but is the same playlist, the index is
	 * carried over. When the service holds a different playlist, nothing changes and the method
	 * returns. A service with no playlist simply receives the new one.
	 */
	private static void syncServicePlaylist(Audio119317 activity, Playlist playlist)
	{
		if (activity.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null)
			{

				if (!servicePlaylist.matches(activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// For example, the service is at index 3 playing item X, and X sits at index 5
					// in the new list: index 3 fails the areSame check, indexOf finds 5, and the
					// new playlist's current index becomes 5.
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

					// The stored index is trusted only if it is set and the new playlist holds the
					// item the service is actually playing at that index. Otherwise the index is
					// looked up again from that item.
					if (servicePlaylistIndex == -1 || !playlist.isValidIndex(servicePlaylistIndex) ||
							!AudioItem.areSame(playlist.getItem(servicePlaylistIndex),
							activity.audioService.getCurrentItem()))
					{
						AudioItem item = activity.audioService.getCurrentItem();

						if (item != null)
						{
							servicePlaylistIndex = playlist.indexOf(item);

							if (servicePlaylistIndex == -1)
							{
								// Falls back to comparing by uri when indexOf finds no equal item,
								// for example when the list was rebuilt with other item objects
								// for the same files.
								servicePlaylistIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							servicePlaylistIndex = -1;
						}
					}

					if (playlist.isValidIndex(servicePlaylistIndex))
					{
						playlist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// The playback state is copied whether or not the index was recomputed, so the
				// list highlight reflects the service.
				playlist.playbackState = activity.audioService.getState();
			}

			activity.audioService.setPlaylist(playlist);
			activity.audioService.startPosition = 0;
		}
	}

	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with the audio service's current track. It returns whether any record changed, so that
	 * onPostExecute redraws the list only when needed. The activity field must be set before
	 * execute, and doInBackground reads the activity's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio119317 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean updated = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Despite its name, this holds whether downloading is allowed; queued items are
				// started only when it is true.
				boolean onCell = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isActivePlaylist = (currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist()));
					// Get the current track on the service for use below.
					AudioItem currentTrack = (isActivePlaylist ? activity.audioService.getCurrentItem() :
							AudioItem.empty());
					int count = currentPlaylist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentTrack);

							// Make sure the item metadata is up to date

							if (activity.audioCacheService.isItemDownloaded(uri))
							{
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									// Clear the cached flag if the file does not appear on
									// disk.
									if (!isCachedOnDisk(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setItemCached(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// if the cache item does not appear on disk, reset the
									// cache state.
									if (!isCachedOnDisk(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemCached(uri, true);
									}

									updated = true;
								}

								// Read after the updates above, from the cacheItem object fetched
								// at the start of this item.
								CacheItem.CacheState cacheState = cacheItem.state;

								// A queued item is started only when downloads are allowed and the
								// item can be downloaded and is not a live stream.
								if (onCell && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
								{
									// Keep the play state only for the current track of the
									// active playlist.
									if (!isActivePlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// Mark the current track with the service's playback state.
							if (isActivePlaylist && isCurrentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}

				// Here if the audio service is not available; only the cached flags are checked.

				else
				{
					int count = currentPlaylist.size();

					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							// Make sure the item metadata is up to date

							if (activity.audioCacheService.isItemDownloaded(uri))
							{
								CacheItem cacheItem =
										activity.audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									// Clear the cached flag if the file does not appear on
									// disk.
									if (!isCachedOnDisk(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setItemCached(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// if the cache item does not appear on disk, reset the
									// cache state.
									if (!isCachedOnDisk(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setItemCached(uri, true);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{

		}

		/**
		 * Runs on the main thread. onStop cancels the task, so a result arriving after that is
		 * dropped instead of touching the list.
		 */
		@Override
		protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled())
			{
				if (updated && activity.recyclerView != null)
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

	/**
	 * Puts a placeholder playlist with the fixed id, the current modes and this class as owner
	 * into the manager. The manager is then asked to expand it from the four resource arrays and
	 * to save it to the JSON file afterwards. The answer comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.ElraRia.Audio119317.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio119317_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio119317/playlist_64";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();
		Audio119317_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio119317_track_files);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119317_track_titles);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119317_track_descriptions);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119317_track_types);
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119317_playlist.json");
		expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshSpinner();
	}

	/**
	 * Clears the pending flag as well, so onCreateOptionsMenu does not show the spinner again.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		refreshInProgress = false;
	}

	/**
	 * Without a menu item the request is only remembered; onCreateOptionsMenu calls this again
	 * once refreshMenuItem is set, and that call clears the flag.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Saves the first fully visible row, or row 0 when none is fully visible, together with the
	 * playlist's playback state and current index. These go to the activity's own preferences;
	 * commit writes them synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (itemIndex == RecyclerView.NO_POSITION)
			{
				itemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to the top when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int itemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	/**
	 * A named preferences file, unlike the per-activity file used for the list position; the
	 * repeat and shuffle modes are stored here.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.ElraRia.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The manager saves whatever its current playlist is, so that is set to this activity's
	 * playlist just before the SAVE request.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.ElraRia.Audio119317.PlaylistManager.action.SAVE",
				null, this, Audio119317_PlaylistManager.class);

		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119317_playlist.json");
		Audio119317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. A pending auto-play runs only when the service is stopped, or paused on
	 * another playlist, so playback already going on is not interrupted. Without a service,
	 * autoPlayTrack is kept for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			// The view hasn't been initialized yet
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio119317));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				if (audioService.isStopped() || ((audioService.isPaused()) &&
						!playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					playTrackAt(autoPlayTrack);
				}

				// Cleared whether or not the track was started, so the request is not retried
				// later.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				if (audioService.isStopped() || ((audioService.isPaused()) &&
						!playlist.isSamePlaylist(audioService.getPlaylist())))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores it under
	 * "REPEAT_MODE"; a null or empty message shows no toast, as for the options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS differ by drawable and share activeColor as their final tint; OFF
	 * uses the plain repeat drawable in inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatModeView != null)
		{
			Resources res = getResources();
			int modeColor;

			switch (repeatMode)
			{
				case ONE_TRACK:
				{
					repeatModeView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					modeColor = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatModeView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					modeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatModeView.setColorFilter(modeColor);
					modeColor = activeColor;
					break;
				}
				case OFF:
				{
					repeatModeView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					modeColor = inactiveColor;
					break;
				}
				default:
				{
					repeatModeView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatModeView.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffling the local playlist reorders what the list shows. The service's playlist is
	 * reshuffled only when its order differs from the local one, so a service playlist that
	 * already shares the shown order keeps it. Without a local playlist the service's playlist is
	 * shuffled on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlayerPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL sets the shuffle
	 * drawable in inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleModeButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleModeButton != null)
		{
			Resources res = getResources();
			int modeColor;

			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					modeColor = activeColor;
					break;
				}
				case SEQUENTIAL:
				{
					shuffleModeButton.setImageDrawable(res.getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					modeColor = inactiveColor;
					break;
				}
				default:
				{
					shuffleModeButton.setImageDrawable(res.getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleModeButton.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Moves the local current index first. The service is involved only when the adapter yields an
	 * item and a service exists: it receives the playlist and a play intent with the index, and
	 * the same intent is used to bind when the service is not yet bound. With no service, only the
	 * local selection changes.
	 */
	private void playTrackAt(int itemIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemIndex);
			startService(serviceIntent);
			// Clears the cached title view so setTrackTitle looks it up again.
			trackTitleView = null;

			if (!audioServiceBound)
			{
				bindingInProgress = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshSeekBarAndTimes();
			}
		}
	}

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

	/**
	 * Checks in this order: mounted external storage, a playlist, a valid item, not a live stream,
	 * and, for ringtones only, a device with telephony. Each failure ends with its own toast. On
	 * success SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int whichTrack, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(whichTrack) ? playlist.getItem(whichTrack) : null);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						int errorMsgId = R.string.unable_to_set_ringtone_on_wifi;

						Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this,
								SetRingtoneService.class);

						serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM",
								item);
						serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						serviceIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int stringResId = R.string.unable_to_set_no_external_storage;
			String toneTypeLabel = getRingtoneTypeLabel(soundType);

			Toast.makeText(this, getString(stringResId, toneTypeLabel),
					Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
	 * without telephony.
	 */
	private boolean isCellPhone()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Accepts only the three RingtoneManager types that setTrackAsSound receives, and throws for
	 * any other type.
	 */
	private String getRingtoneTypeLabel(int soundType)
	{
		int stringResId = 0;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringResId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(stringResId);
	}

	/**
	 * The path comes from the cache service; without that service or with an empty file name the
	 * answer is false.
	 */
	private static boolean isCachedOnDisk(Audio119317 activity, String fileName)
	{
		boolean cachedOnDisk = false;

		if (activity.audioCacheService != null && fileName != null && fileName.length() > 0)
		{
			String cachePath = activity.audioCacheService.getItemPath(fileName);
			File path = new File(cachePath);

			cachedOnDisk = path.exists();
		}

		return cachedOnDisk;
	}

	/**
	 * Sets up the controls and the list, restores the dialog and title state, reads the auto-play
	 * request, then obtains the playlist. When the manager is idle, an expandable playlist is
	 * requested from its saved file, and any other playlist is built directly from resources. When
	 * the manager is already busy, no new request is made, since its broadcast will deliver the
	 * result.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio119317_activity_title);
		// Finish setting up the music controls bottom bar.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id set in the music_controls layout instead of replacing it
			// with an id from the stub.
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}

		boolean restoringTrackInfo;

		if (state != null)
		{
			// restoringTrackInfo is also set when a fetch was in progress, so either case skips
			// the normal max age below.
			restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadUrl = state.getString("LastBad7Html");

			gettingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");

			if (gettingTrackItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshInProgress = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistIsExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// After recreation only a request not yet served comes back, from the saved state, so
			// a rotation does not start the track again.
			autoPlayTrack = (state != null) ? state.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// After a recreation the manager may still be working on an earlier request; starting
		// another would run a second load.
		boolean isLoading = Audio119317_PlaylistManager.isLoading(this);

		if (!isLoading)
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119317_track_types,
					R.array.Audio119317_track_files);

			if (playlistIsExpandable)
			{
				// On a normal start the saved file may be up to 86400000 ms (24 hours) old; while
				// the info dialog is showing or being restored, 0 is passed instead.
				long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
				needRefreshAction = true;
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				// A non-expandable playlist needs no manager, so it is built here from the
				// resource arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio119317/playlist_64";
				expander = expander.fromResources(this, R.array.Audio119317_track_files,
						R.array.Audio119317_track_titles,
						R.array.Audio119317_track_descriptions,
						R.array.Audio119317_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation these flags were already restored from the saved state, so they are
			// computed only on a fresh start.
			if (state == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119317_track_types,
						R.array.Audio119317_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio119317_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Applies theme colors until onToolbarSwatchReady supplies a color.
		applyToolbarColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int overlayTextColor)
	{
		// -1 means no color was extracted, in which case the bar keeps its background.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(overlayTextColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119317_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file cannot be
	 * used, and that second answer leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.ElraRia.Audio119317.PlaylistManager.action.LOAD", null,
				this, Audio119317_PlaylistManager.class);

		loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119317_playlist.json");
		loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Connection to the playback service, set up in onStart and in playTrackAt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; the null checks below cover get()
			// returning null.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			audioServiceBound = true;

			refreshSeekBarAndTimes();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlink();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is the same playlist replaces the local one,
				// so both sides share one object and index. A non-empty other playlist is left
				// playing untouched. A missing or empty one is replaced by this activity's
				// playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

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

				// Auto-play waits for the connection when refreshPlaylistAdapter ran before the
				// service existed.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * Points the cache service at its data file and calls mergeAndDeleteCache for this activity's
	 * file before the sync task starts, so the task reads the merged records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119317_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119317.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// playlistLoader is dropped together with the connection.
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Undoes onStart. The playlist is saved when expandable, unless a save is already running. The
	 * sync task is cancelled, both services are unbound and the receivers are unregistered. The
	 * cached title and seek bar views are cleared so they are looked up again after a restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
		// starts it again when the screen comes back to a paused track.
		stopBlinkAndShowTime();

		if (playlistIsExpandable && !Audio119317_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingInProgress = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Cancels a running metadata fetch so its callback does not open dialogs on a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so an auto-play request not yet served survives recreation, while one already
		// served is saved as -1 and not repeated.
		outState.putInt("AutoPlayTrack", autoPlayTrack);

		// Keep track of what we might be getting metadata for.

		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is written only while the dialog is showing; otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);

			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * For an expandable playlist the manager's last status decides the refresh: EXPANDED runs the
	 * expansion again, SAVED reloads the file with the 24-hour max age, and any other status
	 * leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistIsExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio119317_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Binds the playback service with the START action and the cache service, and registers the
	 * three receivers; the null checks keep a receiver from being registered twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent serviceIntent = new Intent("com.ElraRia.audio.action.START",
					null, this, AudioService.class);

			serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119317.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows whatever the current audioService reference gives;
		// onServiceConnected refreshes again.
		refreshSeekBarAndTimes(); // Sync with service or we won't see our time updates
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{

	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saved here so the position survives both a stop and the options-menu refresh.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onItemClick(int itemIndex)
	{
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (itemIndex >= 0)
		{
			playTrackAt(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the group id for the action and the item id for the track index, which
	 * onContextItemSelected reads back. The ringtone entry also needs a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && isCellPhone())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Item id -1 carries no track index, so the superclass handles it.
		if (item.getItemId() == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
			{
				// Setting a sound takes two permissions: write settings first, through the system
				// screen, then external storage inside ensureStorageAndSetAudio.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						ensureStorageAndSetAudio(1, item.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(1, item.getItemId());
					}
				}

				break;
			}
			case 2:
			{
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						ensureStorageAndSetAudio(2, item.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(2, item.getItemId());
					}
				}

				break;
			}
			case 3:
			{
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						ensureStorageAndSetAudio(3, item.getItemId());
					}
					else
					{
						requestWriteSettingsPermission(3, item.getItemId());
					}
				}

				break;
			}
			case 4:
			{
				if (canShare)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(item.getItemId());

						if (audioItem != null)
						{
							String shareString = buildNowPlayingText(audioItem);

							if (shareString.length() == 0)
							{
								int stringResId = R.string.listening_to;
								shareString = getString(stringResId,
										ThemeResolver.getName(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							int stringResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						int stringResId = R.string.error_no_playlist;
						Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Builds a play intent for AudioService with the track index, playlist id, manager
			// prefix, title and a PendingIntent that reloads the playlist file, and hands it to
			// the download as the action to run when it completes. Each PendingIntent gets its own
			// request code from IdGenerator, which keeps the two apart. Without a bound cache
			// service, the download goes through a DOWNLOAD intent instead.
			case 11: // download and play when ready
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item.getItemId());

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
								item.getItemId());
						playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
								Audio119317_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ElraRia.extra.TITLE", title);
						}

						Intent loadIntent = Audio119317_PlaylistManager.createLoadIntent(this,
								"Audio119317_playlist.json");
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);

						if (pendingPlay != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingPlay);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.ElraRia.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
										pendingPlay);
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
			// Downloads without playing; live streams and items that cannot be downloaded are
			// skipped.
			case 12: // download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item.getItemId());

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.ElraRia.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			// Needs the bound cache service; without it the request does nothing.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(item.getItemId());

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				// play now (equivalent to clicking item)
				int itemIndex = item.getItemId();
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
			{
				// Pauses only when the chosen item is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: // stop
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// For the current track of the playing playlist, the service seeks to 0 and the stored
			// position is reset. For any other track, only the stored position is reset, which
			// needs the cache service. The list is redrawn only if something was reset.
			case 18: // rewind to the start
			{
				if (audioService != null && playlist != null)
				{
					boolean doNotify = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId()))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemPosition(playlist.getUri(item.getItemId()), 0);
						}

						doNotify = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemPosition(playlist.getUri(item.getItemId()), 0);
						doNotify = true;
					}

					if (doNotify)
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

			case 19: // remove from cache
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item.getItemId());

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.ElraRia.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							deleteIntent.putExtra("com.ElraRia.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case 6: // track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(item.getItemId());

					if (audioItem != null)
					{
						// The item is stored first, because onPrepareDialog for the progress
						// dialog reads it to start the fetch.
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Stores the pending request first so a rationale dialog or a permission result can resume it.
	 * whichMode doubles as the permission request code, which onRequestPermissionsResult maps back
	 * to the sound type. When storage is already granted, the sound is set at once and the pending
	 * request is cleared.
	 */
	private void ensureStorageAndSetAudio(int whichMode, int whichTrack)
	{
		pendingRequestCode = whichMode;
		pendingTrackIndex = whichTrack;

		int storagePermissionCheck = ContextCompat.checkSelfPermission(
				Audio119317.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(
												Audio119317.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichMode);
			}
		}
		else
		{
			switch (whichMode)
			{
				case 1: // Ringtone
				{
					setTrackAsSound(whichTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: // Notification
				{
					setTrackAsSound(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: // Alarm
				{
					setTrackAsSound(whichTrack, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The result code is not used; the permission itself is checked again with canWriteSettings,
	 * and if granted the storage step runs with the pending values.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// Returning from the write settings screen.
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						ensureStorageAndSetAudio(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * An empty grantResults array, as from an interrupted request, counts as a denial. The pending
	 * request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Hands this playlist to the service before playing, so the play button switches
				// the service to this list; without a playlist, index 0 is sent.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackPosition = (playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
							trackPosition);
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
				// While another playlist is playing, previous and next only move this list's
				// selection and redraw the highlight, without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged(); // need to update the highlight icon
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged(); // need to update the highlight icon
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched. A
	 * managed dialog is created once and then reused until removeDialog; onPrepareDialog runs
	 * before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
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
			case 3:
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
						// Cancelling removes the dialog only when a task is running; the item and
						// task are cleared with it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For dialog 2, each of the five sections (artist, album, year, stream info, description) is
	 * shown with its heading and line only when its text is non-empty; the title falls back to a
	 * no-title string. For dialog 3, the fetch that fills those texts is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView dialogTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if ((dialogTitleView != null))
				{
					String title;

					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					else
					{
						title = trackInfoTitle;
					}

					dialogTitleView.setText(title);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoItemView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setText(trackInfoArtist);
						trackInfoItemView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				trackInfoItemView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setText(trackInfoAlbum);
						trackInfoItemView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				trackInfoItemView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setText(trackInfoYear);
						trackInfoItemView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoItemView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setText(trackInfoShoutcast);
						trackInfoItemView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				trackInfoItemView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setText(trackInfoDescription);
						trackInfoItemView.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);

						if (scroller != null)
						{
							// Posted so the scroll runs after the new text is laid out; applied
							// earlier, the view would have no height to scroll.
							scroller.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (trackInfoItemView != null)
					{
						trackInfoItemView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // Getting Track Info
		{
			// Picks one of three fetches: a live stream is asked for its metadata with Downloader,
			// a bundled asset is read with AssetInfoTask, and any other track is read from its uri
			// with RemoteInfoTask.
			if (gettingTrackItem != null)
			{
				final AudioItem trackItem = gettingTrackItem;

				// Live streams: ask the stream server for its metadata, unless
				// this address already failed.

				if (trackItem.type.isLiveStream())
				{
					// A live stream is queried unless its uri equals lastBadUrl. In that case the
					// dialog opens with an empty result.
					if (isDifferentFromLastUrl(trackItem.uri))
					{
						gettingTrackItem = trackItem;

						Downloader.DownloadListener listener = new Downloader.DownloadListener()
						{
							@Override
							public void onDownloaded(DownloadResult result)
							{
								showTrackInfo(trackItem, result);
							}

							@Override
							public void onError(String url, int code)
							{
								// An unreachable server (-1) or a malformed URL (-3) is kept, so
								// that stream is not asked again.
								if (code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL)
								{
									lastBadUrl = url;
								}
							}
						};
						Downloader task = new Downloader(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
					else
					{
						showTrackInfo(trackItem, DownloadResult.empty());
					}
				}
				else
				{
					gettingTrackItem = trackItem;

					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// Without tags (null) the artist, album and year are cleared.
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = trackItem.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Local tracks are read from the assets.
					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String trackFileName = trackItem.uri;
							String trackFolder = (playlist != null) ? playlist.folder : null;

							// For example, folder "music" and uri "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							if (trackFolder != null && !"".equals(trackFolder))
							{
								trackFileName = trackFolder + "/" + trackFileName;
							}

							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the catch then shows the dialog with an empty result.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(trackItem, DownloadResult.empty());
									}
								});
							}
						}
					}

					// Remote tracks are read from the server.
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			}
			else
			{
				// There is nothing to fetch, so the progress dialog is removed on the next loop
				// turn and a toast says so.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio119317.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the main thread, since the
	 * callers are task callbacks. The progress dialog is removed first, then the fields are filled
	 * and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem trackItem, final DownloadResult result)
	{
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					populateTrackInfo(Audio119317.this, trackItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastUrl(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The comparison with DownloadResult.empty() is by reference. With a real result, the song
	 * title is added after two line separators, so item "Radio" with song "News" gives "Radio", a
	 * blank line and "News". The stream section then lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are cleared in both cases.
	 */
	private static void populateTrackInfo(Audio119317 activity, AudioItem item, DownloadResult result)
	{
		String shoutcastInfo;

		if (result != null && result != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			activity.trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(activity.getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate)))
					.toString();
		}
		else
		{
			activity.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		activity.trackInfoShoutcast = shoutcastInfo;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * With a title, any of artist, album and year are added in brackets, comma-separated: title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and year only gives
	 * "Song (1999)". Remote items also get their uri after a space. Without a title the uri alone
	 * is used. The text is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;

						if (haveAlbum)
						{
							title += (", " + album);
						}

						if (haveYear)
						{
							title += (", " + year);
						}
					}
					else if (haveAlbum)
					{
						title += album;

						if (haveYear)
						{
							title += (", " + year);
						}
					}
					else if (haveYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				nowPlayingText = title;
			}
			else
			{
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks the submenu entry matching the current modes; any repeat mode other than ONE_TRACK
	 * and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId =
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeItemId);

				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId;

				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					}
					case OFF:
						// fall through
					default:
					{
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeItemId);

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				Intent intent = null;
				String shareString = "";

				// Any track the service holds is shared, even one from another playlist. Its uri
				// is added when the item is remote, and the no-track label is never shared as a
				// title.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						shareString = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (shareString.length() > 0)
						{
							shareString += " ";
						}

						shareString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareString = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to,
							ThemeResolver.getName(this, themeId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the scroll position first, so the refreshed list returns to it when the
			// adapter is refreshed.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The share entry becomes an always-shown action, or is removed when sharing is off. The
	 * refresh entry is kept only when needRefreshAction is set, and a spinner requested before
	 * this point is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress)
			{
				showRefreshSpinner();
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
