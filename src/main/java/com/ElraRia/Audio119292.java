/*
 * Shows one audio playlist, built from resource arrays, as a list with transport controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onStart binds both services and registers local broadcast receivers for playback state, ringtone
 * results and playlist manager events, and onStop unbinds and unregisters them again; the
 * connections and receivers push service state into the seek bar, title, buttons and list. A
 * playlist that needs expanding is loaded, expanded and saved by Audio119292_PlaylistManager,
 * whose broadcasts hand the new list back to be reconciled with the service's list; any other
 * playlist is built directly in onCreate. Shuffle and repeat modes are kept in shared preferences
 * and applied to both the local and the service playlist. Long-pressing a track offers track info
 * fetched into a dialog, sharing, caching actions, and setting the track as ringtone, notification
 * or alarm sound after the needed permission steps.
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
 * The activity itself is the click listener for the control buttons and both listeners of its
 * PlaylistAdapter, which is why refreshList passes this three times when it creates the adapter.
 */
public class Audio119292 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
// ------------------------------------------------------------------------------------
//
// Constants
//
// ------------------------------------------------------------------------------------

  private static final int DIALOG_ID_TRACK_INFO =             2;
  /**
   * Ids for the two managed dialogs built in onCreateDialog: preparing dialog 3 starts the info
   * fetch in onPrepareDialog, and dialog 2 later shows what the fetch collected.
   */
  private static final int DIALOG_ID_GETTING_TRACK_INFO =     3;

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the MAX_AGE_MILLISECS extra of loadPlaylist;
   * onCreate passes 0 instead when the track info dialog is showing or pending after recreation.
   */
  private static final long ONE_DAY = 86400000L;

  /**
   * The same file name goes to the load, expand and save requests and to the load intent built for
   * cache-and-play, so all of them address one stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio119292_playlist.json";

  /**
   * Separate shared preferences file holding the shuffle and repeat modes; the list position uses
   * the activity's own getPreferences store instead.
   */
  private static final String PREF_FILENAME = "com.ElraRia.AudioActivity";

  /**
   * Written together by saveListPosition into the getPreferences store; within this class only
   * PREF_LIST_INDEX is read back, by restoreListPosition.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Both values are stored as enum names and parsed back with valueOf, so renaming an enum
   * constant changes what a stored value maps to.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * Each request code doubles as the sound kind: it is kept in pendingType, passed to
   * requestPermissions, and mapped to a RingtoneManager type in requestSaveWithPermission and
   * onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_SET_ALARM = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult resumes the pending sound
   * request when it sees this code.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Context menu entries carry the action in their group id and the playlist position in their
   * item id, which is how onContextItemSelected recovers both from one MenuItem.
   */
  private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int AUDIO_CONTEXT_MENU_GROUP_INFO = 6;
  private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
  private static final int AUDIO_CONTEXT_MENU_GROUP_CACHE_ITEM = 12;
  private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_CACHE_ITEM = 13;
  private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_ITEM = 14;
  private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 15;
  private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
  private static final int AUDIO_CONTEXT_MENU_GROUP_RESET_POSITION = 18;
  private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE_ITEM = 19;

// ------------------------------------------------------------------------------------
//
// Fields
//
// ------------------------------------------------------------------------------------

  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by all instances; isParentReachable delegates to it.
   */
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  /**
   * Swatch color from onToolbarSwatchReady, also used as the background of the music controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; saved as
   * "StatusText" and compared with the no_track string to decide whether to overwrite the title.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy; most player actions
   * check it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service connection until onStop unbinds it or the service disconnects;
   * onStart binds again only while it is false.
   */
  private boolean cacheBound;
  /**
   * Used directly for downloads, deletes and position resets when bound; when null, several
   * context actions fall back to sending intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background reconciliation task started after the cache service connects and cancelled in
   * onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to fill the
   * fields and read the scroll position.
   */
  private View trackInfoView;

  /**
   * Values shown by the track info dialog, filled by fillTrackInfo or the tag listener and written
   * to and read from the saved bundle so the dialog content survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; it must be set before showing the preparing dialog, is saved
   * as a parcelable and makes onCreate treat the info dialog as showing.
   */
  AudioItem pendingInfoItem;
  /**
   * Running fetch task of one of three kinds, kept so it can be cancelled from the preparing
   * dialog or in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Compared in isNewUrl; saved and restored under the key "LastBad7Html", which must be spelled
   * the same in both places.
   */
  volatile String lastBadUrl;

  /**
   * True when the resource arrays need the playlist manager; controls the refresh action, saving
   * in onStop and reloading in onRestart. Saved as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList starts track 0, provided no explicit
   * auto-play track is pending.
   */
  private boolean autoPlayPending;
  /**
   * Set while the activity hands over a non-configuration instance and reset in onPause.
   */
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh action item, null until the options menu exists or when the refresh action was
   * removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * True while a refresh spinner is wanted but the menu item is not there yet; onCreateOptionsMenu
   * starts the spinner then. Saved as "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True from showing the info dialog until it is dismissed by OK or cancel; decides whether
   * onPrepareDialog fills it and whether the scroll position is saved.
   */
  boolean showingTrackInfo;
  /**
   * Current playlist; replaced by the service's copy in onServiceConnected or by the manager's
   * list in PlaylistManagerReceiver, so other code must not hold on to an old reference.
   */
  private Playlist playlist;
  private PlaylistLoader playlistLoader;
  /**
   * Views are looked up lazily and cached; titleView and seekBar are cleared in onStop so they are
   * looked up again afterwards.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 marks the theme as not yet resolved; onCreate resolves it once.
   */
  int themeId = -1;
  /**
   * -1 means no request pending; otherwise they carry a sound request across the rationale dialog,
   * the permission prompt and the write-settings screen.
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single toast is reused so a new text replaces the one still showing instead of queuing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Initial values are replaced by applyToolbarColors in onCreate; active tints the transport
   * controls and times, inactive the shuffle and repeat indicators when off.
   */
  private int activeIconColor = -536870913;
  private int inactiveIconColor = -536870913;
  /**
   * serviceBound is set by onServiceConnected; bindRequested stops onStart from binding a second
   * time before that callback arrives. onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Feature switches for the context menu entries and the share action; each is checked both when
   * building the menu and when handling the choice.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on every blinker tick so the current time view alternates between visible and hidden.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that created it and can touch
   * dialogs and views.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, -1 for none; consumed once by onServiceConnected
   * or refreshList.
   */
  private int autoPlayTrack = -1;

