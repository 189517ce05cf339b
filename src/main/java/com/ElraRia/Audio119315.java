/*
 * Shows one audio playlist with a control bar and plays it through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of the tracks. onStart binds both services and
 * registers three local-broadcast receivers, and onStop unbinds and unregisters them. An
 * expandable playlist is requested from Audio119315_PlaylistManager, which answers by broadcast
 * and passes the list through its static setCurrentPlaylist and getCurrentPlaylist; any other
 * playlist is built at once from resource arrays. Shuffle and repeat modes are stored in
 * SharedPreferences and applied to both the activity's playlist and the service's. Per-track
 * context menus set system sounds, share, manage downloads or open a track-info dialog.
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

public class Audio119315 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Title colour from the toolbar swatch, painted as the background of the music_controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to the private setTitle. It is saved and restored across recreation, and
     * compared with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound the service.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager; onStart creates it and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true only in the cache connection's onServiceConnected; onStop unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Many cache actions call this directly when it is bound and otherwise fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running CacheSyncTask; onStop cancels it so its loops stop early and onPostExecute skips
     * the list refresh.
     */
    private CacheSyncTask cacheTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and reapplied by a
     * posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a non-null value after
     * recreation makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the track-info dialog; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose info request ended in Downloader.ERROR_CONNECTION or ERROR_URL. It is
     * written from the Downloader error callback and read by isNewUrl, and is kept across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports the track arrays need the playlist manager; it
     * switches on loading, saving, re-expanding on restart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0; both clear it once
     * handled.
     */
    private boolean refreshPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction is true; a ProgressBar is set as its
     * action view while the playlist is expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is saved and restored with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * of the same playlist, and the playlist-manager broadcasts replace it with the manager's
     * copy.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The seek bar and title view are looked up lazily and set to null in onStop, so the next use
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it once through ThemeResolver; later used to get the app name for
     * share text.
     */
    int themeId = -1;
    /**
     * Type (1 ringtone, 2 notification, 3 alarm) and track index saved while a permission prompt
     * or the system settings screen is outstanding; -1 means none. Every outcome resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting icon tint, kept until applyToolbarColors finds a toolbar theme or receives a swatch
     * colour.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * bindingRequested is set before bindService and audioServiceBound only when the connection
     * arrives; checking both in onStart stops a second bind while the first is pending. onStop
     * clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Current blink phase: true while the blinker has hidden the current-time label.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; used to move dialog
     * work there from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index to play once both the playlist and the service are ready; -1 means none.
     * refreshList or onServiceConnected consume it and reset it to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the current-time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up the label, since currentTimeView is
            // only assigned there.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service, then re-posts itself every
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position; the label then reads "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only when the shared checker confirms it under the
        // "material" key.
        return parentResolver.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119315_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // a new one from the stub.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are found only if not already cached, and each is wired only when present in the
        // layout.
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

        // The recycler is used without a null check here and by refreshList, playTrackAt and the
        // receivers, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or an item was still being
        // fetched; it later sets the playlist load age to 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // A restored status text is shown again in the control-bar title.
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means no track was requested.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is not already loading, an expandable playlist is requested from the
        // service and a plain one is built from resources at once and shown. If a load is running,
        // the result comes by broadcast, so only the flags and spinner are set here.
        if (!Audio119315_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119315_track_types, R.array.Audio119315_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; this becomes MAX_AGE_MILLISECS for the load request,
                // and 0 is sent instead while track info is showing or pending.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylistService(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id and settings as expandPlaylist, so both routes build the playlist the
                // same way.
                expander.id = "Audio119315/playlist_60";
                expander = expander.fromResources(this, R.array.Audio119315_track_files, R.array.Audio119315_track_titles, R.array.Audio119315_track_descriptions, R.array.Audio119315_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // This synchronous branch shows the list at once; no manager broadcast follows.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119315_track_types, R.array.Audio119315_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction either sets the spinner now or, if the menu does not exist yet,
            // leaves startProgressWhenReady for onCreateOptionsMenu.
            if (Audio119315_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the icon colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent svcIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the download path sends with its play intent.
            svcIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Re-binds on each start while the cache connection has not reported in.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The receivers are null while unregistered, so each start/stop cycle registers each one
        // once.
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
            // Five playlist-manager actions arrive here; PLAYLIST_SAVED is accepted but no branch
            // of the receiver acts on it.
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119315.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119315_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyToolbarColors(int swatchTitleColor) {
        // -1 means no swatch colour, so the primary colour comes from the toolbar theme; if that
        // theme attribute resolves to 0, the previous primaryIconColor is kept.
        if (swatchTitleColor == -1) {
            int toolbarThemeValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeValue != 0) {
                primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeValue));
            }
        } else {
            primaryIconColor = swatchTitleColor;
        }
        // Secondary starts equal to primary and is replaced by the theme's secondary text colour
        // when a toolbar theme exists, with primary passed as its fallback.
        secondaryIconColor = primaryIconColor;
        int toolbarThemeValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeValue != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeValue), primaryIconColor);
        }
        // Play, pause, prev, next, the title and both time labels take the primary colour; shuffle
        // and repeat take the secondary one until their indicators re-tint them by mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryIconColor);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryIconColor);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed the activity's playlist before the play action, so
                    // playing always uses this screen's list; the current index, or 0 with no
                    // playlist, picks the track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Action strings and the target class are taken from the bound service
                    // instance.
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    // The service is playing something else, so only the highlighted row changes;
                    // nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so a press turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state
                // each time.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the "modify system settings" screen.
        if (requestCode == 50) {
            // Request code 50 comes from showWriteSettingsPermission. If the user granted the
            // right there and a request is stored, it continues to the storage-permission step;
            // otherwise the stored request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are reset only on this expandable path.
            AdLoader.reset();
            PlaylistStatus status = Audio119315_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list's scroll position and the playlist's state are written before the activity may
        // be stopped or destroyed.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // AutoPlayTrack is saved even when it is -1, so recreation never re-reads the starting
        // intent's extra.
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        // Saved only when non-null, so a restored null means no fetch was running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is marked showing; otherwise the
        // previous trackInfoScrollY is kept.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        startTimeBlink();
        if (playlistExpandable) {
            // Skipped while the manager is already saving, so two save requests are not queued.
            if (!Audio119315_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding does not clear audioService, which keeps pointing at the last service object.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes updatePlayerUi refresh the title from the service on the next
        // start, and clearing seekBar makes it look the bar up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOffItem = shuffleMenu.findItem(itemId);
                if (shuffleOffItem != null) {
                    shuffleOffItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int intValue = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        intValue = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        intValue = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOffItem = repeatMenu.findItem(intValue);
                if (repeatOffItem != null) {
                    repeatOffItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Stores the scroll position before expansion replaces the list, so refreshList
                // can restore it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the URI for remote items; next the local current item; last
                // "listening to" the app name. Example: now-playing "Song" and a remote URI give
                // the listening_to text for "Song", a space, then the URI.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    // describeItem always wraps its result in the listening_to string.
                    text = describeItem(currentItem);
                }
                if (text.length() == 0) {
                    String appName = ThemeResolver.getName(this, themeId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        // A title colour of -1 means the swatch gave none, so the bar background is left alone;
        // the body colour, or -1 for theme colours, tints the icons.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch here keeps its callbacks from opening dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String infoMsg) {
        // The local playlist is shuffled first. The service's playlist is then shuffled only if
        // its order differs from the local one, so when both fields hold the same instance it is
        // shuffled once. The mode is saved, and a toast shows only for a non-empty message; menu
        // choices pass null and stay silent.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if (infoMsg != null && infoMsg.length() > 0) {
            showToast(infoMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMsg) {
        // Applies the mode to the service and the local playlist, updates the indicator, saves
        // REPEAT_MODE and toasts only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (infoMsg != null && infoMsg.length() > 0) {
            showToast(infoMsg);
        }
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Checks in turn that external storage is mounted, a playlist exists, the index is valid,
        // the track is not a live stream and, for ringtones, that the device has phone service.
        // Only then does SetRingtoneService receive the item, its folder and the RingtoneManager
        // type; its replies come back as broadcasts to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than TYPE_RINGTONE,
                        // TYPE_NOTIFICATION or TYPE_ALARM, and every caller here passes one of
                        // those.
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String infoMsg) {
        // A null or empty message shows nothing.
        if (infoMsg != null && infoMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(infoMsg);
                toast.show();
            }
        }
    }

    private void playTrackAt(int position) {
        // The playlist cursor moves before the checks, so the list highlight changes even when the
        // service is not bound and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // Reading the item through the adapter also checks the position; an invalid one yields
            // null and stops here.
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Start position and autoplay are reset on the service before it receives the play action
        // with the chosen index.
        audioService.setAutoPlay(false);
        Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        svcIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
        startService(svcIntent);
        // Clearing titleView lets updatePlayerUi overwrite the title with the new track's text.
        titleView = null;
        // If the service is not bound, it is bound again with the same play intent;
        // onServiceConnected then refreshes the UI.
        if (!audioServiceBound) {
            bindingRequested = true;
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True only when the service is bound and its playlist is the same playlist as the
        // activity's, judged by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerUi() {
        // Re-finds the seek bar each call because onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or another playlist playing, the controls reset to zero, show the
            // no-track title, stop blinking and redraw the list.
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress share the service's units, so seekTo can take the bar's
                    // progress directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if the title view was dropped, nothing was shown
                    // yet, or the placeholder is showing, so error text set by the receiver is
                    // kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTitle(nowPlayingText);
                    }
                    String timeString = "0:00";
                    int position = audioService.getPosition();
                    // A -1 position or duration means the service has none, and the label shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; it ends by itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only if it still plays this
                        // playlist, but the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing this activity's playlist; in every other case play is
        // shown.
        boolean showPause = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the plain repeat icon in the secondary colour; ONE_TRACK uses
        // the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the shuffle icon in the secondary colour; SHUFFLE
        // keeps the current drawable and turns it the primary colour.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. This named file holds the modes, while the list position uses
        // the activity's own getPreferences file.
        return this.getSharedPreferences(
                "com.ElraRia.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved value wins; the playlist, then the service, then OFF are fallbacks used only
        // when loadSavedRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // Returns null only when getPrefs gives null. Otherwise it returns the saved name or OFF,
        // so the fallbacks in getRepeatMode are rarely reached.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String textValue = prefs.
                    getString("REPEAT_MODE", defaultValue);
            // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
            // setRepeatMode always stores name().
            repeatMode = Playlist.RepeatMode.valueOf(textValue);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String textValue = prefs.
                    getString("PLAYLIST_MODE", defaultValue);
            // Same rule as the repeat mode: the stored value must be a ShuffleMode name, as
            // written by setShuffleMode.
            playlistMode = Playlist.ShuffleMode.valueOf(textValue);
        }
        return playlistMode;
    }

    private void setTitle(String titleValue) {
        // String arguments resolve to this overload rather than Activity.setTitle(CharSequence),
        // so these calls change the control-bar title, not the window title. statusText is stored
        // even when the view is missing, so it still gets saved.
        statusText = titleValue;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleValue);
        }
    }

    private void startTimeBlink() {
        // Stops the blinker and leaves the label visible; it acts only after setCurrentTime has
        // found the label.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String timeString) {
        // The label is looked up once and cached; without it the time is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void setSoundWithPermission(int requestType, int itemIndex) {
        // Saved first so the rationale dialog, the permission callback or the settings return can
        // continue the same request.
        pendingRequestType = requestType;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If Android says to explain first, a Yes/No dialog comes before the request; No or
            // cancel drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio119315.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener, cancelListener);
                return;
            }
            // requestType doubles as the permission request code, which onRequestPermissionsResult
            // maps back to a sound type.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Permission already held: go straight to setAsSound, then clear the stored request.
        switch (requestType) {
            case 1: {
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void showWriteSettingsPermission(int requestType, int itemIndex) {
        // Stores the request and asks whether to open the system modify-settings screen. Yes
        // launches it with request code 50, handled in onActivityResult; No or cancel clears the
        // stored request.
        pendingRequestType = requestType;
        pendingTrackIndex = itemIndex;
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener, cancelListener);
    }

    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener dialogListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, dialogListener).setNegativeButton(android.R.string.no, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshAction() {
        // A ProgressBar replaces the refresh icon; if the menu is not built yet, the flag makes
        // onCreateOptionsMenu show it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Restores the refresh icon and drops any deferred request for the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to a display name for toasts; any other value throws
        // IllegalArgumentException.
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    private void refreshList() {
        // Creates the adapter on first use and later only swaps its playlist, then restores the
        // saved scroll position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio119315));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Nothing is consumed while the playlist or service is missing, so onServiceConnected can
        // act on the request later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist, so
                // playback already under way is not interrupted. autoPlayTrack is cleared even
                // when nothing plays.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves refreshPending as it is.
                if (!refreshPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    private void expandPlaylist() {
        // The application context keeps the service intent from holding on to this activity.
        Intent svcIntent = new Intent("com.ElraRia.Audio119315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119315_PlaylistManager.class);
        // A playlist shell with the id, modes and owner is handed to the manager through its
        // static holder before the service starts; the manager fills it from the resource arrays
        // and announces PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119315/playlist_60";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119315_PlaylistManager.setCurrentPlaylist(expander.build());
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119315_track_files);
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119315_track_titles);
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119315_track_descriptions);
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119315_track_types);
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119315_playlist.json");
        // The manager is asked to save after expanding, so the EXPANDED branch of the receiver
        // does not call savePlaylist.
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshAction();
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for writing system settings, so the answer
        // is true.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasPhoneService() {
        // Assumes phone service when no TelephonyManager is returned; only PHONE_TYPE_NONE, a
        // device without a voice radio, gives false.
        boolean hasTelephonyService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephonyService = false;
            }
        }
        return hasTelephonyService;
    }

    private boolean isNewUrl(String url) {
        // True only for a non-null value that differs from lastBadUrl. Null never counts as new.
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                isNew = true;
            }
        }
        return isNew;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        boolean storageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageAvailable = true;
        }
        return storageAvailable;
    }

    private boolean cachedFileExists(String path) {
        // The cache service turns the cache file name into a full path; with the service unbound
        // or an empty name, the answer is false.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static holder before the SAVE action
        // starts; the manager replies with PLAYLIST_SAVED.
        Intent svcIntent = new Intent("com.ElraRia.Audio119315.PlaylistManager.action.SAVE", null, this, Audio119315_PlaylistManager.class);
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119315_playlist.json");
        Audio119315_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    private void saveListPosition() {
        // Saves the first fully visible row (0 when none is fully visible) plus the playlist's
        // playback state and current index; commit writes synchronously. Only listIndex is read
        // back, in restoreListPosition.
        if (layoutManager != null) {
            SharedPreferences prefs;
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved first row, or 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present, and appends a space
        // and the URI for remote items. Example: title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)". An untitled item uses just its URI, and the result always passes
        // through listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title the details and the remote-URI suffix are skipped, so the URI
            // appears once.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAuthor || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title + " (");
                    if (hasAuthor) {
                        builder.append(author);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else {
                        if (hasYear) {
                            builder.append(year);
                        }
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    // Context menu group ids: 6 = track info, 1 = ringtone, 2 = notification, 3 = alarm, 4 = share.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // An invalid index adds no header and no items. A null item gets the generic header and no
        // track-info entry. Each item's id is the track index, which onContextItemSelected uses to
        // find the track.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs phone service, the same check setAsSound makes.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index; -1 means there is no track index, so the superclass
        // handles it.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        boolean performAnalytics = false;
        AudioItem audioItem = null;
        switch (groupId) {
            // Stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the
            // fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // Writing system settings is checked first; the storage permission comes next
                    // in setSoundWithPermission, or after the settings screen returns.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        showWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        showWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        showWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // describeItem always returns the listening_to text, so the app-name
                            // fallback matters only if that text is empty.
                            String text = describeItem(audioItem);
                            boolean isEmpty = text.length() == 0;
                            if (isEmpty) {
                                String appName = ThemeResolver.getName(this, themeId);
                                text = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download into the cache, then start playing.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate, since Android
                        // reuses a PendingIntent whose intent and request code match an existing
                        // one.
                        int requestCode = IdGenerator.next();
                        final Playlist playlistFinal = playlist;
                        AudioItem finalItem = audioItem;
                        String itemTitle = finalItem.title;
                        Intent audioIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (playlistFinal != null) {
                            audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlistFinal.id);
                        }
                        audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119315_PlaylistManager.getActionPrefix());
                        if (itemTitle != null) {
                            if (!itemTitle.isEmpty()) {
                                audioIntent.putExtra("com.ElraRia.extra.TITLE", itemTitle);
                            }
                        }
                        // The service receives a PendingIntent that reloads the saved playlist
                        // file, along with the playlist id and manager prefix, so it can play the
                        // right list after the download.
                        Intent loadIntent = Audio119315_PlaylistManager.createLoadIntent(this, "Audio119315_playlist.json");
                        int loadCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // The bound cache service downloads and then fires the play
                                // PendingIntent; when unbound, a DOWNLOAD intent with AUTOPLAY and
                                // the same PendingIntent is sent instead.
                                cacheService.downloadWithOptions(finalItem.uri, false, true, pendingIntent);
                            } else {
                                Intent svcIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.ElraRia.extra.FROM_URI", finalItem.uri);
                                svcIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(svcIntent);
                            }
                            performAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download into the cache.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same download as the group above but without autoplay, through the bound
                        // service or, when unbound, a DOWNLOAD intent.
                        if (cacheService == null) {
                            Intent svcIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            svcIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(itemId);
                performAnalytics = true;
                break;
            }
            case 16: {
                // Pause and stop act only when the item is the service's current track of this
                // same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            }
            case 18: {
                // Forget the saved resume position.
                if (audioService != null && playlist != null) {
                    boolean listNeedsRefresh = false;
                    // For the playing track the service also seeks to 0. The cache's saved
                    // position resets whenever the cache service is bound, and the list is redrawn
                    // only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(itemId), 0);
                        }
                        listNeedsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(itemId), 0);
                        listNeedsRefresh = true;
                    }
                    if (listNeedsRefresh) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Falls back to a DELETE intent when the cache service is not bound.
                        if (cacheService == null) {
                            Intent svcIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(svcIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        if (performAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every group handled above reports the item as consumed, even when a guard skipped the
        // action.
        return true;
    }

    // Dialog ids: 2 = track info, 3 = "getting track info" progress.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once and calls onPrepareDialog on every
        // show, and removeDialog discards it so the next show creates it again.
        final Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its sections.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears the flag, so a later recreation
                        // does not reopen it.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(cancelListener).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog so the next request
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only while it is marked showing. The title is always shown, with a
            // stock text when empty, and each other section hides its heading, divider and text
            // when its value is empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    String title = "";
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    String info = trackInfoArtist;
                    if (info == null || info.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(info);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    info = trackInfoAlbum;
                    if (info == null || info.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(info);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    info = trackInfoYear;
                    if (info == null || info.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(info);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    info = trackInfoShoutcast;
                    if (info == null || info.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(info);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    info = trackInfoDescription;
                    if (info == null || info.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(info);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // is known; without the description section the scroll is not
                                // restored.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else {
            if (id == 3) {
                // Dialog 3 starts the fetch for pendingItem each time it is prepared.
                final AudioItem item = pendingItem;
                // With no pendingItem there is nothing to fetch, so the progress dialog is
                // discarded and a toast says so. This happens when the dialog is recreated after
                // its item was cleared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio119315.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastBadUrl.
                        // Otherwise the info dialog opens at once with DownloadResult.empty(),
                        // which shows the title but no stream block.
                        if (isNewUrl(item.uri)) {
                            Downloader.DownloadListener trackInfoRefresher = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult downloadResult) {
                                    showTrackInfo(item, downloadResult);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // An unreachable server (-1) or a malformed URL (-3) is kept,
                                    // so that stream is not asked again.
                                    if (code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                            pendingItem = item;
                            Downloader downloader = new Downloader(trackInfoRefresher);
                            trackInfoTask = downloader;
                            // Runs as an AsyncTask on the stream URI; onDownloaded sends the
                            // result to showTrackInfo.
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Files that are not live streams are read for tags, from the APK assets
                        // or from the URI; the callback fills the dialog fields and swaps the
                        // progress dialog for dialog 2.
                        pendingItem = item;
                        TrackInfoListener refresher = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Without tags (null) the artist, album and year are cleared.
                                trackInfoTask = null;
                                pendingItem = null;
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
                            AssetInfoTask assetTask = new AssetInfoTask(refresher);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The playlist folder, when set and non-empty, is put in front of
                                // the asset name. Example: folder "music" and uri "a.mp3" give
                                // "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the info dialog still opens with
                                // just the title and description.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(refresher);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the task and pending item at once, then does all UI work in a posted runnable so
        // it runs on the main thread even when called from a task callback.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusText = "";
                    // With real stream data, the song title goes below the item title after a
                    // blank line, and the stream section lists online state, current and unique
                    // listeners, peak, maximum and bitrate. Example: item "Radio" and song "Tune"
                    // give "Radio", a blank line, then "Tune".
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        String onlineStatus = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        statusText = onlineStatus + newLine +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusText;
                    // Stream info carries no tags, so artist, album and year are cleared and their
                    // sections hidden.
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

    private void loadPlaylistService(long maxAgeMs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead.
        Intent svcIntent = new Intent("com.ElraRia.Audio119315.PlaylistManager.action.LOAD", null, this, Audio119315_PlaylistManager.class);
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119315_playlist.json");
        svcIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(svcIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receivers assign playlist before calling this, so the matches check compares the
        // service's list with the new one. If the service holds some other playlist, it keeps it
        // and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3, playing X; the new list gained an entry
                    // at the front, so X is now at 4. Index 3 holds another item, indexOf finds 4
                    // and the new list's cursor is set to 4.
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only while the new list holds the item the
                    // service reports as current at that index. Otherwise that item is looked up
                    // in the new list, first by equality and then by URI. If neither finds it, the
                    // index is -1.
                    if (index == -1 || !newPlaylist.isValidIndex(index) ||
                            !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, so the rows show the real
                // player state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Stores the service, draws the controls and resumes blinking if this playlist is
            // paused. If the service holds the same playlist, the activity adopts that instance so
            // both share cursor and state; if the service's list is empty, it receives this one.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            audioServiceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with a different non-empty playlist keeps it untouched.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, the pending track plays here without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn last because getShuffleMode and getRepeatMode may fall
            // back to the newly bound service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the service at the shared cache file, merges this activity's
            // Audio119315_cache.dat into it, then starts a CacheSyncTask.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119315_cache.dat");
            cacheTask = new CacheSyncTask();
            // The activity must be set before execute, because doInBackground reads its fields.
            cacheTask.activity = Audio119315.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheBound on disconnect, so the next onStart binds the cache service again.
            playlistLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(intentAction);
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcasts are ignored unless the service is playing this activity's playlist;
            // TRACK_CHANGED and unknown actions also fall through unhandled.
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackStateValue = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateValue);
                switch (playbackState) {
                    case Preparing: {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to zero.
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been set to null in onStop, so it is looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        // A stop clears the title unless the no-track placeholder is showing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh also restarts the one-second progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing indicators follow the
                // service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String playingTextValue = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. While stopped, a new text is
                // blanked unless the placeholder is showing, which keeps the title cleared after a
                // stop.
                if (playingTextValue == null || playingTextValue.length() == 0) {
                    playingTextValue = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            playingTextValue = "";
                        }
                    }
                }
                setTitle(playingTextValue);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.ElraRia.broadcast.ERROR".equals(intentAction)) {
                // A missing error message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitle(errorMsg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the manager's playlist and re-apply the saved modes.
            // LOADED also saves the list back and redraws the controls, NOT_LOADED starts an
            // expansion, and of the errors only ERROR_EXPANDING hides the spinner.
            String action = intent.getAction();
            if ("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlayerIsCurrent = false;
                if (audioService != null) {
                    // Decided before playlist is replaced: the service counts as current when it
                    // has no playlist or has the old one.
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlayerIsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio119315_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Fixes the service's current index against the new list before the list is
                    // shown and saved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (servicePlayerIsCurrent) {
                        // audioService is non-null here, since servicePlayerIsCurrent can only be
                        // true when it was.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayerIsCurrent = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlayerIsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio119315_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlayerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if (!"com.ElraRia.Audio119315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119315.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusRecd = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusRecd != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusRecd);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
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

    // Reconciles the cache service's per-track state with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the caller before execute; read from the background thread.
         */
        Audio119315 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist plist = activity.playlist;
            boolean hasChanged = false;
            if (plist != null && activity.cacheService != null) {
                // Cached files count as present when they exist on disk.
                // Queued downloads start only when isDownloadAllowed() is true.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean pSvcIsCurrent = plist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in, so no
                    // track here is treated as current.
                    AudioItem itemFromSvc = pSvcIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = plist.size();
                    hasChanged = false;
                    // The loop checks isCancelled on each pass, so cancelling in onStop stops it
                    // early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = plist.getItem(index);
                        if (item != null) {
                            String link = item.uri;
                            boolean itemIsCurrent = item.matches(itemFromSvc);
                            if (activity.cacheService.isItemDownloaded(link)) {
                                CacheItem cacheItem = activity.cacheService.getItem(link);
                                // A flagged track whose file is missing loses the flag. An unflagged DOWNLOADED track gains the
                                // flag if its file exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    // A cached flag with no file behind it is cleared.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(link, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(link, true);
                                    } else {
                                        activity.cacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!pSvcIsCurrent || !itemIsCurrent)) {
                                    activity.cacheService.setItemStatus(link, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            // The current track's state is written even if it has no download
                            // entry.
                            if (pSvcIsCurrent && itemIsCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // States other than playing or paused, such as preparing,
                                    // leave the item's status untouched.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(link, newState);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    int size = plist.size();
                    hasChanged = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = plist.getItem(index);
                        if (item != null) {
                            String link = item.uri;
                            if (activity.cacheService.isItemDownloaded(link)) {
                                CacheItem cacheItem = activity.cacheService.getItem(link);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        // An item whose flag and file agree is skipped and does
                                        // not count as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(link, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(link, true);
                                    } else {
                                        activity.cacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
