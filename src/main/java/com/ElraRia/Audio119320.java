/*
 * Runs the track list screen for one audio playlist: a RecyclerView of tracks, play, pause,
 * previous and next buttons, shuffle and repeat indicators, a seek bar and a title. These drive a
 * bound AudioService by starting it with action intents and follow its state through local
 * broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio119320_PlaylistManager; that manager's broadcasts make
 * PlaylistManagerReceiver swap in the shared playlist and sync it to the service. onStart binds
 * the player and cache services and registers the receivers, and onStop undoes all of it, so
 * bindings and receivers exist only between the two. Track context menu entries set sounds after
 * permission steps, share a description, fetch track info into a dialog through background tasks
 * and control cached downloads, while shuffle and repeat modes live in shared preferences, which
 * take precedence over the playlist's and service's values.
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

public class Audio119320 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialState = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable hands it
	 * this activity and the fixed "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only when onToolbarSwatchReady gets a color other than -1, and then painted as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and several handlers compare it with the no_track string to decide
	 * whether a real title is showing.
	 */
	private String statusText;
	/**
	 * Toggled by each blinker tick; a tick shows the current time when this is true and hides it
	 * when false, so the time flashes while playback is paused.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * The three receivers are non-null only while registered: onStart creates and registers each
	 * one when its field is null, and onStop unregisters it and sets the field back to null, so a
	 * second onStart cannot register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	
	private SeekBar seekBar;
	/**
	 * Taken from the binder in playerConnection and set to null only in onDestroy, so it stays set
	 * across an unbind in onStop; every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistLoader playlistLoader;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set whenever a bind is
	 * issued, so onStart does not issue a second bind while one is pending; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The playlist the list shows; null until onCreate builds it, a PlaylistManagerReceiver
	 * broadcast supplies the shared one, or onServiceConnected swaps in the service's own object
	 * because both are the same playlist.
	 */
	private Playlist playlist;
	
	private int displayRotation = -1;
	/**
	 * Autoplay requests: autoPlayTrack is a track index, -1 for none, and pendingAutoPlay asks for
	 * track 0. Each is consumed by whichever of refreshAdapter or onServiceConnected first has
	 * both a playlist and a service, so the request works whether the playlist or the service
	 * arrives first.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	
	/**
	 * True when the resource arrays describe a playlist that Audio119320_PlaylistManager must load
	 * or expand; false means onCreate builds the playlist directly. It also decides whether onStop
	 * saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True while the track info dialog (id 2) is meant to be open; its OK button and cancel clear
	 * it, and it is saved so a recreated activity shows the dialog content again.
	 */
	boolean showingTrackInfo;
	
	/**
	 * refreshNeeded keeps the refresh item in the options menu, refreshMenuItem holds that item
	 * only while it is in the menu, and progressPending records a spinner asked for before the
	 * item existed so onCreateOptionsMenu can attach it once the menu is built.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * activity; the track info callbacks use it to run their dialog changes there.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;

	/**
	 * accentColor tints the main controls and secondaryColor the inactive shuffle and repeat
	 * indicators. accentColor keeps this starting value until applyThemeColors receives an action
	 * color or finds a toolbar theme; secondaryColor is recomputed from it on every call.
	 */
	private int accentColor = ~0x20000000;
	private int secondaryColor = ~0x20000000;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The cache sync started by cacheConnection; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * -1 until onCreate resolves it; the share fallback text uses the name resolved from it.
	 */
	int themeId = -1;
	/**
	 * Feature switches. onCreateItemContextMenu adds an entry only when its switch is on, and
	 * onContextItemSelected checks the switch again before acting; showShareAction decides whether
	 * the options menu keeps the share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
    @Override
	protected boolean isDetailActivity() {
    	return false;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119320_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A defaultColor of -1 means no toolbar color, so the controls keep their background.
	 * actionColor is passed on as is, and -1 there makes applyThemeColors take colors from the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int actionColor) {
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(actionColor);
	}
	
	/**
	 * Tints play, pause, previous, next and the title and time texts with accentColor, and the
	 * shuffle and repeat indicators with secondaryColor. Example: actionColor -1 with no
	 * toolbar_theme attribute (resolved id 0) leaves accentColor as it was and makes
	 * secondaryColor equal to it. The indicator tints set here are replaced by
	 * updateShuffleIndicator and updateRepeatIndicator once a mode is shown.
	 */
	private void applyThemeColors(int actionColor) {
		if (actionColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				actionColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = actionColor;
			}
		} else {
			accentColor = actionColor;
		}
		// secondaryColor starts equal to the accent and is replaced by the theme's secondary text
		// color, derived with the accent, only when a toolbar theme resolves.
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers the broadcast receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio119320_activity_title);
		
		// The stub is replaced by the music_controls layout. An inflated id of View.NO_ID
		// gives the inflated root the id from its own layout rather than the stub's.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are cached in fields declared further down, which
		// updatePlayPauseButtons also fills lazily; the other buttons are looked up only to attach
		// this activity as their click listener.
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
		
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
		// onClick, playTrack and the receivers use recyclerView without a null check, so the
		// layout must contain this id.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		
		// True when the saved state shows the info dialog was open or a fetch for it was pending;
		// either case makes onCreate pass 0 instead of one day as the maximum age to loadPlaylist.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Restoring lastBadUrl keeps a stream that failed before from being asked for metadata
			// again after recreation.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back at once, before the service reconnects and
			// updatePlaybackUi decides whether to replace it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These flags were written by onSaveInstanceState under the same keys; the restored
			// playlistExpandable is recomputed below unless the playlist manager is busy.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		final Intent intent = getIntent();
		if (intent != null) {
			// After recreation only a request not yet served comes back, from the saved state, so
			// a rotation does not start the track again.
			autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
					: intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// While the playlist manager reports a load or expansion under way, no new request is sent
		// and the result arrives later through PlaylistManagerReceiver. A fresh start recomputes
		// the expandable flag, a recreation keeps the saved one, and an expansion under way shows
		// the refresh spinner.
		if (!Audio119320_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119320_track_types,
					R.array.Audio119320_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// a saved playlist older than one day is reloaded unless track info is being shown
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
	    		// A non-expandable playlist is built at once from the four resource arrays with
	    		// the stored shuffle and repeat modes and attached by refreshAdapter. Its id is
	    		// the same one expandPlaylist gives.
	    		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	    		builder.id = "Audio119320/playlist_70";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio119320_track_files,
						R.array.Audio119320_track_titles,
						R.array.Audio119320_track_descriptions,
						R.array.Audio119320_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    		expander.shuffleMode = getShuffleMode();
	    		expander.repeatMode = getRepeatMode();
	    		expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119320_track_types,
						R.array.Audio119320_track_files);
			}
			if (Audio119320_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		
		// Makes the hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Passing -1 takes colors from the toolbar theme; onToolbarSwatchReady applies them again
		// when it supplies an action color.
		applyThemeColors(-1);
	}

	/**
	 * Asks Audio119320_PlaylistManager to read the saved playlist file. The answer comes back as
	 * PLAYLIST_LOADED, handled by swapping in the shared playlist, or PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ElraRia.Audio119320.PlaylistManager.action.LOAD", null,
				this, Audio119320_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119320_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	private View trackInfoView;
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	volatile String lastBadUrl;

	private Toast toast = null;
	
	/**
	 * One Toast is created on first use and reused, so each call replaces its text and shows it
	 * again; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
	 * mode reset the shuffle icon and tint it with secondaryColor, the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE and shows the toast; commit writes the
	 * preference before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			// The service's copy is shuffled only when there is no activity playlist or its order
			// differs from the freshly shuffled activity playlist, so a service playlist already
			// in that new order is left alone.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
				playerPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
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
	 * The stored REPEAT_MODE preference comes first; the playlist's mode, then the service's, then
	 * OFF are used only when loadRepeatPref returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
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
	 * OFF and any other unlisted mode show the plain repeat icon with secondaryColor; ONE_TRACK
	 * shows the repeat-one icon and ALL_TRACKS the plain icon, both tinted with accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and on the activity's playlist, updates the indicator, then
	 * stores the name under REPEAT_MODE so getRepeatMode returns it later; a null or empty
	 * toastText shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	@Override
	public final void onItemClick(int item) {
		// Negative positions are ignored.
		if (item < 0) return;
		playTrack(item);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track position and its group id the action, so
	 * onContextItemSelected reads both back: 6 track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound, 4 share. The ringtone entry also needs telephony, and an invalid position gets
	 * no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Builds the share text for one item. With a title, any non-empty album, artist and year
	 * follow in brackets joined by commas, and a remote item gets a space and its uri appended.
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 * Without a title the uri alone is used, and the result is placed into the listening_to
	 * string.
	 */
	private String trackDescription(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album  = audioItem.album;
				String artist = audioItem.artist;
				String year   = audioItem.year;
				boolean hasAlbum  = album  != null && album.length()  > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear   = year   != null && year.length()   > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				if (audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		final String text = getString(R.string.listening_to, description);
		return text;
	}

	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
	 * permission answer; -1 in either means nothing is pending. They survive the confirm dialog,
	 * the settings screen and the permission prompt, and every refusal path resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second permission step, after WRITE_SETTINGS. Without storage write permission the type
	 * doubles as the request code, so onRequestPermissionsResult knows which sound to set, and a
	 * rationale dialog comes first when the platform asks for one. With the permission the sound
	 * is set at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio119320.this,
											new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Types map to RingtoneManager: 1 ringtone, 2 notification, 3 alarm; any other type
			// sets nothing.
			switch (type) {
			case 1:
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Stores the pending request and asks the user to open the system screen that grants
	 * WRITE_SETTINGS for this package. That screen is started with request code 50, which
	 * onActivityResult uses to carry on with the storage step.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ElraRia"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Play gives the service this activity's playlist, resets the start position and plays the
	 * playlist's current index, or 0 without a playlist. Previous and next go to the service only
	 * while it holds this playlist; otherwise they just move the selection in the local playlist
	 * and redraw the list. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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

	/**
	 * The item id carries the track position and the group id selects the action. Groups 1 to 3
	 * need WRITE_SETTINGS first, granted without asking before API 23, and then storage
	 * permission. Unlisted groups and id -1 go to the superclass; listed groups return true even
	 * when they do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		// Sharing sends the item's description as plain text with ACTION_SEND; a missing item or
		// playlist shows an error toast and nothing is sent.
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						String shareText = trackDescription(shareItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ThemeResolver.getName(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the fetch
		// that later replaces it with the info dialog.
		case 6:
			if (playlist != null) {
				final AudioItem infoItem = playlist.getItem(position);
				if (infoItem != null) {
					pendingInfoItem = infoItem;
					showDialog(3);
				}
			}
			break;
		// Download then play, skipped for live streams and items that are not downloadable. A PLAY
		// intent for AudioService carrying the position, playlist id, manager prefix, title and a
		// PendingIntent that reloads the saved playlist is wrapped in a PendingIntent and handed
		// to the cache service as the autoplay intent. Extras do not tell PendingIntents apart, so
		// each gets a fresh IdGenerator request code to keep its own extras rather than matching
		// an earlier one.
		case 11:
        	if (playlist != null) {
        		AudioItem cacheItem = playlist.getItem(position);
        		if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
        			int requestCode = IdGenerator.next();
        			Playlist playlist = this.playlist;
        			String title = cacheItem.title;
        			Intent intent = new Intent("com.ElraRia.audio.action.PLAY", null,
        					this, AudioService.class);
        			intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
        			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
        			if (playlist != null) {
        				intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
        			}
        			intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
        					Audio119320_PlaylistManager.getPrefix());
        			if (title != null && !title.isEmpty()) {
        				intent.putExtra("com.ElraRia.extra.TITLE", title);
        			}
        			Intent loadIntent = Audio119320_PlaylistManager.createLoadIntent(this,
        					"Audio119320_playlist.json");
        			intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
        					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
        			if (pendingIntent != null) {
        				// A bound cache service is called directly; otherwise the same request
        				// goes out as a DOWNLOAD intent with AUTOPLAY set, which starts the cache
        				// service.
        				if (audioCacheService != null) {
        					audioCacheService.downloadWithOptions(cacheItem.uri, false, true, pendingIntent);
        				} else {
        					Intent cacheServiceIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
        							null, getApplicationContext(), AudioCacheService.class);
        					cacheServiceIntent.putExtra("com.ElraRia.extra.FROM_URI", cacheItem.uri);
        					cacheServiceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
        					cacheServiceIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
        					startService(cacheServiceIntent);
        				}
        				getAnalyticsEventName();
        				getActivityTitleForAnalytics();
        			} else {
        				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
        						Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        	break;
		// Download only: the same checks as group 11, with AUTOPLAY false, through the bound
		// service or a DOWNLOAD intent.
		case 12:
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ElraRia.extra.FROM_URI", cacheItem.uri);
						intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(cacheItem.uri);
					}
				}
			}
			break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: {
        	if (playlist != null && audioCacheService != null) {
	        	AudioItem cacheItem = playlist.getItem(position);
	        	if (cacheItem != null) {
	        		audioCacheService.cancelDownload(cacheItem.uri);
	        	}
        	}
        	break;
        }
        // Groups 14 and 15 both play the track at the position.
        case 14:
        case 15:
        	playTrack(position);
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
        	break;
        // Pause (16) and stop (17) act only when the position is the current track of the playlist
        // the service holds; autoplay is turned off and the start position reset before the action
        // is sent.
        case 16:
        	if (audioService != null &&
        			playlist != null &&
        			playlist.isSamePlaylist(audioService.getPlaylist()) &&
        			playlist.isCurrentIndex(position)) {
        		audioService.startPosition = 0;
        		audioService.setAutoPlay(false);
        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
        	break;
        case 17:
        	if (audioService != null &&
        			playlist != null &&
        			playlist.isSamePlaylist(audioService.getPlaylist()) &&
        			playlist.isCurrentIndex(position)) {
        		audioService.startPosition = 0;
        		audioService.setAutoPlay(false);
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	break;
        // Rewinds to the start. For the current track of the service's playlist the player seeks
        // to 0 and the cache's stored position is reset; for any other track only the stored
        // position is reset, which needs the cache service. The list redraws only when something
        // was reset.
        case 18: {
			boolean trackListChanged = false;
    		if (audioService != null && playlist != null) {
    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
    				audioService.startPosition = 0;
    				audioService.setAutoPlay(false);
    				audioService.seekTo(0);
    				if (audioCacheService != null) {
    					audioCacheService.setItemPosition(playlist.getUri(position), 0);
    				}
    				trackListChanged = true;
    			} else if (audioCacheService != null) {
    				audioCacheService.setItemPosition(playlist.getUri(position), 0);
    				trackListChanged = true;
    			}
    			if (trackListChanged) {
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
    			}
    		}
        	break;
        }
        // Deletes the cached copy through the bound service, or by starting the cache service with
        // a DELETE intent when it is not bound.
        case 19: {
        	if (playlist != null) {
        		AudioItem cacheItem = playlist.getItem(position);
        		if (cacheItem != null) {
        			if (audioCacheService == null) {
        				Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE",
        						null, getApplicationContext(), AudioCacheService.class);
        				intent.putExtra("com.ElraRia.extra.FROM_URI", cacheItem.uri);
        				startService(intent);
        			} else {
        				audioCacheService.deleteCachedFile(cacheItem.uri);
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
	
	/**
	 * Yes and No share one listener, which tells them apart by its which argument; dismissing the
	 * dialog calls cancelListener instead.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields; dialog 3 is an indeterminate progress shown while
	 * info is fetched. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
	    	trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
					}})
					.create();
			break;
		case 3: {
	        ProgressDialog progress = new ProgressDialog(this);
	        dialog = progress;
	        progress.setMessage(getString(R.string.getting_track_info));
	        progress.setIndeterminate(true);
			// Cancelling the progress stops the running fetch and removes dialog 3, so the next
			// showDialog(3) builds it again; when no task is set the cancel does nothing further.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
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
	
	/**
	 * Runs on every showDialog. For 2 it fills the view from the trackInfo fields; for 3 it starts
	 * the fetch whose callback replaces the progress with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section (artist, album, year, stream stats, description) shows its heading,
			// line and text only when its value is non-empty and is hidden otherwise; an empty
			// title shows the track_has_no_title text instead.
			if (showingTrackInfo && trackInfoView != null) {
		        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (titleText != null) {
		        	titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
		        			trackInfoTitle : getString(R.string.track_has_no_title));
		        }
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
		        } else {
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
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
		        } else {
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
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
		        } else {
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
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
		        } else {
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
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is restored with post so it runs after the dialog has laid
						// out its text; trackInfoScrollY is saved in onSaveInstanceState and reset
						// to 0 for each new item.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null) {
	        				scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							} );
	        			}
			        }
		        } else {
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
			break;
		case 3:
			// Live streams get stream metadata through Downloader; other items get their tags,
			// from an asset file descriptor for assets or from the uri otherwise. A missing item
			// posts MissingItemRunnable, and results come back through the listener classes below.
			final AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// The metadata fetch is skipped when the uri equals lastBadUrl or is null.
					// The dialog then shows only the item's own fields.
					if (hasChangedBadUrl(infoItem.uri)) {
						pendingInfoItem = infoItem;
						StreamInfoListener listener = new StreamInfoListener(this, infoItem);
						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(new String[]{ infoItem.uri });
					} else {
						showTrackInfo(infoItem, DownloadResult.empty());
					}
				} else {
					pendingInfoItem = infoItem;
					final TagInfoListener listener = new TagInfoListener(this, infoItem);
					if (infoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String assetLocation = infoItem.uri;
							// Assets live under the playlist folder when one is set. Example:
							// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
							// folder opens the uri as is.
							final String assetFolder = (playlist != null) ? playlist.folder : null;
							if (assetFolder != null &&
									!"".equals(assetFolder)) {
								assetLocation = assetFolder + "/" + assetLocation;
							}
							// When openFd cannot open the asset it throws IOException; the catch
							// clears the task and posts AssetFailureRunnable so the dialog shows
							// the item's own fields.
							task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetLocation) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new AssetFailureRunnable(this, infoItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{ infoItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new MissingItemRunnable(this));
				}
			}
			break;
		}
	}
	
	/**
	 * True only for a non-null url that differs from lastBadUrl.
	 */
	private boolean hasChangedBadUrl(String url) {
		boolean changedBadUrl = false;
		if (url != null) {
			if (!url.equals(lastBadUrl)) {
				changedBadUrl = true;
			}
		}
		return changedBadUrl;
	}

	/** Passes the loaded stream metadata on to the track info dialog. */
	static final class StreamInfoListener implements Downloader.DownloadListener {
		private final Audio119320 activity;
		private final AudioItem item;
		StreamInfoListener(Audio119320 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		/**
		 * Forwards the metadata to showTrackInfo, which swaps the progress dialog for the info
		 * dialog.
		 */
		@Override
		public void onDownloaded(DownloadResult metadata) {
			activity.showTrackInfo(item, metadata);
		}
		@Override
		public void onError(String url, int code) {
			// An unreachable server (-1) or a malformed URL (-3) is kept, so that stream is not
			// asked again.
			if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
				activity.lastBadUrl = url;
			}
		}
	}

	/** Fills the track info dialog with the tags read from the track. */
	static final class TagInfoListener implements TrackInfoListener {
		private final Audio119320 activity;
		private final AudioItem item;
		TagInfoListener(Audio119320 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		/**
		 * Clears the task state at once, so cancelling the progress dialog meanwhile does nothing
		 * further; the dialog swap itself is posted to the handler.
		 */
		@Override
		public void onTrackInfo(final TrackInfo trackInfo) {
			activity.infoTask = null;
			activity.pendingInfoItem = null;
			if (activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);
						// Without tags (null) the artist, album and year are cleared. Shoutcast
						// text is cleared so stream stats from an earlier dialog do not show.
						activity.trackInfoTitle = item.title;
						activity.trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
						activity.trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
						activity.trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(2);
					}
				});
			}
		}
	}

	/** Shows the basic track info when the asset could not be opened. */
	static final class AssetFailureRunnable implements Runnable {
		private final Audio119320 activity;
		private final AudioItem item;
		AssetFailureRunnable(Audio119320 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		@Override
		public void run() {
			activity.showTrackInfo(item, DownloadResult.empty());
		}
	}

	/**
	 * Closes the progress dialog when no item was pending, and says the track info could not be
	 * had.
	 */
	static final class MissingItemRunnable implements Runnable {
		private final Audio119320 activity;
		MissingItemRunnable(Audio119320 activity) {
			this.activity = activity;
		}
		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the dialog fields for a stream. DownloadResult.empty() is compared by identity as the
	 * no-data marker. Example: title "Radio" and song "Hit" give "Radio", two line separators,
	 * then "Hit". A status of 0 reads as offline and any other value as online. Artist,
	 * album and year are always cleared.
	 */
	private void applyStreamInfo(AudioItem item, DownloadResult metadata) {
		String shoutcast;
		if (metadata != null && metadata != DownloadResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
			shoutcast = getString(metadata.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineSep +
					getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) + lineSep +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task state, then posts the swap: dialog 3 is removed, applyStreamInfo fills the
	 * fields, the scroll is reset and dialog 2 is shown. It serves stream results, assets that
	 * could not be opened and streams skipped as bad.
	 */
	private void showTrackInfo(final AudioItem infoItem, final DownloadResult result) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
		    		removeDialog(3);
		    		applyStreamInfo(infoItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedBadUrl(infoItem.uri);
				}} );
		}
	}
	
	/**
	 * Checks in order that storage is mounted, a playlist exists, the position holds an item, the
	 * item is not a live stream and, for a ringtone, that the device has telephony; each failure
	 * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtoneOrSound(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem playItem = null;
				if (playlist.isValidIndex(position)) {
					playItem = playlist.getItem(position);
				}
				if (playItem != null) {
					if (playItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() &&
								type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", playItem);
							intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier versions have no such check, so
	 * true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * A device counts as having telephony unless a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE; a null manager counts as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
	 * storage is mounted for reading and writing.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Request 50 returns from the write-settings screen. The grant is read again with
	 * canWriteSettings instead of from resultCode; when granted and a request is pending the
	 * storage step follows, otherwise the pending values are dropped. Every result also goes to
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 &&
						pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The share action is pinned to the toolbar with its icon when showShareAction is set and
	 * removed otherwise. The refresh item is kept only when refreshNeeded, and a spinner requested
	 * while the item did not yet exist is attached here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Removes the spinner and forgets any pending request for one.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * With the refresh item present the spinner replaces its action view; otherwise
	 * progressPending remembers the request until onCreateOptionsMenu finds the item.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes, so the menu shows
	 * the stored values each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(itemID);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave handled false, so those items are also passed to the superclass;
	 * repeat entries count as handled only with a playlist. Stop, share, go-to-current and refresh
	 * are always handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;
		// Share text prefers the service's now-playing text, skipping the no_track placeholder,
		// plus the uri of a remote item; without a loaded track it uses the playlist's current
		// item. An empty result falls back to listening_to with the theme name.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem playing = audioService.getCurrentItem();
				if (playing != null && playing.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += playing.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = trackDescription(playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ThemeResolver.getName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
			}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// Saves the scroll position first, so refreshAdapter can restore it once the expanded
		// playlist replaces the adapter contents.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
	        handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Puts a new playlist carrying the fixed id, source and current modes into the manager's
	 * shared slot, then asks the manager to expand it from the four resource arrays and save it to
	 * the playlist file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives. The id equals the one onCreate gives the resource-built playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ElraRia.Audio119320.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio119320_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio119320/playlist_70";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio119320_PlaylistManager.setSharedPlaylist(expander.build());
    	
    	intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Audio119320_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio119320_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio119320_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio119320_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119320_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshSpinner();
	}

	/**
	 * True when the bound service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Selects the track locally, then, when the adapter has an item there and the service is set,
	 * gives the service this playlist and sends PLAY with the index. titleView is cleared so
	 * updatePlaybackUi replaces the title. If the service is not bound, binding with the same
	 * intent lets onServiceConnected refresh the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this, audioService.getClass());
			intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Exactly one of the two buttons is visible: pause only when playing is true and the service
	 * holds this playlist, play otherwise. Both buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean isPlaying = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Each tick flips the current time between visible and invisible; startBlinking and
	 * stopBlinking run it while a track is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	/**
	 * Stops the ticks and leaves the time visible; nothing happens until setCurrentTime has looked
	 * up currentTimeView.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Looks the seek bar up if needed and puts both it and the current time back at the start.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Refreshes the seek bar and current time from the service and posts itself again after 1000
	 * ms while the service is playing, so updates stop once playback stops. A position of -1 shows
	 * 0:00, and setProgress clamps -1 to the bar's minimum.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentProgress = audioService.getPosition();
					if (currentProgress != -1) {
						seekBar.setProgress(currentProgress);
						setCurrentTime(TimeFormatter.format(currentProgress));
					} else {
						seekBar.setProgress(currentProgress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Looks the seek bar up on every call because onStop clears it. When the service holds this
	 * playlist the bar is enabled with the track duration as maximum, times and play/pause state
	 * come from the service, and a seek listener sends user drags to the service. Otherwise
	 * everything resets to 0:00, no_track and the play button, and the list redraws.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when titleView was cleared, as playTrack does, or
					// no title or only no_track is showing, so text from NOW_PLAYING_TEXT_CHANGED
					// or an error stays.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentProgress = audioService.getPosition();
					if (currentProgress != -1) {
						seekBar.setProgress(currentProgress);
						setCurrentTime(TimeFormatter.format(currentProgress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek; setProgress calls from the progress runnable and
						// the receivers report fromUser false.
						if (fromUser) {
							if	(audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				} );
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
	 * saved position. With both playlist and service present a pending autoplay is served: the
	 * track starts only when the service is stopped, or paused on another playlist, so current
	 * playback is not interrupted. autoPlayTrack is cleared even when nothing played.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio119320));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() ||
	    				(audioService.isPaused() && !isSamePlaylist)) {
	    			playTrack(autoPlayTrack);
	    		}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() ||
	    				(audioService.isPaused() && !isSamePlaylist)) {
	    			playTrack(0);
	    		}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * One preferences file for shuffle and repeat. The list position uses getPreferences, a
	 * separate file private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}
		
	/**
	 * A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ?
				Playlist.ShuffleMode.valueOf(
						prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null);
	}

	/**
	 * The stored preference wins; the playlist's mode, the service's mode and SEQUENTIAL are
	 * fallbacks only for a null from loadShufflePref.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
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
	 * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ?
				Playlist.RepeatMode.valueOf(
						prefs.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name())) :
				null);
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state and current index. Called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/** Hands the given playlist to the service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is done without a service or new playlist. When the service's playlist neither
		// matches the current one nor is the same playlist as the new one, the method returns and
		// the service keeps its own. Example: the service plays item X at index 3 while the new
		// playlist has X at 5, so 5 becomes the new current index. The new playlist then takes the
		// service's playback state and goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playingIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used only if the new playlist holds the item the
					// service is playing at that index. Otherwise the item is searched in the new
					// playlist, first by item and then by uri. A result of -1 leaves the index
					// untouched.
					if (playingIndex == -1 || !newPlaylist.isValidIndex(playingIndex) ||
							!AudioItem.areSame(newPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playerItem = audioService.getCurrentItem();
						if (playerItem != null) {
							playingIndex = newPlaylist.indexOf(playerItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUri(playerItem.uri);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The service comes from ServiceBinder's serviceRef. After the UI refresh, a service already
	 * holding this playlist hands its own object to the activity and adapter, so both share one
	 * current index and state; a service with no or an empty playlist receives this activity's
	 * one. Any pending autoplay is then served and the mode indicators drawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null &&
						serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
	    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIndicators();
		}

		// Only the bound flag is cleared; audioService stays set until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connect the cache is pointed at audio_cache.dat, mergeAndDeleteCache is called with this
	 * activity's own cache file name, and a CacheSyncTask is started to bring the list's cache
	 * states in line.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119320_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio119320.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise checks
	 * that the file at the service's path for it exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getItemPath(path)).exists();
	}

    /**
     * Cancels a running info fetch, interrupting it if needed, and drops the pending item and
     * service reference before the activity goes away.
     */
    @Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; TYPE_ALARM is checked first, and a type
	 * that is none of the three throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			id = R.string.alarm_sound;
		}
		return getString(id);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by setRingtoneWithPermission, so each grant
	 * sets the matching kind of sound for the pending track and a refusal sets nothing. The
	 * pending values are cleared for every request code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Saves the list position each time the activity leaves the foreground, so refreshAdapter can
	 * restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist with the
	 * shared one, reapply the stored modes, sync it to the service and redraw; LOADED also saves
	 * it back and refreshes playback, while EXPANDED hides the spinner. NOT_LOADED starts an
	 * expansion from resources, SAVED is ignored, and ERROR hides the spinner for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isPlayingThisPlaylist;
			if ("com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, so after the swap it is handed the new object too.
				isPlayingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist updatedPlaylist = Audio119320_PlaylistManager.getSharedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isPlayingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist updatedPlaylist = Audio119320_PlaylistManager.getSharedPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshSpinner();
			} else if (!"com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ElraRia.Audio119320.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (message != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status name
					// that is not a constant.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its shared static slot; the intent only names the
	 * file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ElraRia.Audio119320.PlaylistManager.action.SAVE", null,
				this, Audio119320_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
				"Audio119320_playlist.json");
		Audio119320_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ElraRia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
    /**
     * Acts only while the service holds this playlist, so broadcasts about another playlist leave
     * this screen alone. STATE_CHANGED sets buttons, blinking and progress for each state and
     * redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * set the title; TRACK_CHANGED is ignored.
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
					String extra = intent.getStringExtra("com.ElraRia.extra.STATE");
					intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant: Enum.valueOf throws
					// NullPointerException when it is missing and IllegalArgumentException when it
					// is unknown.
					switch (AudioService.PlaybackState.valueOf(extra))
					{
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A real title is blanked when playback stops; the no_track text is
							// left as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String extra = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
					if (extra == null || extra.length() == 0) {
						extra = getString(R.string.no_track);
					} else {
						// While the service is stopped and a real title is showing, the title is
						// cleared instead of showing the new text.
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								extra = "";
							}
						}
					}
					setTrackTitle(extra);
				}
				else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ElraRia.broadcast.ERROR".equals(action))
				{
					String extra = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
					if (extra != null) {
						setTrackTitle(extra);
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
	 * statusText is updated even when no title view exists, so saved state and the no_track
	 * comparisons use the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Binds the player service once, with bindRequested guarding against a bind still pending, and
	 * the cache service while unbound, then registers the three receivers with the
	 * LocalBroadcastManager, so only broadcasts sent within this process reach them.
	 * updatePlaybackUi shows the current state at once; onServiceConnected refreshes it once
	 * bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.ElraRia.audio.action.START",
					null,
					this, AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intent_filter = new IntentFilter(
					"com.ElraRia.broadcast.STATE_CHANGED");
			intent_filter.addAction(
					"com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent_filter.addAction(
					"com.ElraRia.broadcast.POSITION_CHANGED");
			intent_filter.addAction(
					"com.ElraRia.broadcast.TRACK_CHANGED");
			intent_filter.addAction(
					"com.ElraRia.broadcast.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intent_filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intent_filter = new IntentFilter(
					"com.ElraRia.SetRingtoneService.RINGTONE_SET");
			intent_filter.addAction(
					"com.ElraRia.SetRingtoneService.ERROR");
			intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intent_filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.ElraRia.Audio119320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.ElraRia.Audio119320.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}
		updatePlaybackUi();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * clears the cached views so the next onStart looks them up again. Clearing bindRequested lets
	 * that onStart bind again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
		// starts it again when the screen comes back to a paused track.
		stopBlinking();
		
		if (playlistExpandable && !Audio119320_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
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
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		titleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}

	/**
	 * After a stop, an expandable playlist is refreshed from the manager's last status: EXPANDED
	 * expands again and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio119320_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Keys match those read in onCreate. The info dialog's scroll offset is read from its live
	 * view here, and the pending info item is saved only while a fetch is pending, so onCreate can
	 * restore it.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Brings the cache state of every track in line with the files on disk and the player state. */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Set by cacheConnection before execute; the task reaches all activity state through it.
		 */
		Audio119320 activity;
		
		/**
		 * Runs off the main thread and returns whether any cache state changed. With a service
		 * bound it also downloads QUEUED items when downloads are allowed, marks PLAYING or
		 * STREAMING items STOPPED unless they are the service's current item, and gives the
		 * current item PLAYING, STREAMING or PAUSED. Without a service only the cached flags are
		 * checked against the files.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean requery = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean networkReady = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean playlistEquals = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, playlistEquals is false, so the
					// current-item branch below is skipped whatever itemEquals is.
					final AudioItem serviceItem = (playlistEquals ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int len = currentPlaylist.size();
					requery = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						final AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							final String filename = item.uri;
							final boolean itemEquals = item.matches(serviceItem);
							if (activity.audioCacheService.isItemDownloaded(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								// A cached entry whose file is missing loses its cached flag.
								if (cacheItem.cached) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(filename, false);
										requery = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
									requery = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								if (networkReady && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!playlistEquals || !itemEquals)) {
			    					activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
				    				requery = true;
								}
							}
							if (playlistEquals && itemEquals) {
								CacheItem.CacheState playingState;
		    					if (activity.audioService.isPlaying()) {
		    						if (activity.audioService.isStreaming()) {
		    							playingState = CacheItem.CacheState.STREAMING;
		    						} else {
		    							playingState = CacheItem.CacheState.PLAYING;
		    						}
		    					} else {
		    						// A current item that is neither playing nor paused keeps its
		    						// state.
		    						if (!activity.audioService.isPaused()) {
		    							continue;
		    						}
		    						playingState = CacheItem.CacheState.PAUSED;
		    					}
		    					activity.audioCacheService.setItemStatus(filename, playingState);
		    					requery = true;
	    					}
						}
					}
				} else {
	    			// Without a service the loop only corrects cached flags against the files;
	    			// play states are left as they are.
	    			final int len = currentPlaylist.size();
					requery = false;
					for (int i = 0; i < len && !isCancelled(); i++) {
						final AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							final String filename = item.uri;
							if (activity.audioCacheService.isItemDownloaded(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.cached) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemCached(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemCached(filename, true);
									} else {
										activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								requery = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return requery;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns the Boolean requery flag; the list redraws only when
			// the task was not cancelled and something changed.
			Boolean mustUpdate = (Boolean)result;
			if (!isCancelled() && mustUpdate &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