// ------------------------------------------------------------------------------------
//
// Service connections
//
// ------------------------------------------------------------------------------------

  private ServiceConnection playerConnection = new ServiceConnection()
  {
  // Runs when the bind from onStart or playTrack completes; it is the point where the local and
  // service playlists are reconciled and pending auto-play runs.
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
    {
    // ServiceBinder hands the service out through serviceRef, so audioService may be null if that
    // reference is empty; the following code checks for that.
    audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
    serviceBound = true;

    refreshPlaybackUi();

    // A paused service on this same playlist makes the current time blink to signal the paused
    // state.
    if (audioService != null && isPlayingCurrent()
        && audioService.getState() == AudioService.PlaybackState.Paused)
      {
      if (titleBlinker != null)
        titleBlinker.start();
      }

    // If the service already holds a non-empty list that isSamePlaylist accepts, this activity
    // adopts the service's copy so index and state follow playback; a non-empty different list is
    // left alone.
    if (playlist != null && audioService != null)
      {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
        // Same playlist in the service: adopt the service's copy.

        if (playlist.isSamePlaylist(servicePlaylist))
          {
          // The adapter gets the same object so the list shows the service's current track.
          playlist = servicePlaylist;

          // Every handover to the service resets startPosition to 0 and turns auto-advance off.
          // playTrack and the pause, stop and reset-position menu actions follow the same pattern.
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
          }
        }
      else
        {
        // The service had no list or an empty one, so it receives this activity's list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        }

      // The intent's track wins over autoPlayPending; both are cleared so auto-play runs once per
      // creation.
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

    // Indicators are refreshed here because getShuffleMode and getRepeatMode may fall back to
    // values that only exist once the service is known.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
    }

  @Override
  public final void onServiceDisconnected(ComponentName name)
    {
    // Only the flag is cleared; audioService keeps its last reference until onDestroy.
    serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
    {
    // Same binder unwrapping as the player connection; this one dereferences cacheService straight
    // away.
    cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
    cacheBound = true;
    // The cache files are set up before the sync task starts, because the task reads the cache
    // service state for every item.
    cacheService.setCurrentFile("audio_cache.dat");
    cacheService.mergeAndDeleteCache("Audio119292_cache.dat");
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = Audio119292.this;
    // The activity reference is set before execute, since doInBackground reads the playlist,
    // services and cache through it.
    cacheSyncTask.execute();
    }

  @Override
  public final void onServiceDisconnected(ComponentName name)
    {
    // Dropping the loader reference here means a later reconnect starts without one.
    cacheBound = false;
    playlistLoader = null;
    }
  };

// ------------------------------------------------------------------------------------
//
// Current time blinker
//
// ------------------------------------------------------------------------------------

  private Blinker titleBlinker = new Blinker(new Runnable()
    {
    // Each tick shows the current time view if the flag is true and hides it otherwise, then flips
    // the flag, so visibility alternates per tick.
    @Override
    public final void run()
      {
      if (currentTimeView != null)
        {
        if (titleBlinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        titleBlinkVisible = !titleBlinkVisible;
        }
      }
    });

  /**
   * Keeps seek bar and time label in step while playing, rescheduling itself every 1000 ms.
   */
  private Runnable progressUpdater = new Runnable()
    {
    @Override
    public final void run()
      {
      if (audioService != null)
        {
        if (seekBar != null)
          {
          // A position of -1 means the service has none; the bar then gets -1 and the label
          // "0:00".
          int pos = audioService.getPosition();

          if (pos != -1)
            {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
            }
          else
            {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
            }

          // The loop stops once the service is not playing; it also stops after onStop, because
          // seekBar is null then.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };

// ------------------------------------------------------------------------------------
//
// Activity properties
//
// ------------------------------------------------------------------------------------

  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio119292_activity_title);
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
    // The "material" tag is passed to the shared checker, which decides whether the parent
    // activity can be reached.
    return parentChecker.isReachable(this, "material");
    }

  @Override
  protected boolean isToolbarEnabled()
    {
    return true;
    }

  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

// ------------------------------------------------------------------------------------
//
// Activity and component lifecycle methods
//
// ------------------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    // Sets up views, restores the dialog and refresh state, then either builds the playlist
    // directly or asks the playlist manager for it, depending on whether the manager is busy and
    // whether the list is expandable.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio119292_activity_title);

    // The controls live in a ViewStub; when inflation yields nothing the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    if (stub != null)
      {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id set in its own layout instead of overriding it.
      stub.setInflatedId(ViewStub.NO_ID);

      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
      }

    // Each control button routes its clicks to onClick, which tells them apart by view id; missing
    // buttons are skipped.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);

    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size, so
    // it can skip relayout of itself.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; the theme id later supplies the app name for share texts.
    if (themeId == -1)
      themeId = ThemeResolver.resolve(this);

    // True if the track info dialog is showing or being prepared.

    boolean showingInfo;

    // Restores the track info dialog state, refresh flags and title from a previous instance.
    if (savedInstanceState != null)
      {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      // A fetch that was in progress counts as showing info, so the playlist is loaded with age 0
      // below.
      if (pendingInfoItem != null)
        showingInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      // The title is set from the saved text before the service connects, so it does not blank
      // out.
      if (statusText != null)
        setTrackTitle(statusText);

      // A spinner that was running is recorded as wanted, so onCreateOptionsMenu restarts it.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
    else
      showingInfo = false;

    Intent intent = getIntent();

    // Extras are read only on a fresh start, so recreating the activity does not repeat the
    // auto-play.
    if (intent != null && savedInstanceState == null)
      {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
      }

    // Cleared here and set nowhere else in this class, so only the intent's track triggers
    // auto-play from this path.
    autoPlayPending = false;

    // When the manager is idle the playlist is requested or built now; when it is already loading
    // or expanding, its broadcast will deliver the list later.
    if (!Audio119292_PlaylistManager.isLoadingOrExpanding(this))
      {
      // Decided from the track types and files arrays; an expandable list is delegated to the
      // manager service.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio119292_track_types, R.array.Audio119292_track_files);

      if (playlistExpandable)
        {
        needRefreshAction = true;
        // Example: a fresh start with no dialog loads with max age ONE_DAY; after recreation with
        // the info dialog open, age 0 is passed.
        loadPlaylist(!showingTrackInfo && !showingInfo ? ONE_DAY : 0L);
        }
      else
        {
        // Build the playlist straight from the resource item lists.

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This id matches the one used by expandPlaylist, so both routes produce lists with the
        // same id.
        builder.id = "Audio119292/playlist_28";

        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
            R.array.Audio119292_track_files,
            R.array.Audio119292_track_titles,
            R.array.Audio119292_track_descriptions,
            R.array.Audio119292_track_types);

        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();

        playlist = tracksBuilder.build();

        // With the list built synchronously, the adapter can be created at once.
        refreshList();
        }
      }
    else
      {
      // The manager is busy, so only the flags are settled; on recreation the saved flags from the
      // bundle are kept instead.
      if (savedInstanceState == null)
        {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio119292_track_types, R.array.Audio119292_track_files);
        }

      // An expansion already under way shows the spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING
      // status stops it.
      if (Audio119292_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
      }

    // Volume keys then adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this,
      (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    // Rotation at creation time, kept in displayRotation.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      displayRotation = display.getRotation();

    // -1 means no swatch yet, so the toolbar theme's text color is used until onToolbarSwatchReady
    // delivers one.
    applyToolbarColors(-1);
    }

  // -----------------------------------------------------------------------

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    }

  // -----------------------------------------------------------------------

  @Override
  public void onDelayedAdLoad()
    {
    super.onDelayedAdLoad();
    // Loads the content ad again when the base class asks for a delayed load.
    AdLoader.loadAd(this,
      (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

  // ------------------------------------------------------------------------------------

  @Override
  public void onStart()
    {
    super.onStart();

    // Re-read on every start so a changed player preference takes effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested guards against a second bind while the first is pending; the start action and
    // PLAYER_TYPE 0 travel in the bind intent.
    if (!serviceBound && !bindRequested)
      {
      bindRequested = true;

      Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
          AudioService.class);

      intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    // The cache service is bound on every start it is not already bound for; its connection
    // callback starts the sync task.
    if (!cacheBound)
      {
      bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

    // Receivers are registered with LocalBroadcastManager only when null, so a repeated onStart
    // cannot register them twice; onStop unregisters and nulls them.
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
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

    // The ringtone receiver listens for the result and error actions of SetRingtoneService.
    if (ringtoneReceiver == null)
      {
      IntentFilter filter = new IntentFilter(
          "com.ElraRia.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.ElraRia.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }

    // Covers all five playlist manager results; LOADED, NOT_LOADED, EXPANDED and ERROR drive the
    // list and spinner.
    if (playlistReceiver == null)
      {
      IntentFilter filter = new IntentFilter(
          "com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ElraRia.Audio119292.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }

    // Shows the last known state now; the service connection calls this again once the service is
    // known.
    refreshPlaybackUi();
    }

  // ------------------------------------------------------------------------------------

  @Override
  public void onResume()
    {
    super.onResume();
    }

  // -----------------------------------------------------------------------

  @Override
  public void onPause()
    {
    // The list position is persisted on every pause so a later creation can scroll back to it.
    super.onPause();

    saveListPosition();

    // Reset here and set again by onRetainCustomNonConfigurationInstance when a configuration
    // change follows.
    retainingConfig = false;
    }

  // -----------------------------------------------------------------------

  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    // Marks that a non-configuration instance is being handed over.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
    }

  // -----------------------------------------------------------------------

  @Override
  public void onStop()
    {
    // Tears down what onStart set up: saves an expandable list, cancels the sync task, unbinds
    // both services, unregisters the three receivers and stops blinking and spinning.
    super.onStop();

    // The save is skipped while the manager is still saving or expanding.
    if (playlistExpandable && !Audio119292_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // cancel(true) also interrupts the background thread; the task's loops test isCancelled on
    // every item.
    if (cacheSyncTask != null)
      {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
      }

    // The bind flags are reset so the next onStart binds again.
    if (serviceBound)
      {
      unbindService(playerConnection);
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

    // Clearing seekBar ends the progressUpdater loop, which checks it for null before
    // rescheduling.
    titleView = null;
    seekBar = null;

    if (titleBlinker != null)
      {
      titleBlinker.stop();
      }
    stopRefreshAnimation();
    }

  // -----------------------------------------------------------------------

  @Override
  public void onDestroy()
    {
    // The info task is cancelled here rather than in onStop, so a fetch can finish while the
    // activity is only stopped.
    if (infoTask != null)
      {
      infoTask.cancel(true);
      infoTask = null;
      }

    // Cleared so onSaveInstanceState no longer reports a fetch in progress.
    pendingInfoItem = null;
    audioService = null;

    super.onDestroy();
    }

  // -----------------------------------------------------------------------

  @Override
  protected void onRestart()
    {
    // On a return to an expandable playlist, the manager status decides whether the list is
    // expanded again or reloaded.
    super.onRestart();

    if (playlistExpandable)
      {
      // Resets the ad loader before the list is refreshed.
      AdLoader.reset();

      PlaylistStatus status = Audio119292_PlaylistManager.getStatus(this);

      // EXPANDED starts a new expansion; SAVED reloads the saved file with the one-day age; other
      // statuses do nothing.
      if (status == PlaylistStatus.EXPANDED)
        {
        expandPlaylist();
        return;
        }

      if (status == PlaylistStatus.SAVED)
        loadPlaylist(ONE_DAY);
      }
    }

  // -----------------------------------------------------------------------

  @Override
  public void onBackPressed()
    {
    super.onBackPressed();
    }

  // -----------------------------------------------------------------------

  @Override
  protected void onUserLeaveHint()
    {
    }

  // -----------------------------------------------------------------------

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    // -1 means no swatch; otherwise the swatch color also becomes the background of the controls.
    if (swatchColor != -1)
      {
      toolbarColor = swatchColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
      }

    // The text color is passed on so icons and labels stay readable on the swatch.
    applyToolbarColors(textColor);
    }

// ------------------------------------------------------------------------------------
//
// Menu handling
//
// ------------------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    // Builds the options menu from the flags: share is pinned to the action bar or removed, and
    // refresh is kept only when needRefreshAction is set.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled)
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
      menu.removeItem(R.id.share);

    // The refresh item is captured for the spinner; a spinner requested before the menu existed is
    // started now.
    if (needRefreshAction)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshSpinning)
        startRefreshAnimation();
      }
    else
      {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }

    return super.onCreateOptionsMenu(menu);
    }

  // -----------------------------------------------------------------------

  private void startRefreshAnimation()
    {
    // Shows a ProgressBar as the refresh item's action view; when the item does not exist yet,
    // refreshSpinning stays true so onCreateOptionsMenu can start it later.
    boolean pending;

    if (refreshMenuItem != null)
      {
      refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
      pending = false;
      }
    else
      pending = true;

    refreshSpinning = pending;
    }

  /**
   * Removes the spinner if the item exists and clears the pending flag either way.
   */
  private void stopRefreshAnimation()
    {
    if (refreshMenuItem != null)
      refreshMenuItem.setActionView(null);

    refreshSpinning = false;
    }

  // -----------------------------------------------------------------------

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
    {
    // Checks the submenu entries that match the current modes; any shuffle mode other than
    // SEQUENTIAL checks the on entry.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenuItem != null)
      {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();

      if (subMenu != null)
        {
        MenuItem checkItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
              R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (checkItem != null)
          checkItem.setChecked(true);
        }
      }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

    if (repeatMenuItem != null)
      {
      SubMenu subMenu = repeatMenuItem.getSubMenu();

      if (subMenu != null)
        {
        // OFF and any other value keep repeat_mode_off; ONE_TRACK and ALL_TRACKS map to their own
        // entries.
        Playlist.RepeatMode repeatMode = getRepeatMode();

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

        MenuItem checkItem = subMenu.findItem(itemId);

        if (checkItem != null)
          checkItem.setChecked(true);
        }
      }

    return super.onPrepareOptionsMenu(menu);
    }

  // -----------------------------------------------------------------------

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
    {
    // Unhandled items fall through to the base class through the final handled || super call.
    boolean handled;

    switch (item.getItemId())
      {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The scroll position is saved before the expansion replaces the list, so refreshList can
      // restore it.
      case R.id.refresh:
        {
        saveListPosition();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        handled = true;
        break;
        }

      // The repeat entries act only with a loaded playlist; without one the item goes to the base
      // class.
      case R.id.repeat_mode_all:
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

      // Builds the share text from the service's current track when it has one, otherwise from the
      // playlist's current item, otherwise from the app name.
      case R.id.share:
        {
        String content = "";

        // Example: now-playing text "Song A" on a remote item gives listening_to("Song A"), a
        // space and the item's uri; a no_track text adds only the uri.
        if (audioService != null && audioService.hasTrack())
          {
          String currentTitle = audioService.getNowPlayingText();

          if (currentTitle != null && currentTitle.length() > 0
              && !currentTitle.equals(getString(R.string.no_track)))
            content = getString(R.string.listening_to, currentTitle);

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.isRemote())
            {
            if (content.length() > 0)
              content += " ";

            content += currentItem.uri;
            }
          }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          content = describeItem(playlist.getCurrentItem());

        // Any empty content falls back to listening_to with the app name from the resolved theme.
        String text = content.length() == 0 ?
            getString(R.string.listening_to, ThemeResolver.getName(this, themeId)) : content;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;
        break;
        }

      // The shuffle entries change the mode but leave handled false, so the base class also sees
      // the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      // Stop goes to the service as a started-service intent with the service's own stop action.
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        handled = true;
        break;

      default:
        handled = false;
        break;
      }

    return handled || super.onOptionsItemSelected(item);
    }

  // -----------------------------------------------------------------------

  private String describeItem(AudioItem item)
    {
    // Formats an item for sharing; the result is always wrapped in listening_to, with empty
    // details when the item is null or has neither title nor uri.
    String details = "";

    if (item != null)
      {
      String title = item.title;

      if (title != null && title.length() > 0)
        {
        // Format: title (album, artist, year), leaving out the missing parts.

        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        // A part counts as present only when non-null and non-empty.
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Example: title "T", no album, artist "B", year "1999" gives "T (B, 1999)"; album "A" and
        // year "Y" give "T (A, Y)"; only a year gives "T (Y)".
        if (hasAlbum || hasArtist || hasYear)
          {
          String text = title + " (";

          if (hasAlbum)
            {
            text += album;

            if (hasArtist)
              text += ", " + artist;

            if (hasYear)
              text += ", " + year;
            }
          else if (!hasArtist)
            {
            if (hasYear)
              text += year;
            }
          else
            {
            text += artist;

            if (hasYear)
              text += ", " + year;
            }

          title = text + ")";
          }

        // Remote items append their uri after a space; an item without a title falls back to the
        // uri alone.
        if (item.isRemote())
          details = (title.length() > 0 ? title + " " : title) + item.uri;
        else
          details = title;
        }
      else if (item.uri != null && item.uri.length() > 0)
        details = item.uri;
      }

    return getString(R.string.listening_to, details);
    }

// ------------------------------------------------------------------------------------
//
// Restoring and persisting the list state.
//
// ------------------------------------------------------------------------------------

  private void restoreListPosition()
    {
    // Defaults to position 0 when nothing was saved.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences != null)
      {
      int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
      }
    }

  // -----------------------------------------------------------------------

  private void saveListPosition()
    {
    if (layoutManager != null)
      {
      // -1 means no item is fully visible, such as in an empty list; position 0 is stored then.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1)
        listIndex = 0;

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null)
        {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null)
          {
          editor.putInt(PREF_LIST_INDEX, listIndex);

          if (playlist != null)
            {
            // Playback state name and current index are stored next to the list position.
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
            }

          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
          }
        }
      }
    }

  // ------------------------------------------------------------------------------------

  private static String getEventPrefix()
    {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
    }

// ------------------------------------------------------------------------------------
//
// Player related code
//
// ------------------------------------------------------------------------------------

  private void refreshPlaybackUi()
    {
    // Two outcomes: with the service playing this playlist, the seek bar, times, title and buttons
    // reflect the service; otherwise everything resets to the no-track state. Nothing happens
    // without a seek bar view.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
      {
      if (audioService != null && isPlayingCurrent())
        {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
          {
          // The bar's maximum is the track duration, so progress values are positions in the same
          // unit.
          seekBar.setMax(audioService.getDuration());

          // The service's text replaces the title only when there is none yet or it still shows
          // no_track, so an error message from the service stays visible.
          if (titleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          int pos = audioService.getPosition();
          String timeString;

          if (pos != -1)
            {
            seekBar.setProgress(pos);
            timeString = TimeFormatter.format(pos);
            }
          else
            {
            seekBar.setProgress(0);
            timeString = "0:00";
            }

          setCurrentTime(timeString);

          int duration = audioService.getDuration();
          // A duration of -1 shows "0:00".
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          // Starts the once-per-second progress loop only while playing.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        else
          seekBar.setProgress(0);

        // Only user drags seek, and only while the service plays this playlist; the time label
        // follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener()
            {
            @Override
            public final void onProgressChanged(SeekBar bar,
                int progress, boolean fromUser)
              {
              if (fromUser && audioService != null)
                {
                if (isPlayingCurrent())
                  audioService.seekTo(progress);

                setCurrentTime(TimeFormatter.format(progress));
                }
              }

            @Override
            public final void onStartTrackingTouch(SeekBar bar)
              {
              }

            @Override
            public final void onStopTrackingTouch(SeekBar bar)
              {
              }
            });

        // The return skips the reset below when this playlist is the one playing.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
        }

      // Not playing this playlist: the bar is disabled and zeroed and the title shows no_track.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");

      // startTitleBlink stops any blinking and leaves the time visible.
      setTrackTitle(getString(R.string.no_track));
      startTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
        adapter.notifyDataSetChanged();
      }
    }

  // -----------------------------------------------------------------------

  private void resetSeekBar()
    {
    // Looks the bar up again if onStop cleared it.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);

    setCurrentTime("0:00");
    }

  // -----------------------------------------------------------------------

  private void setTrackTitle(String title)
    {
    // statusText is updated even without a view, so saved state and later comparisons see the
    // latest text.
    statusText = title;

    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(title);
    }

  // -----------------------------------------------------------------------

  private void setCurrentTime(String timeString)
    {
    // Looked up once and cached; the blinker toggles the same view.
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(timeString);
    }

  // -----------------------------------------------------------------------

  private void setTotalTime(String timeString)
    {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(timeString);
    }

  // -----------------------------------------------------------------------

  // Stops the current time blinking and leaves it visible.

  private void startTitleBlink()
    {
    if (titleBlinker != null && currentTimeView != null)
      {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  // -----------------------------------------------------------------------

  private void updatePlayPauseButtons(boolean playing)
    {
    // The pause button shows only when playing and the service's playlist is this one; otherwise
    // the play button shows. Example: another playlist playing shows play here.
    boolean isCurrent = (playing && isPlayingCurrent());

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
      {
      if (isCurrent)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
      }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
      {
      if (isCurrent)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
      }
    }

  // -----------------------------------------------------------------------

  private boolean isPlayingCurrent()
    {
    // True when the service's list is this playlist according to isSamePlaylist, whatever the
    // playback state.
    return (audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
    }

  // -----------------------------------------------------------------------

  private void playTrack(int trackIndex)
    {
    // The local index moves first, so the adapter and saved state show the chosen track even when
    // playback cannot start.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

    // Playback starts only when the adapter has an item at that index and the service is known.
    if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null)
      {
      // Every explicit play hands this list to the service with start position 0 and auto-advance
      // off.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());

      // The index travels in TRACK_INDEX; the service is started so playback outlives the binding.
      intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);

      startService(intent);

      // Forces setTrackTitle to look the view up again.
      titleView = null;

      // Without a binding the same intent is used to bind; onServiceConnected then refreshes the
      // UI, so the refresh below is skipped.
      if (!serviceBound)
        {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
        }

      refreshPlaybackUi();
      }
    }

// ------------------------------------------------------------------------------------
//
// Toasts
//
// ------------------------------------------------------------------------------------

  private void showToast(String text)
    {
    // Null or empty texts are ignored.
    if (text != null && text.length() > 0)
      {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null)
        {
        toast.setText(text);
        toast.show();
        }
      }
    }

// ------------------------------------------------------------------------------------
//
// Track info dialog
//
// ------------------------------------------------------------------------------------

  private void fillTrackInfo(AudioItem item, DownloadResult result)
    {
    // Fills the dialog fields for live streams; without a usable result only the title and
    // description are set.
    String statusInfo;

    // The result is compared by reference with DownloadResult.empty(), the marker used for streams
    // that were not fetched.
    if (result != null && result != DownloadResult.empty())
      {
      String nl = System.getProperty("line.separator");

      // A non-empty song title is appended after a blank line, using the system line separator.
      trackInfoTitle = result.getSongTitle().length() > 0 ?
          item.title + nl + nl + result.getSongTitle() : item.title;

      // Status block, one line each: online or offline from status != 0, current and unique
      // listeners, peak, maximum and bitrate.
      statusInfo =
          getString(result.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
          getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl +
          getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl +
          getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl +
          getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
      }
    else
      {
      trackInfoTitle = item.title;
      statusInfo = "";
      }

    // Artist, album and year are cleared because stream results carry none of them.
    trackInfoShoutcast = statusInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    }

  // -----------------------------------------------------------------------

  private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
    // Task and pending item are cleared at once, so a later cancel of the preparing dialog does
    // nothing.
    infoTask = null;
    pendingInfoItem = null;

    // The UI work is posted to the handler's thread: remove the preparing dialog, fill the fields,
    // reset scroll, mark showing, show.
    if (handler != null)
      handler.post(new Runnable()
        {
        @Override
        public final void run()
          {
          removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ID_TRACK_INFO);
          isNewUrl(item.uri);
          }
        });
    }

  // -----------------------------------------------------------------------

  private boolean isNewUrl(String url)
    {
    // True for any non-null value different from lastBadUrl; while lastBadUrl is null every
    // non-null value counts.
    return url != null && !url.equals(lastBadUrl);
    }

  // -----------------------------------------------------------------------

  @Override
  protected Dialog onCreateDialog(int id)
    {
    // Builds the two managed dialogs on first use; showDialog reuses them afterwards and
    // onPrepareDialog refreshes them every time.
    Dialog result;

    switch (id)
      {
      case DIALOG_ID_TRACK_INFO:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find its fields
        // and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        result = new AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
              {
              // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
              // the dialog.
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

      case DIALOG_ID_GETTING_TRACK_INFO:
        {
        // Indeterminate, as the fetch reports no progress.
        ProgressDialog dialog = new ProgressDialog(this);
        result = dialog;
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener()
              {
              @Override
              public final void onCancel(DialogInterface dialog)
                {
                // Cancelling stops the running fetch and forgets the item; removeDialog discards
                // the instance so the next request builds a new one.
                if (infoTask != null)
                  {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingInfoItem = null;

                  removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                  }
                }
              });
        break;
        }

      default:
        result = super.onCreateDialog(id);
        break;
      }

    return result;
    }

  // ------------------------------------------------------------------------------------

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
    {
    // Dialog 2 is filled from the stored fields; dialog 3 starts the fetch for pendingInfoItem.
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_ID_TRACK_INFO)
      {
      if (showingTrackInfo && trackInfoView != null)
        {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

        // An empty or missing title shows track_has_no_title.
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

        // Each section's heading, separator line and text are shown together only when its value
        // is non-empty, otherwise all three are hidden; album, year, stream status and description
        // repeat this pattern.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (artistText != null)
            {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (artistText != null)
            artistText.setVisibility(View.GONE);
          }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);

          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);

          if (albumText != null)
            {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);

          if (albumLine != null)
            albumLine.setVisibility(View.GONE);

          if (albumText != null)
            albumText.setVisibility(View.GONE);
          }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);

          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if (yearText != null)
            {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);

          if (yearLine != null)
            yearLine.setVisibility(View.GONE);

          if (yearText != null)
            yearText.setVisibility(View.GONE);
          }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if (shoutcastText != null)
            {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
            }
          }
        else
          {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
          }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (descriptionText != null)
            {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied only when a description is present.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
              {
              // Restore the scroll position once the dialog is laid out.

              scrollView.post(
                  new Runnable()
                  {
                  @Override
                  public final void run()
                    {
                    scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            // Returns after queuing the scroll; the same result as the return at the end.
            return;
            }
          }
        else
          {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
          }
        return;
        }
      }
    else if (id == DIALOG_ID_GETTING_TRACK_INFO)
      {
      // Preparing the progress dialog is what starts the fetch; the kind of task depends on the
      // item.
      final AudioItem item = pendingInfoItem;

      if (item != null)
        {
        // Live items fetch their URL unless it equals lastBadUrl; in that case the dialog shows
        // the item without stream data.
        if (item.type.isLiveStream())
          {
          // Live streams are asked for stream status through Downloader with the item's uri.
          if (isNewUrl(item.uri))
            {
            pendingInfoItem = item;

            // A successful download opens the info dialog through showTrackInfo.
            Downloader downloader = new Downloader(new Downloader.DownloadListener()
              {
              @Override
              public void onDownloaded(DownloadResult result)
                {
                showTrackInfo(item, result);
                }

              @Override
              public void onError(String url, int code)
                {
                // An unreachable server (-1) or a malformed URL (-3) is kept, so that stream is
                // not asked again.
                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION)
                  lastBadUrl = url;
                }
              });

            infoTask = downloader;
            downloader.execute(new String[] { item.uri });
            return;
            }

          // A live URL equal to lastBadUrl is not fetched again; the dialog opens with title and
          // description only.
          showTrackInfo(item, DownloadResult.empty());
          return;
          }

        // For other items, one tag listener serves both the asset and the remote task.
        pendingInfoItem = item;

        TrackInfoListener listener = new TrackInfoListener()
          {
          @Override
          public void onTrackInfo(TrackInfo trackInfo)
            {
            infoTask = null;
            pendingInfoItem = null;

            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

            // Without tags (null) the artist, album and year are cleared.
            trackInfoTitle = item.title;
            // Example: tags with artist "B" show only the artist section; a null result leaves all
            // three sections hidden.
            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
            trackInfoYear = trackInfo != null ? trackInfo.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_ID_TRACK_INFO);
            }
          };

        // Asset items read tags from an AssetFileDescriptor opened from the app's assets.
        if (item.isAsset())
          {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;

          try
            {
            String filename = item.uri;
            String soundsFolder = playlist != null ? playlist.folder : null;
            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or empty folder
            // leaves "a.mp3".
            String path = (soundsFolder != null && !"".equals(soundsFolder)) ?
                soundsFolder + "/" + filename : filename;

            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
            }
          catch (IOException e)
            {
            // A file that cannot be opened still ends in the info dialog, with an empty result.
            e.printStackTrace();

            infoTask = null;
            pendingInfoItem = null;

            if (handler != null)
              handler.post(
                  new Runnable()
                  {
                  @Override
                  public final void run()
                    {
                    showTrackInfo(item, DownloadResult.empty());
                    }
                  });
            return;
            }
          }

        // Any other item is handed to RemoteInfoTask with its uri.
        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        infoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
        }

      // No pending item: the removal and its toast are posted so they happen after the current
      // showDialog call returns.
      if (handler != null)
        handler.post(
            new Runnable()
            {
            @Override
            public final void run()
              {
              removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
              Toast.makeText(Audio119292.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
      }
    }

// ------------------------------------------------------------------------------------
//
// Save the current state
//
// ------------------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
    {
    // Stores the info dialog and fetch state, the refresh flags and the title so onCreate can
    // rebuild them.
    super.onSaveInstanceState(savedInstanceState);

    // Written only during a fetch, so onCreate treats a present item as a pending fetch.
    if (pendingInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

    savedInstanceState.putString("LastBad7Html", lastBadUrl);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog shows; otherwise no value
    // is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null)
      {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
        {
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

    // These keys must match the ones read in onCreate.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
    }

// ------------------------------------------------------------------------------------
//
// PlaylistManager
//
// ------------------------------------------------------------------------------------

  private void loadPlaylist(long age)
    {
    // Asks the manager to load the saved file; the registered receiver handles the LOADED and
    // NOT_LOADED results, the latter by expanding.
    Intent intent = new Intent("com.ElraRia.Audio119292.PlaylistManager.action.LOAD", null, this,
        Audio119292_PlaylistManager.class);

    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The age limit decides how old a saved file may be; onCreate passes 0 when restoring an open
    // info dialog.
    intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

    startService(intent);
    }

  // -----------------------------------------------------------------------

  private void expandPlaylist()
    {
    // Starts a full expansion by the manager; the application context is used for the intent.
    Intent intent = new Intent(
        "com.ElraRia.Audio119292.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio119292_PlaylistManager.class);

    // Template list with id, source, modes and owner class, passed to the manager through its
    // static slot before the service starts.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio119292/playlist_28";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    // The track data goes as resource ids in the extras; the static slot carries only the
    // template.
    Audio119292_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio119292_track_files);

    intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio119292_track_titles);

    intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio119292_track_descriptions);

    intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio119292_track_types);

    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager is asked to save the expanded list to the same file that loadPlaylist reads.
    intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startRefreshAnimation();
    }

  // -----------------------------------------------------------------------

  private void savePlaylist()
    {
    // The intent carries only the file name, so the list goes through the manager's static slot
    // before the service is started.
    Intent intent = new Intent("com.ElraRia.Audio119292.PlaylistManager.action.SAVE", null, this,
        Audio119292_PlaylistManager.class);

    intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Audio119292_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
    }

  // -----------------------------------------------------------------------

  // Carries the service's current track and state over to a newly loaded playlist
  // and hands it to the service.

  private void inheritPlaylistState(Playlist newPlaylist)
    {
    // Reconciles a newly delivered list with the service and then hands it over; nothing happens
    // without a service or a list.
    if (audioService != null && newPlaylist != null)
      {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null)
        {

        // The receivers assign playlist = newPlaylist before calling this, so this compares the
        // service's list with the new list itself.
        if (!servicePlaylist.matches((Object)playlist))
          {
          // The service playing a different playlist is left untouched and keeps its own list.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;

          // The service's own index is kept when the new list's item at that index agrees with the
          // service's current item. Otherwise the current item is looked up in the new list, first
          // as an item and then by URL. A result of -1 leaves the new list's index as it was.
          int index = servicePlaylist.getCurrentIndex();

          if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
            {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null)
              {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            else
              index = -1;
            }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
          }

        // Whenever the service has a list and no early return happened, the new list takes over
        // the service's playback state.
        newPlaylist.playbackState = audioService.getState();
        }

      // Reached whenever the service has no playlist yet, or the match checks above passed. The
      // new list always replaces the service's, with the start position reset to 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
      }
    }

  // -----------------------------------------------------------------------

  private void refreshList()
    {
    // Creates the adapter once, later only swaps its playlist, restores the scroll position and
    // runs any pending auto-play.
    if (recyclerView == null)
      return;

    // The row layout and this activity as all three listeners are fixed at creation.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist,
          R.layout.audio_list_row_audio119292));
    else
      {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
      }

    // Restores the position saved by saveListPosition, including after a refresh.
    restoreListPosition();

    if (playlist != null && audioService != null)
      {
      // The auto-play track is consumed whether or not it starts. Example: a stopped service
      // starts the track, while a service paused on this same playlist stays paused.
      if (autoPlayTrack >= 0)
        {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
        // !samePlaylist). A paused service on this same playlist is left paused.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
        }
      else
        {
        if (!autoPlayPending)
          return;

        // Same start rule as above, for track 0.
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(0);
        }

      // Cleared only when both playlist and service were known; otherwise a later call can still
      // run the auto-play.
      autoPlayPending = false;
      }
    }

  // -----------------------------------------------------------------------

  private SharedPreferences getPrefs()
    {
    // Same file for both mode preferences, shared by all instances.
    return getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
    }

  /**
   * A missing key yields SEQUENTIAL; a stored name that is not an enum constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode readShufflePref()
    {
    SharedPreferences prefs = getPrefs();

    // null is returned only when no preferences object is available.
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

  private Playlist.RepeatMode readRepeatPref()
    {
    SharedPreferences prefs = getPrefs();

    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
        Playlist.RepeatMode.OFF.name())) : null;
    }

  // ---

  private Playlist.ShuffleMode getShuffleMode()
    {
    // The stored preference wins; the playlist, the service and SEQUENTIAL are consulted only when
    // readShufflePref returned null.
    Playlist.ShuffleMode result = readShufflePref();

    if (result == null)
      {
      if (playlist != null)
        result = playlist.shuffleMode;
      else if (audioService != null)
        result = audioService.getShuffleMode();
      else
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }

    return result;
    }

  private Playlist.RepeatMode getRepeatMode()
    {
    Playlist.RepeatMode result = readRepeatPref();

    if (result == null)
      {
      if (playlist != null)
        result = playlist.repeatMode;
      else if (audioService != null)
        result = audioService.getRepeatMode();
      else
        result = Playlist.RepeatMode.OFF;
      }

    return result;
    }

  // ---

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString)
    {
    // Applies the mode to the local and the service playlist, updates the indicator, stores it and
    // optionally shows a toast.
    if (playlist != null)
      {
      playlist.shuffleMode = shuffleMode;

      // Turning shuffle on reshuffles the local list; SEQUENTIAL only sets the mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
      }

    Playlist servicePlaylist;

    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;

    if (servicePlaylist != null)
      {
      // The service's list gets the same mode; without a local list its shuffle always runs.
      servicePlaylist.shuffleMode = shuffleMode;

      // The service's list is shuffled only when hasSameOrder says it is not this activity's list.
      // After onServiceConnected adopts the service's copy, one list was already shuffled above
      // and is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
      }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
        {
        // Stored by enum name, matching readShufflePref.
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
        }
      }

    // Menu entries pass null and get no toast; the indicator button passes a message.
    if (toastString != null && toastString.length() > 0)
      showToast(toastString);
    }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
    {
    // Same steps as setShuffleMode, without reordering any list.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
        {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
        }
      }

    if (toastString != null && toastString.length() > 0)
      showToast(toastString);
    }

  // -----------------------------------------------------------------------

  private void applyToolbarColors(int swatchColor)
    {
    // Derives the active color from the swatch or theme and an inactive color for the indicators,
    // then tints the controls.
    if (swatchColor == -1)
      {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
        {
        swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeIconColor = swatchColor;
        }
      }
    else
      activeIconColor = swatchColor;

    // Without a resolvable toolbar theme the inactive color equals the active one.
    inactiveIconColor = activeIconColor;

    // The secondary text color is derived from the themed context with the active color as input.
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
      inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
          activeIconColor);

    // Transport buttons, title and both time labels get the active color.
    ImageView iconView = (ImageView)findViewById(R.id.play);

    if (iconView != null)
      iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView)findViewById(R.id.pause);

    if (iconView != null)
      iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);

    if (textView != null)
      textView.setTextColor(activeIconColor);

    textView = (TextView)findViewById(R.id.time_current);

    if (textView != null)
      textView.setTextColor(activeIconColor);

    iconView = (ImageView)findViewById(R.id.prev);

    if (iconView != null)
      iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView)findViewById(R.id.next);

    if (iconView != null)
      iconView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

    // Shuffle and repeat indicators start inactive; their update methods recolor them by mode.
    iconView = (ImageView)findViewById(R.id.indicator_shuffle);

    if (iconView != null)
      iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

    iconView = (ImageView)findViewById(R.id.indicator_repeat);

    if (iconView != null)
      iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);

    if (textView != null)
      textView.setTextColor(activeIconColor);
    }

  // -----------------------------------------------------------------------

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
    // Shuffle on keeps the current drawable tinted active; SEQUENTIAL and any other mode reset the
    // drawable and tint it inactive.
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null)
      {
      int colorFilter;

      switch (mode)
        {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorFilter = inactiveIconColor;
          break;

        case SHUFFLE:
          colorFilter = activeIconColor;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
        }

      button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
    }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

    if (button != null)
      {
      int colorFilter;

      // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ by
      // tint.
      switch (mode)
        {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorFilter = inactiveIconColor;
          break;

        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorFilter = activeIconColor;
          break;

        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          colorFilter = activeIconColor;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
        }

      button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
    }

// ------------------------------------------------------------------------------------
//
// Handling clicks
//
// ------------------------------------------------------------------------------------

  @Override
  public void onClick(View v)
    {
    // Dispatches the control buttons by view id; prev and next act on the service only when it
    // plays this playlist, and on the local list otherwise.
    if (v == null)
      return;

    int id = v.getId();

    // Play hands this list to the service and starts the current index, or 0 without a list, with
    // PLAYER_TYPE 0.
    if (id == R.id.play)
      {
      if (audioService != null)
        {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());

        intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventPrefix();
        getActivityTitleForAnalytics();
        }
      }
    else if (id == R.id.pause)
      {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
      }
    else if (id == R.id.stop)
      {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
      }
    else if (id == R.id.prev)
      {
      if (isPlayingCurrent())
        startService(new Intent(audioService.getPrevAction(), null, this,
            audioService.getClass()));
      else if (playlist != null)
        {
        // Not playing this list: the local index moves and the list is redrawn so the highlight
        // follows.
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
        }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else if (id == R.id.next)
      {
      if (isPlayingCurrent())
        startService(new Intent(audioService.getNextAction(), null, this,
            audioService.getClass()));
      else if (playlist != null)
        {
        playlist.next(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
        }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else if (id == R.id.indicator_shuffle)
      {
      // The shuffle button toggles between the two modes, with a toast for each.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    else if (id == R.id.indicator_repeat)
      {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode)
        {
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

  // ------------------------------------------------------------------------------------

  @Override
  public final void onItemClick(int pos)
    {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (pos < 0)
      return;

    playTrack(pos);

    getEventPrefix();
    getActivityTitleForAnalytics();
    }

  // ------------------------------------------------------------------------------------

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
    // Every entry gets the position as its item id and its action as its group id; invalid
    // positions add nothing.
    if (playlist != null && playlist.isValidIndex(pos))
      {
      AudioItem item = playlist.getItem(pos);

      if (item != null)
        {
        // The info entry is added only for a present item; a missing item gets the generic header.
        menu.setHeaderTitle(item.title);
        menu.add(AUDIO_CONTEXT_MENU_GROUP_INFO, pos, 0,
            R.string.audio_context_menu_track_info);
        }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Ringtone needs the feature flag and telephony; devices without a phone cannot use a
      // ringtone.
      if (ringtoneEnabled && hasTelephony())
        menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, pos, 0,
            R.string.audio_context_menu_ringtone);

      if (notificationEnabled)
        menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, pos, 0,
            R.string.audio_context_menu_notification_sound);

      if (alarmEnabled)
        menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, pos, 0,
            R.string.audio_context_menu_alarm_sound);

      if (shareEnabled)
        menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, pos, 0,
            R.string.audio_context_menu_share);
      }
    }

  // ------------------------------------------------------------------------------------

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
    {
    // The item id holds the playlist position set in onCreateItemContextMenu; -1 marks a menu item
    // from elsewhere.
    int position = menuItem.getItemId();

    if (position == -1)
      return super.onContextItemSelected(menuItem);

    int groupId = menuItem.getGroupId();

    // Setting pendingInfoItem before showDialog matters, because onPrepareDialog reads it to start
    // the fetch.
    if (groupId == AUDIO_CONTEXT_MENU_GROUP_INFO)
      {
      if (playlist != null)
        {
        AudioItem item = playlist.getItem(position);

        if (item != null)
          {
          pendingInfoItem = item;
          showDialog(DIALOG_ID_GETTING_TRACK_INFO);
          }
        }
      // The info choice is consumed even when no playlist is loaded.
      return true;
      }

    switch (groupId)
      {
      case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
        if (ringtoneEnabled)
          {
          // When system settings may be written, the storage permission step follows; otherwise
          // the user is first sent to the write-settings screen and onActivityResult continues.
          if (canWriteSettings())
            requestSaveWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
          else
            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
        if (notificationEnabled)
          {
          if (canWriteSettings())
            requestSaveWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
          else
            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_ALARM:
        if (alarmEnabled)
          {
          if (canWriteSettings())
            requestSaveWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
          else
            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
          }
        break;

      // Shares one track with the same text as describeItem, falling back to the app name when the
      // text is empty.
      case AUDIO_CONTEXT_MENU_GROUP_SHARE:
        if (shareEnabled)
          {
          Intent sendIntent = null;

          if (playlist != null)
            {
            AudioItem item = playlist.getItem(position);

            if (item != null)
              {
              String content = describeItem(item);

              if (content.length() == 0)
                content = getString(R.string.listening_to,
                    ThemeResolver.getName(this, themeId));

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, content);
              }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (sendIntent != null)
            startActivity(sendIntent);
          }
        break;

      // Remote, non-live items are downloaded and then played through a PendingIntent handed to
      // the cache service.
      case AUDIO_CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
        if (playlist != null)
          {
          AudioItem item = playlist.getItem(position);

          if (item != null && item.isRemote() && !item.type.isLiveStream())
            {
            // Both PendingIntents get fresh request codes from IdGenerator, so earlier ones with
            // the same target are not replaced.
            int intentId = IdGenerator.next();

            Playlist list = playlist;
            String title = item.title;

            // The callback plays the track by index and carries playlist id, manager prefix, title
            // and a pending load intent for the playlist file.
            Intent callbackIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                this, AudioService.class);

            callbackIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            callbackIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

            if (list != null)
              callbackIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                  list.id);

            callbackIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                Audio119292_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
              callbackIntent.putExtra("com.ElraRia.extra.TITLE", title);

            Intent loadIntent = Audio119292_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

            callbackIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent callback = PendingIntent.getService(
                this, intentId, callbackIntent, 0);

            if (callback != null)
              {
              // A bound cache service gets the request directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true carries the callback.
              if (cacheService != null)
                cacheService.downloadWithOptions(item.uri, false, true, callback);
              else
                {
                Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", callback);

                startService(cacheIntent);
                }

              getEventPrefix();
              getActivityTitleForAnalytics();
              }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        break;

      // Caches without playing: the same download path with AUTOPLAY false and no callback.
      case AUDIO_CONTEXT_MENU_GROUP_CACHE_ITEM:
        if (playlist != null)
          {
          AudioItem item = playlist.getItem(position);

          if (item != null && item.isRemote() && !item.type.isLiveStream())
            {
            if (cacheService == null)
              {
              Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
              cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);

              startService(cacheIntent);
              }
            else
              cacheService.downloadFile(item.uri);
            }
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_CANCEL_CACHE_ITEM:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if (playlist != null && cacheService != null)
          {
          AudioItem item = playlist.getItem(position);

          if (item != null)
            cacheService.cancelDownload(item.uri);
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_PLAY_ITEM:
      case AUDIO_CONTEXT_MENU_GROUP_PLAY:
        // Both play groups go through playTrack.
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        break;

      case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
        // Pause and stop act only when the service plays this list and the position is valid; the
        // service then acts on its current track.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position))
          {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position))
          {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_RESET_POSITION:
        // Resetting the playing list seeks to 0 and clears the cached position; for any other list
        // only the cached position is cleared, and only with a bound cache service.
        if (audioService != null && playlist != null)
          {
          boolean needsUpdate = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position))
            {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null)
              cacheService.setItemPosition(playlist.getUri(position), 0);

            needsUpdate = true;
            }
          else if (cacheService != null)
            {
            cacheService.setItemPosition(playlist.getUri(position), 0);
            needsUpdate = true;
            }

          if (needsUpdate)
            {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
              adapter.notifyDataSetChanged();
            }
          }
        break;

      case AUDIO_CONTEXT_MENU_GROUP_DELETE_ITEM:
        // Deletes the cached file directly when bound, otherwise through a DELETE intent.
        if (playlist != null)
          {
          AudioItem item = playlist.getItem(position);

          if (item != null)
            {
            if (cacheService == null)
              {
              Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);

              startService(deleteIntent);
              }
            else
              cacheService.deleteCachedFile(item.uri);
            }
          }
        break;

      default:
        return super.onContextItemSelected(menuItem);
      }

    // Every handled group consumes the event, even when its guards did nothing.
    return true;
    }

// ------------------------------------------------------------------------------------
//
// Ringtones, notification and alarm sounds
//
// ------------------------------------------------------------------------------------

  // Returns true when there is telephony (or when it can't be determined).

  private boolean hasTelephony()
    {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

  private static boolean isExternalStorageMounted()
    {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

  private boolean canWriteSettings()
    {
    // Before API 23 no separate write-settings grant exists, so it counts as granted.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

  private String getSoundTypeLabel(int type)
    {
    int resourceId;

    // Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException
    // with the type in the message.
    if (type != RingtoneManager.TYPE_ALARM)
      {
      switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
          resourceId = R.string.ringtone;
          break;

        case RingtoneManager.TYPE_NOTIFICATION:
          resourceId = R.string.notification_sound;
          break;

        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
      }
    else
      resourceId = R.string.alarm_sound;

    return getString(resourceId);
    }

  // ---

  private void requestSaveWithPermission(int type, int trackIndex)
    {
    // The request is stored first, so the permission result and the rationale dialog can find it.
    pendingType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
      // With a rationale due, a yes/no dialog comes first; yes requests the permission with
      // pendingType as the code, and no or cancel clears the request.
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
                    ActivityCompat.requestPermissions(Audio119292.this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              },
            new DialogInterface.OnCancelListener()
              {
              @Override
              public final void onCancel(DialogInterface dialog)
                {
                pendingType = -1;
                pendingTrackIndex = -1;
                }
              });
        return;
        }

      // The request code is the sound type itself, as onRequestPermissionsResult expects.
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      return;
      }

    // With the permission already held the sound is set at once and the request is cleared.
    switch (type)
      {
      case PERMISSION_REQUEST_SET_RINGTONE:
        setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_REQUEST_SET_NOTIFICATION:
        setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_REQUEST_SET_ALARM:
        setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }

    pendingType = -1;
    pendingTrackIndex = -1;
    }

  // ---

  private void requestWriteSettingsPermission(int type, int trackIndex)
    {
    // Stores the request and asks the user to open the system write-settings screen for this
    // package.
    pendingType = type;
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
                // The result returns with WRITE_SETTINGS_REQUEST, where onActivityResult resumes
                // the request.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ElraRia"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          },
        new DialogInterface.OnCancelListener()
          {
          @Override
          public final void onCancel(DialogInterface dialog)
            {
            pendingType = -1;
            pendingTrackIndex = -1;
            }
          });
    }

  // ---

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancel)
    {
    // One listener serves both buttons and tells them apart by the which argument.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancel)
        .create();

    dialog.show();
    }

  // ---

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    // On return from the settings screen, a granted setting resumes the stored request and a
    // refused one clears it.
    if (requestCode == WRITE_SETTINGS_REQUEST)
      {
      if (canWriteSettings())
        {
        if (pendingType != -1 && pendingTrackIndex != -1)
          requestSaveWithPermission(pendingType, pendingTrackIndex);
        }
      else
        {
        pendingType = -1;
        pendingTrackIndex = -1;
        }
      }

    super.onActivityResult(requestCode, resultCode, data);
    }

  // ---

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    // Grants with an empty results array, as with an interrupted request, count as denied; pending
    // values are cleared for every code, after super for unknown ones.
    switch (requestCode)
      {
      case PERMISSION_REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case PERMISSION_REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case PERMISSION_REQUEST_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }

    pendingType = -1;
    pendingTrackIndex = -1;
    }

  // ---

  private void setItemAsSound(int trackIndex, int type)
    {
    // Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
    // telephony for ringtones; each failure shows its own toast.
    if (isExternalStorageMounted())
      {
      if (playlist != null)
        {
        AudioItem item = (playlist.isValidIndex(trackIndex) ?
            playlist.getItem(trackIndex) : null);

        if (item != null)
          {
          if (item.type.isLiveStream())
            {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
            }

          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
            }

          // SetRingtoneService gets the item, the playlist folder and the sound type; its result
          // arrives at SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
          return;
          }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
        }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
      }

    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
        Toast.LENGTH_LONG).show();
    }

// ------------------------------------------------------------------------------------
//
// Cached audio handling
//
// ------------------------------------------------------------------------------------

  private boolean cacheFileExists(String path)
    {
    // False without a bound cache service or with an empty path; the name is resolved to a file
    // path by the cache service.
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getItemPath(path)).exists();
    }

  // -----------------------------------------------------------------------

  // Brings the cache flags and states of the playlist items in line with the
  // files on disk and with what the audio service is doing.

  final class CacheSyncTask extends AsyncTask
    {
    /**
     * Must be set before execute, because doInBackground reaches the playlist and both services
     * through it.
     */
    Audio119292 activity;

    @Override
    protected final Object doInBackground(Object[] params)
      {
      // Activity fields are read once from the background thread at the start of the run.
      Playlist list = activity.playlist;
      AudioService audioService = activity.audioService;
      boolean dataChanged = false;

      if (list != null && activity.cacheService != null)
        {
        // Queued downloads are started only when NetworkState allows downloads.
        boolean onLine = NetworkState.isDownloadAllowed();

        if (audioService != null)
          {
          boolean isSame = list.isSamePlaylist(audioService.getPlaylist());
          // Items of another playlist are compared with AudioItem.empty() instead of the service's
          // current item.
          AudioItem currentItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();

          int size = list.size();
          dataChanged = false;

          for (int index = 0; index < size && !isCancelled(); index++)
            {
            AudioItem item = list.getItem(index);

            if (item != null)
              {
              String url = item.uri;
              // A result of true marks the item the service is on.
              boolean haveTrack = item.matches(currentItem);

              if (activity.cacheService.isItemDownloaded(url))
                {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                // Cache flag and state are reconciled with the file on disk before the playback
                // state is considered.
                if (cacheItem.cached)
                  {
                  // A pinned item stays pinned only with its cache file present on disk; otherwise
                  // the pin is cleared.
                  if (!activity.cacheFileExists(cacheItem.fileName))
                    {
                    activity.cacheService.setItemCached(url, false);
                    dataChanged = true;
                    }
                  }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                  // An unpinned, fully downloaded item is pinned when its file exists; otherwise
                  // its state drops to NONE.
                  if (activity.cacheFileExists(cacheItem.fileName))
                    activity.cacheService.setItemCached(url, true);
                  else
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                  dataChanged = true;
                  }

                CacheItem.CacheState state = cacheItem.state;

                // Queued remote items are started when online; a PLAYING or STREAMING state on an
                // item that is not current becomes STOPPED.
                if (onLine && state == CacheItem.CacheState.QUEUED)
                  {
                  if (item.isRemote() && !item.type.isLiveStream())
                    activity.cacheService.downloadFile(item.uri);
                  }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isSame || !haveTrack))
                  {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                  }
                }

              // For the current item the cache state mirrors the service: STREAMING or PLAYING
              // while playing, PAUSED when paused, and unchanged otherwise.
              if (isSame && haveTrack)
                {
                CacheItem.CacheState status;

                if (audioService.isPlaying())
                  {
                  if (audioService.isStreaming())
                    status = CacheItem.CacheState.STREAMING;
                  else
                    status = CacheItem.CacheState.PLAYING;
                  }
                else
                  {
                  if (!audioService.isPaused())
                    continue;

                  status = CacheItem.CacheState.PAUSED;
                  }

                activity.cacheService.setItemStatus(url, status);
                dataChanged = true;
                }
              }
            }
          }
        else
          {
          // Without a service only the cache flags are reconciled with the files on disk, as
          // above.
          int size = list.size();
          dataChanged = false;

          for (int index = 0; index < size && !isCancelled(); index++)
            {
            AudioItem item = list.getItem(index);

            if (item != null)
              {
              String url = item.uri;

              if (activity.cacheService.isItemDownloaded(url))
                {
                CacheItem cacheItem = activity.cacheService.getItem(url);

                if (cacheItem.cached)
                  {
                  if (activity.cacheFileExists(cacheItem.fileName))
                    continue;

                  activity.cacheService.setItemCached(url, false);
                  }
                else
                  {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;

                  if (activity.cacheFileExists(cacheItem.fileName))
                    activity.cacheService.setItemCached(url, true);
                  else
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }

                dataChanged = true;
                }
              }
            }
          }
        }
      else if (list != null)
        {
        AudioCacheService service = activity.cacheService;
        }

      // The boolean is boxed as the task's result and read back in onPostExecute.
      return dataChanged;
      }

    @Override
    protected final void onCancelled()
      {
      }

    @Override
    protected final void onPostExecute(Object result)
      {
      // The list is redrawn only when an item changed and the task was not cancelled.
      Boolean dataChanged = (Boolean)result;

      if (!isCancelled() && dataChanged && activity.recyclerView != null)
        {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
        }
      }
    }

