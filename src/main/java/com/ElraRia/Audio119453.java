/*
 * Runs the screen for one audio playlist: a list of tracks with a control bar for play, pause,
 * previous, next, seeking, shuffle and repeat, plus context actions for track info, downloads and
 * setting a track as ringtone, notification or alarm sound. Playback lives in AudioService and
 * downloads in AudioCacheService. Both are bound in onStart and released in onStop. The playlist
 * field is handed to the playback service, and when the service already holds an equal playlist,
 * the field is replaced by the service's instance. The playlist is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, which returns it through
 * a static slot and a local broadcast. Local broadcasts from the playback, playlist and ringtone
 * services keep the controls and the list in step.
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
 * Acts as its own click listener for the control bar buttons and as the item-click and
 * context-menu listener that the PlaylistAdapter calls back into, so each user action on the list
 * or the controls ends in a method of this class.
 */
public class Audio119453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Stays -1 until onCreate asks ThemeResolver for it. The id is later passed to
	 * ThemeResolver.getName to build the fallback share text when no track text is available.
	 */
	int themeId = -1;

	/**
	 * Builds the event name by lowercasing the type string and appending a suffix: "Audio" becomes
	 * "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean sInitialized = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119453_activity_title);
	}

	/**
	 * Shared by every instance of this activity. isParentReachable asks it whether the parent can
	 * be reached, passing this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	private int toolbarColor;
	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the pending-operation
	 * codes that checkRingtonePermission and onRequestPermissionsResult map to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult. It
	 * differs from 1 to 3, so onActivityResult can recognise the return from that screen.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * The sound operation and playlist position waiting on a permission round trip. Both are -1
	 * when nothing is pending, and every path that finishes, declines or cancels the request sets
	 * them back to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private Toast toast = null;
	/**
	 * Both colours start at the same fixed value and are replaced by applyThemeColors, first from
	 * onCreate and again when the toolbar swatch arrives. The shuffle and repeat indicators read
	 * them each time they are redrawn.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Last text given to setTrackTitle. It survives recreation through instance state, and
	 * updatePlayerControls and the broadcast receiver compare it with the no_track string to
	 * decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop unbinds.
	 * serviceBindRequested stops onStart from binding a second time while a bind started there or
	 * in playTrackAt is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Connection to the playback service. On connect it refreshes the controls, restarts the blink
	 * if the service is paused on our playlist, reconciles the two playlists, runs any pending
	 * auto-play and redraws the mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef, so audioService can still
			// be null here; every use below checks it again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled below, so the controls first reflect
			// whatever the service already holds.
			updatePlayerControls();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// If the service already holds a non-empty playlist equal to ours, its instance is
			// adopted so that the activity and the service share one object, with one current
			// index and one player state. If the service holds nothing, it is given ours instead.
			// Either way startPosition is 0 and auto-start is off, so the handover alone does not
			// start playback.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over pendingAutoPlay. Both requests
				// are consumed here, so a later reconnect does not start playback again. When the
				// playlist or the service is still missing, they stay set for refreshPlaylistView
				// to handle.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
			// show the stored choice rather than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	/**
	 * Connection to the cache service. The current cache file is set and the activity's own cache
	 * file is merged into it before CacheSyncTask starts, so the sync pass is launched only after
	 * both steps have been requested.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio119453_cache.dat");
			// The task reaches activity state through this field rather than as an outer instance.
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio119453.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track info dialog (id 2). It is inflated in onCreateDialog and filled in
	 * onPrepareDialog, and onSaveInstanceState reads the offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Texts shown by the track info dialog. They are written when a fetch completes, saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the same
	 * content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Feature switches. The first four decide both whether onCreateItemContextMenu adds an entry
	 * and whether onContextItemSelected acts on it. shareMenuEnabled decides whether the options
	 * menu keeps its share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Item whose details are being fetched for the progress dialog (id 3). It is set before
	 * showDialog(3) and cleared once the result is shown or the fetch is cancelled. It is saved as
	 * a parcelable, so a recreated activity treats the dialog as still in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, a Downloader, AssetInfoTask or RemoteInfoTask, kept so that cancelling
	 * dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info request failed with a URL or connection error; isNewUrl
	 * refuses to fetch it again. It is volatile, is written from the download listener, and is
	 * kept across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist is loaded, expanded and saved through the playlist manager service
	 * instead of being built directly from resources. In that case onStop saves it and onRestart
	 * reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played as soon as both the playlist and the service are present.
	 * onServiceConnected and refreshPlaylistView consume and clear it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed. A spinner requested while it is null is remembered in progressPending and started
	 * once the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Next visibility for the blinking time view, flipped on every blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there. It is
	 * used to defer dialog changes until the current dialog call has returned.
	 */
	private final Handler handler = new Handler();
	private boolean progressPending;
	/**
	 * Each tick alternates the current-time view between visible and invisible. It is started when
	 * the service pauses on our playlist and stopped by startTitleBlink, which also leaves the
	 * view visible.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Whether the options menu keeps the refresh action. It is set only when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its OK and cancel listeners clear it. onCreate
	 * uses the restored value to pass a zero max age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. After onServiceConnected finds an equal playlist in the service,
	 * this becomes the service's own instance, so index and state changes made by either side are
	 * seen by both.
	 */
	private Playlist playlist;
	private int displayRotation = -1;
	/**
	 * Track to play once the playlist and the service are both ready, read from the launching
	 * intent; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private PlaylistLoader playlistLoader;
	/**
	 * Polls the service position once per second while it is playing, by re-posting itself on the
	 * seek bar, and stops rescheduling as soon as isPlaying is false. A position of -1 shows 0:00
	 * as the time text.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Builds the share text for one item: the title, with artist, album and year in parentheses,
	 * each present part joined by a comma. For title "Intro", no artist, album "Live" and year
	 * "2001" the text is "Intro (Live, 2001)"; a remote item then gets a space and its uri
	 * appended. With no title only the uri is used, and a null item gives empty text. The result
	 * is passed through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String text = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				text = itemTitle;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += itemArtist;
						if (hasAlbum) {
							text += ", " + itemAlbum;
						}
						if (hasYear) {
							text += ", " + itemYear;
						}
					} else if (hasAlbum) {
						text += itemAlbum;
						if (hasYear) {
							text += ", " + itemYear;
						}
					} else if (hasYear) {
						text += itemYear;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * A null TelephonyManager counts as having telephony. Only a device reporting PHONE_TYPE_NONE
	 * gives false, which hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Puts a spinner in the refresh action. If the menu has not been created yet, only
	 * progressPending is set and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Removes the spinner if the item exists, and in every case drops any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Scrolls to the row saved by saveListPosition in this activity's private preferences, or to
	 * row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible, together with
	 * the playlist's playback state name and current index. Nothing is written when the layout
	 * manager is missing. It is called from onPause and before a refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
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
	 * Before API 23, writing system settings needs no runtime grant, so the method returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Group ids of the context menu entries. The item id of each entry carries the playlist
	 * position the entry acts on.
	 */
	private static final int ID_SET_RINGTONE = 1;
	private static final int ID_SET_NOTIFICATION_SOUND = 2;
	private static final int ID_SET_ALARM_SOUND = 3;
	private static final int ID_SHARE = 4;
	private static final int ID_TRACK_INFO = 6;
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_DOWNLOAD = 12;
	private static final int ID_CANCEL_DOWNLOAD = 13;
	private static final int ID_PLAY_NOW = 14;
	private static final int ID_MAKE_CURRENT_TRACK = 15;
	private static final int ID_PAUSE_TRACK = 16;
	private static final int ID_STOP_TRACK = 17;
	private static final int ID_RESET_TRACK = 18;
	private static final int ID_DELETE_DOWNLOAD = 19;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio119453_activity_title);
		// The control bar is inflated from a stub, and the stub is hidden if inflation yields no
		// view. With NO_ID as the inflated id, the inflated view keeps the id from its own layout,
		// which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// All control buttons route to onClick. Play and pause are cached because
		// updatePlayPauseButtons toggles their visibility.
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
		// Resolved once; a value that is already set stays.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		boolean restoringTrackInfo;
		// State from a previous instance. A pending track info item counts as showing info, and
		// together with showingTrackInfo it decides the max age given to loadPlaylist below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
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
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The launch extras are read only on first creation, so a recreated activity does not
		// auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// When the playlist manager is idle, the activity decides how to get its playlist. An
		// expandable playlist is loaded through the manager with a max age of 86400000 ms (one
		// day), or 0 when track info is being shown or restored, and arrives later through
		// PlaylistManagerReceiver. Otherwise the playlist is built at once from the resource
		// arrays and shown.
		if (!Audio119453_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119453_track_types, R.array.Audio119453_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id string as expandPlaylist, so both ways of building give a
				// playlist with one id.
				expander.id = "Audio119453/playlist_122";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio119453_track_files,
						R.array.Audio119453_track_titles, R.array.Audio119453_track_descriptions,
						R.array.Audio119453_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119453_track_types, R.array.Audio119453_track_files);
			}
			if (Audio119453_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Negative positions from the adapter are ignored; any other index is played through
	 * playTrackAt.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * An invalid position adds nothing. A null item gets a generic header and no track info entry.
	 * The sound and share entries are added in either case when their switches are on.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone option needs hasTelephony() to be true, the same check setAsRingtone repeats.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			contextMenu.add(ID_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			contextMenu.add(ID_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Records the pending operation, then makes sure external storage can be written. Without the
	 * permission it either explains first in a confirm dialog or asks at once, and the answer
	 * reaches onRequestPermissionsResult under the same code. With the permission it sets the
	 * sound right away and clears the pending state.
	 */
	private void checkRingtonePermission(int code, int itemId) {
		permissionRequestCode = code;
		permissionItemIndex = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored code, which equals the code argument
										// recorded above.
										ActivityCompat.requestPermissions(Audio119453.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
										break;
									default:
										// Declining the explanation drops the pending operation.
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
						);
			} else {
				ActivityCompat.requestPermissions(Audio119453.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		} else {
			// Maps the request code to a RingtoneManager type. Any other code sets nothing but
			// still clears the pending state.
			switch (code) {
				case SET_RINGTONE_PERMISSION_REQUEST:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_PERMISSION_REQUEST:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Handles the return from the write-settings screen. If the grant was given, the stored
	 * operation continues with the storage check; for example, a ringtone for position 4 resumes
	 * as checkRingtonePermission(1, 4). Otherwise the operation is dropped. super is called for
	 * every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					checkRingtonePermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist position that onCreateItemContextMenu set. A value of -1
		// marks an item that did not come from that menu.
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// The group id selects the action; see onCreateItemContextMenu.
		int id = menuItem.getGroupId();
		switch (id) {
			case ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						// The fetch itself starts in onPrepareDialog for dialog 3, which reads
						// this field.
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Each sound type first needs the write-settings grant and then the storage
			// permission. Without the first, the user is sent to the settings screen and the flow
			// resumes in onActivityResult.
			case ID_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case ID_SET_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case ID_SET_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						checkRingtonePermission(SET_ALARM_SOUND_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, itemId);
					}
				}
				break;
			case ID_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// The theme name is used only when buildNowPlayingText returns empty
							// text.
							String text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download, then play. A PLAY intent for the service is wrapped in a PendingIntent
			// that the cache service fires after the download. It also carries a PendingIntent
			// that loads the saved playlist file, so the service can rebuild the playlist. Each
			// PendingIntent gets its own IdGenerator request code, so it is not merged with
			// earlier ones. Live streams and items that are not downloadable are skipped.
			case ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int cacheRequestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = item.title;
						Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119453_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.ElraRia.extra.TITLE", itemTitle);
						}
						Intent playlistLoadIntent = Audio119453_PlaylistManager.createLoadIntent(this, "Audio119453_playlist.json");
						PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// The bound cache service is called directly. When it is not bound,
							// the same request is sent as a DOWNLOAD intent with auto-play set.
							if (audioCacheService != null) {
								audioCacheService.downloadWithOptions(item.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case ID_PLAY_NOW:
			case ID_MAKE_CURRENT_TRACK:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds. Otherwise the entry does nothing.
			case ID_PAUSE_TRACK:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case ID_STOP_TRACK:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Plain download without auto-play, through the bound service if there is one and
			// otherwise through a DOWNLOAD intent.
			case ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
							intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case ID_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case ID_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Resets a track's position. For the service's current track the player seeks to 0 and
			// the stored position is zeroed. For any other track only the cache position is
			// zeroed, which needs the cache service. The list is redrawn only when something
			// changed.
			case ID_RESET_TRACK:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group returns true, even when its action was skipped.
		return true;
	}

	/**
	 * Compares playlists only, so it is true whether the service is playing, paused or stopped, as
	 * long as it holds this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stores the pending operation and asks the user to open the system write-settings screen for
	 * this app; the result returns through onActivityResult with code 50. Declining or cancelling
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int code, final int itemId) {
		permissionRequestCode = code;
		permissionItemIndex = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ElraRia"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				}
				);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * so the service has it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ElraRia.Audio119453.PlaylistManager.action.SAVE", null, this, Audio119453_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119453_playlist.json");
		Audio119453_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is not older than the given age. The
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long max_age_millisecs) {
		Intent intent = new Intent("com.ElraRia.Audio119453.PlaylistManager.action.LOAD", null, this, Audio119453_PlaylistManager.class);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119453_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service. A playlist carrying
	 * the id, source, shuffle mode, repeat mode and owner is placed in the manager's static slot,
	 * and the intent names the resource arrays and asks the manager to save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED, which also stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ElraRia.Audio119453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119453_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio119453/playlist_122";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist managerPlaylist = expander.build();

		Audio119453_PlaylistManager.setLoadedPlaylist(managerPlaylist);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119453_track_files);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119453_track_titles);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119453_track_descriptions);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119453_track_types);
		intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119453_playlist.json");
		intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * True for a non-null uri that differs from lastBadUrl. Null always gives false.
	 */
	private boolean isNewUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Called with the info result. The task and the pending item are cleared at once, and the
	 * dialog swap is posted to the handler: the progress dialog is removed and the info dialog is
	 * shown with fields built from the result. For a result with song title "News" on item
	 * "Radio", the title becomes "Radio", two line separators, then "News". A non-zero status
	 * selects the online text.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					// A null result, or the object returned by DownloadResult.empty() (compared by
					// reference), shows only the item title.
					if (result == null || result == DownloadResult.empty()) {		// No track info
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {	// Show some track info
						String nl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// The stream figures are joined with the platform line separator in a
						// fixed order: status, current and unique listeners, peak, maximum, then
						// bitrate.
						trackInfoShoutcast = status + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Ignores null or empty text. One Toast is created and then reused, so each call sets new text
	 * on the same toast.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage == null || toastMessage.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}

	/**
	 * Sequential, and any value not listed, uses the shuffle icon in the secondary colour. Shuffle
	 * keeps the current icon and turns it to the primary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Off uses the repeat icon in the secondary colour. One-track switches to the repeat-one icon
	 * and all-tracks to the repeat icon, both in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				default:
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * getSavedShuffleMode returns SEQUENTIAL when no value is stored, so the playlist, service and
	 * default fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Uses the same order as getShuffleMode: the saved value, which defaults to OFF, then the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The modes live in this named preferences file, separate from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Enum valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			String m = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(m);
		}

		return null;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			String m = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(m);
		}

		return null;
	}

	/**
	 * Sets the mode on our playlist and on the service's, shuffling ours when turning shuffle on.
	 * The service's playlist is also shuffled only when it does not match ours, so a matching
	 * playlist is not shuffled twice. The mode is then drawn, stored under PLAYLIST_MODE and
	 * announced by toast when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.matches(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefs = sharedPreferences.edit();
			if (prefs != null) {
				prefs.putString("PLAYLIST_MODE", shuffleMode.name());
				prefs.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to the service and to our playlist, redraws the indicator, stores the mode
	 * under REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefs = sharedPreferences.edit();
			if (prefs != null) {
				prefs.putString("REPEAT_MODE", repeatMode.name());
				prefs.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Yes and No share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.yes, onClick).setNegativeButton(android.R.string.no, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then restores the saved scroll row.
	 * When the service is bound, a pending auto-play runs only if the service is stopped, or
	 * paused on a different playlist, so a session on this playlist is not interrupted.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119453));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// Consumed even when playback was not started. For example, with the service
				// paused on this same playlist, track 3 is not started and autoPlayTrack still
				// becomes -1.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, the method returns before clearing pendingAutoPlay.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist no longer matches ours but is the same list as newPlaylist,
		// the service's position is carried over. Its current index is used if newPlaylist holds
		// the item the service is playing there. Otherwise the playing item is looked up in
		// newPlaylist, first as an item and then by uri. An index that is not valid in newPlaylist leaves its
		// current index as it was.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied from the service whenever the service holds a
				// playlist, whether or not its position was carried over.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service holds no playlist, one matching ours, or the same list as
			// newPlaylist; the service then takes newPlaylist with start position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Hands the item, the playlist folder and the sound type to SetRingtoneService, which does the
	 * work and broadcasts its result to SetRingtoneReceiver. Each failed check shows its own toast
	 * instead.
	 */
	private void setAsRingtone(int itemId, int id) {

		// Setting a sound requires mounted external storage and a valid, non-live item. The
		// ringtone type additionally requires hasTelephony() to be true, while notification and alarm
		// sounds do not.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An out-of-range position yields a null item and the generic error toast.
				final AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(id));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || id != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						ringtoneServiceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneServiceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneServiceIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", id);
						startService(ringtoneServiceIntent);
					} else {
						int message = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(id));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached; onStop does not clear it.
	 */
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Passing -1 derives the primary colour from the toolbar theme's primary text colour; any
	 * other value is used as it is. The secondary colour is derived from the toolbar theme with
	 * the primary colour passed in. When the theme attribute resolves to 0, the primary keeps its
	 * previous value and the secondary equals it. Buttons, title and times take the primary
	 * colour; the shuffle and repeat indicators take the secondary.
	 */
	private void applyThemeColors(int primaryDark) {
		if (primaryDark == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = primaryDark;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved state keeps the latest
	 * text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Moves the current index first, so even without a service the list marks the chosen row.
	 * Playback needs an adapter item at that index and a service. The service then takes this
	 * playlist and a play intent with the index is started. If the service is not bound, the same
	 * intent binds it and onServiceConnected updates the controls; otherwise they are updated
	 * here.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
		startService(playIntent);
		// Dropping the cached view makes updatePlayerControls take the service's now-playing text,
		// since its title check includes trackTitleView == null.
		trackTitleView = null;
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerControls();
		}
	}

	/**
	 * Keeps the share item as an always-shown action when enabled, and the refresh item only when
	 * needRefreshAction is set. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			if (shareMenuEnabled) {
				MenuItem share = menu.findItem(R.id.share);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (share != null) {
						share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						share.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			} else {
				menu.removeItem(R.id.share);
			}
			if (needRefreshAction) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (progressPending) {
					startRefreshAnimation();
				}
			} else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
			return super.onCreateOptionsMenu(menu);
		}
	}

	/**
	 * Checks the sub-menu entries that match the current shuffle and repeat modes, read through
	 * getShuffleMode and getRepeatMode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// handled stays false for the shuffle entries and for repeat entries without a playlist,
		// so super.onOptionsItemSelected also receives them.
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				handled = true;
				// The scroll row is saved before the playlist is rebuilt, so refreshPlaylistView
				// can return to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.share:
				handled = true;
				// Prefers the service's now-playing text unless it is the no_track text, then adds
				// the uri for a remote item. Without a service track, the playlist's current item
				// is used. An empty result falls back to the theme name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
		}
		return (handled || super.onOptionsItemSelected(menuItem));
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
	 * indeterminate progress dialog whose cancel aborts the running fetch and forgets the pending
	 * item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, made of a heading, a divider and a text, is shown only when its text is
		// non-empty and is GONE otherwise. An empty title shows the track_has_no_title text
		// instead.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved scroll offset is applied after the dialog has laid
						// out its content.
						scrollView.post(new Runnable() {

							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio119453.this.trackInfoScrollY);
							}
						});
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
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item: stream figures for live streams,
			// tags read from the asset file for assets, and tags read from the remote uri
			// otherwise. Every path ends in dialog 2, or in a toast when there is no item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {	// Live SHOUTcast stream
					// For a live stream, a fetch is made only when the uri differs from
					// lastBadUrl. A repeat of that uri shows the dialog with no stream info.
					if (isNewUrl(item.uri)) {
						pendingTrackInfoItem = item;
						Downloader.DownloadListener listener = new Downloader.DownloadListener() {

							@Override
							public final void onDownloaded(DownloadResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public final void onError(String url, int code) {
								// An unreachable server (-1) or a malformed URL (-3) is kept, so
								// that stream is not asked again.
								if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
									lastBadUrl = url;
								}
							}
						};
						Downloader downloader = new Downloader(listener);
						trackInfoTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(TrackInfo trackInfo) {
						// Dialog 3 goes before dialog 2 shows. Without tags (null) the artist, album and year
						// are cleared.
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are opened relative to the playlist folder when it is set: folder
						// "audio" and uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							// The title and description alone are shown from a post, after
							// showDialog(3) has finished showing the dialog.
							handler.post(new Runnable() {

								@Override
								public final void run() {
									showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
					}
				} else {
					// Remote items are read from their uri in the background, and the listener
					// above shows the result.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.uri });
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio119453.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands our playlist to the service and starts its current index, or index 0 without
		// a playlist. Nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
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
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Looks up the seek bar afresh, since onStop clears it. When the service holds our playlist,
	 * the bar is enabled, sized to the track duration and set to the position, and the updater is
	 * scheduled while playing. A listener is attached that seeks only on user drags while the
	 * service still holds our playlist. Otherwise everything resets to 0:00 with the no_track
	 * title, and the blinking stops.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced by the service's text only when no view is cached, nothing
				// is stored yet, or the no_track text is shown, so an error or status text is
				// kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			startTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Stops the blinking of the current time and leaves it visible
	private void startTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only when playback is active or preparing and the service holds our playlist;
	 * play shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlayingOrPreparing) {
		boolean isCurrentPlaylist = (isPlayingOrPreparing && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A colour of -1 leaves the control bar background unchanged. The colours are reapplied from
	 * primaryDark either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int primaryDark) {
		if(color != -1) {
			toolbarColor = color;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryDark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, binds the cache service,
	 * and registers the three local receivers, each only if it is not already registered. onStop
	 * undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Use LocalBroadcastManager to ignore broadcasts from other apps
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
			filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElraRia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElraRia.Audio119453.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The controls are drawn now with whatever service state is known, and onServiceConnected
		// redraws them after the bind.
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services and unregisters the receivers. The cached
	 * title view and seek bar are dropped so they are looked up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio119453_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Don't keep the service bound longer than is necessary
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		trackTitleView = null;
		seekBar = null;
		startTitleBlink();
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the framework destroys
	 * the activity.
	 */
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

	/**
	 * Stores the visible list row on every pause, so restoreListPosition can return to it.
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info state and the control flags that onCreate reads back. The dialog scroll
	 * offset is read live from its scroll view only while the dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Runs the stored sound operation for the stored position when the first permission result is
	 * a grant. Every outcome, including refusal or an unknown code, clears the pending state.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
		switch (permissionCode) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what happens on return.
	 * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status leaves
	 * the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio119453_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to the controls, but only while the service holds this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts unless this activity's playlist is the one in the service
				return;
			}

			if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
				intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					// A pause leaves the play button shown and starts the time view blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// On stop, the bar and the time reset, and the title is blanked unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change, so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped and a real title is
				// shown, incoming text blanks the title.
				String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces ours, takes
	 * the saved modes, is synced into the service and is shown. A failed load falls back to
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced, so it tells whether the service held
				// nothing or the old playlist. In that case the new playlist is handed to the
				// service after syncing.
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio119453_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back through savePlaylist.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				return;
			} else if ("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} else if ("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio119453_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			} else if ("com.ElraRia.Audio119453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.ElraRia.Audio119453.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with playback. For each
	 * playlist item the cache knows, a cached flag without its file is cleared. A DOWNLOADED
	 * record that is not flagged cached is flagged when its file exists, or reset to NONE when it
	 * does not. The task returns whether anything changed, and onPostExecute then redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio119453 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist == null || activity.audioCacheService == null) {
				return false;
			}
			boolean syncNeeded = false;
			boolean downloadAllowed = NetworkState.isDownloadAllowed();
			boolean isCurrentPlaylist = false;
			// With a service, QUEUED items are downloaded again when downloads are allowed, and a
			// PLAYING or STREAMING record that is not the service's current item becomes STOPPED.
			// The current item is marked STREAMING, PLAYING or PAUSED from the live service state.
			if (audioService != null) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For a playlist the service does not hold, items are compared with
				// AudioItem.empty() instead of the service's current item.
				AudioItem audioServiceItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
				int count = playlist.size();
				// isCancelled is checked before each item, so the cancel in onStop ends the pass
				// between items.
				for (int index = 0; index < count && !isCancelled(); index++) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						String itemUri = playlistItem.uri;
						boolean isCurrent = playlistItem.matches(audioServiceItem);
						if (activity.audioCacheService.isItemDownloaded(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.cached) {
								boolean isLocal = false;
								// The file is checked on any network, so a kept item loses its
								// keep flag only when its file is missing.
								if (activity.audioCacheService != null) {
									String cacheItemPath = cacheItem.fileName;
									if (cacheItemPath != null && cacheItemPath.length() > 0) {
										String audioPath = activity.audioCacheService.getItemPath(cacheItemPath);
										isLocal |= new File(audioPath).exists();
									}
								}
								if (!isLocal) {
									activity.audioCacheService.setItemCached(itemUri, false);
									syncNeeded = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isLocal = false;
									if (activity.audioCacheService != null) {
										String cacheItemPath = cacheItem.fileName;
										if (cacheItemPath != null && cacheItemPath.length() > 0) {
											String audioPath = activity.audioCacheService.getItemPath(cacheItemPath);
											isLocal |= new File(audioPath).exists();
										}
									}
									if (isLocal) {
										activity.audioCacheService.setItemCached(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									syncNeeded = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(playlistItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								syncNeeded = true;
							}
						}
						if (isCurrentPlaylist && isCurrent) {
							if (audioService.isPlaying()) {
								activity.audioCacheService.setItemStatus(itemUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								syncNeeded = true;
							} else if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
								syncNeeded = true;
							}
						}
					}
				}
			} else {
				int count = playlist.size();
				for (int index = 0; index < count && !isCancelled(); index++) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						String itemUri = playlistItem.uri;
						if (activity.audioCacheService.isItemDownloaded(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.cached) {
								boolean isLocal = false;
								if (activity.audioCacheService != null) {
									String cacheItemPath = cacheItem.fileName;
									if (cacheItemPath != null && cacheItemPath.length() > 0) {
										String audioPath = activity.audioCacheService.getItemPath(cacheItemPath);
										isLocal |= new File(audioPath).exists();
									}
								}
								if (!isLocal) {
									activity.audioCacheService.setItemCached(itemUri, false);
								} else {
									continue;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isLocal = false;
									if (activity.audioCacheService != null) {
										String cacheItemPath = cacheItem.fileName;
										if (cacheItemPath != null && cacheItemPath.length() > 0) {
											String audioPath = activity.audioCacheService.getItemPath(cacheItemPath);
											isLocal |= new File(audioPath).exists();
										}
									}
									if (isLocal) {
										activity.audioCacheService.setItemCached(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
							}
							syncNeeded = true;
						}
					}
				}
			}
			return syncNeeded;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is the Boolean from doInBackground. A cancelled task, or a pass with no
		 * change, skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean syncNeeded = (Boolean) result;
			if (isCancelled() || !syncNeeded) {
				return;
			}
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