// ------------------------------------------------------------------------------------
//
// Receivers
//
// ------------------------------------------------------------------------------------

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

  // ------------------------------------------------------------------------

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
  @Override
  public void onReceive(Context context, Intent intent)
    {
    // Handles the manager's results: a loaded or expanded list replaces the current one, a missing
    // saved list triggers expansion, and an expansion error stops the spinner.
    String action = intent.getAction();

    if ("com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
      // Computed before playlist is replaced: true when a service exists and has no list or the
      // same one as before. Example: no service gives false, a service playing another list gives
      // false.
      boolean updateAudioService =
          !(audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      Playlist newPlaylist = Audio119292_PlaylistManager.getCurrentPlaylist();

      // The stored modes are applied to the new list before the service or adapter sees it.
      if (newPlaylist != null)
        {
        playlist = newPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;

        inheritPlaylistState(playlist);

        refreshList();

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

        // The loaded list is saved back through the manager once reconciled.
        savePlaylist();

        // audioService is not null here, since the flag was computed only from a present service.
        if (updateAudioService)
          {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          }

        refreshPlaybackUi();

        if (audioService != null && isPlayingCurrent()
            && audioService.getState() == AudioService.PlaybackState.Paused)
          {
          if (titleBlinker != null)
            titleBlinker.start();
          }
        }
      }
    else if ("com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
      // No usable saved list, so the list is expanded from resources.
      expandPlaylist();
      }
    else if ("com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
      // Same handling as LOADED without saving; the manager was told to save after expanding.
      boolean updateAudioService =
          !(audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      Playlist newPlaylist = Audio119292_PlaylistManager.getCurrentPlaylist();

      if (newPlaylist != null)
        {
        playlist = newPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;

        inheritPlaylistState(playlist);

        refreshList();

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

        if (updateAudioService)
          {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          }
        }

      // The spinner stops even when no new list arrived.
      stopRefreshAnimation();
      }
    else if (!"com.ElraRia.Audio119292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.ElraRia.Audio119292.PlaylistManager.broadcast.ERROR".equals(action))
      {
      // Only the ERROR action reaches this branch; valueOf throws if the status name is not a
      // PlaylistStatus constant.
      String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");

      if (statusString != null)
        {
        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

        switch (status)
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

  // ------------------------------------------------------------------------

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
  @Override
  public void onReceive(Context context, Intent intent)
    {
    }
  }

  // ------------------------------------------------------------------------

  public class AudioServiceReceiver extends BroadcastReceiver
  {
  @Override
  public void onReceive(Context context, Intent intent)
    {
    // Maps service broadcasts to the seek bar, title, buttons and list, only while the service
    // plays this playlist.
    String action = intent.getAction();

    // Broadcasts about another playlist are of no interest here.

    if (!isPlayingCurrent())
      return;

    if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
      {
      String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
      intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

      // Preparing shows the pause button and a zeroed position; Stopped resets and clears a real
      // title; Playing refreshes everything; Paused starts blinking the time.
      switch (AudioService.PlaybackState.valueOf(stateName))
        {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());

          updatePlayPauseButtons(true);
          startTitleBlink();

          if (seekBar != null)
            seekBar.setProgress(0);

          setCurrentTime("0:00");
          break;

        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          startTitleBlink();

          // A no_track title is kept; any other title is cleared when playback stops.
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;

        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          startTitleBlink();
          break;

        case Paused:
          updatePlayPauseButtons(false);

          if (titleBlinker != null)
            titleBlinker.start();
          break;

        default:
          break;
        }

      // Every state change redraws the list so the current row's state follows.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
      }

    if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
      {
      if (seekBar != null)
        {
        // The position extra defaults to 0 when absent.
        int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);

        setCurrentTime(TimeFormatter.format(position));
        }
      return;
      }

    if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
      // An empty or missing text shows no_track; when stopped with a real title showing, the new
      // text is replaced by an empty one.
      String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

      if (text != null && text.length() != 0)
        {
        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track)))
          text = "";
        }
      else
        text = getString(R.string.no_track);

      setTrackTitle(text);
      return;
      }

    // Only ERROR broadcasts reach this branch; TRACK_CHANGED passes through with no effect here.
    if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
        && "com.ElraRia.broadcast.ERROR".equals(action))
      {
      String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");

      // A null message leaves the title unchanged.
      if (message != null)
        setTrackTitle(message);
      }
    }
  }

}
