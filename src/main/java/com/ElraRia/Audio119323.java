/*
 * Shows a playlist of audio tracks with play, pause, next, previous, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The track list is built either directly from resource arrays or by
 * Audio119323_PlaylistManager, which loads, expands and saves it when started by intents and
 * answers with local broadcasts that PlaylistManagerReceiver turns into an adopted playlist.
 * AudioServiceReceiver turns playback broadcasts into seek bar, title and button updates, while
 * CacheSyncTask reconciles each item's cache record with the files on disk. Shuffle and repeat
 * modes are stored in shared preferences and pushed into both the activity's and the service's
 * playlist. Services are bound and receivers registered in onStart and released in onStop; the
 * ringtone actions pass through a write-settings step and a storage permission step before
 * SetRingtoneService is started.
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
 * The activity is its own click, row-click and row-context-menu listener, so every control button
 * and the playlist adapter route their events back into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio119323 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ////////////////////////////////////////////////////////////////////////////////
    // Parent navigation

    private static boolean firstLaunch = true;

    @Override
    protected boolean isParentReachable() {
        // Delegates to one static checker shared by every instance of this class, passing this
        // activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string-array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose views (seek bar, buttons, recycler, ad container, view stub)
        // the rest of the class looks up by id.
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Analytics

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio119323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Activity lifecycle

    private int toolbarColor;

    /**
     * -1 means not yet resolved for themeId and "none" for the two pending fields;
     * pendingTrackIndex holds a playlist position.
     */
    int themeId = -1;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission dialog
     * or the system settings screen is open; the rationale dialog also passes it as the request
     * code to requestPermissions, so onRequestPermissionsResult receives the group back.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Always set and cleared together with pendingPermissionRequest; onActivityResult retries only
     * when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state, and comparing it with
     * the no_track string decides whether the service's now-playing text may replace the title.
     */
    private String statusText;

    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace the visible message instead of
     * queueing a new toast each.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same ARGB value, so active and inactive indicators look alike until
     * applyThemeColors, called at the end of onCreate, derives them from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True while the track info dialog is open; it is saved across recreation and makes onCreate
     * load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * True when the track list must be built by the playlist manager; it decides whether onStop
     * saves the playlist file and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or refreshList starts track 0 of the playlist;
     * onCreate clears it.
     */
    private boolean refreshPending;

    /**
     * serviceBound becomes true only in the connection callback, while bindRequested is set as
     * soon as bindService is called; onStart checks both so it does not bind again while a
     * connection is still on its way, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Each feature switch is checked both when the context menu is built and again when one of its
     * items is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinker runnable on every tick, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean timeBlinkOn = false;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; dialog removal and the track info dialog go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner should show before the options menu exists; onCreateOptionsMenu
     * then applies it through showRefreshAction.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Reset to -1 once the requested track has been started by onServiceConnected or refreshList,
     * so it is played at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The activity's playlist; when the service already holds an equivalent list the field is
     * pointed at the service's instance, and both then share one object.
     */
    private Playlist playlist;

    // Request code for startActivityForResult / onActivityResult

    private static final int SET_WRITE_SETTINGS = 50;

    // Used for broadcast and service requests

    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while the field is null, and
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Used for opening the track info dialog

    AudioItem trackInfoItem;
    /**
     * The running metadata task for the track info dialog; it is cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it is written from the metadata download callback and read by
     * isNewUrl; the write becomes visible to whichever thread reads next.
     */
    volatile String lastBadUrl;

    private AudioService audioService;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks on audioService that
            // follow guard the case where get() returns null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called after audioService is assigned, because updateSeekBar only enables the bar
            // when the service is known and holds this playlist.
            updateSeekBar();

            // Updates the time blinking while paused
            if (audioService != null) {
                if ((isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            // Sync playlist if service is active
            if (playlist != null) {
                if (audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service hands control to this activity: the service receives our
                    // playlist, and a zero start position with autoplay off leaves it loaded but
                    // silent.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);

                        // Playback should start paused
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Playback should start paused
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            ((PlaylistAdapter) a).setPlaylist(servicePlaylist);
                        }
                    }

                    // An intent-requested track can only play once both the playlist and the
                    // service exist, which is first true here; clearing the field keeps a later
                    // reconnection from starting it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {

                        // Playback should start paused
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators are redrawn from the effective modes, where the saved preferences take
            // precedence over the playlist's own fields.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService field keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // Once bound, the cache service is pointed at its current cache file, any older
            // per-activity cache file is merged into it and deleted, and CacheSyncTask is started;
            // the task is created only here because its background work reads
            // activity.audioCacheService.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119323_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119323.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistLoader is dropped together with the cache service.
            playlistLoader = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resolves in order: saved preference, then the playlist, then the service, then OFF. Since
     * getSavedRepeatMode passes OFF as its stored default, the saved value decides whenever
     * preferences are available, and the later fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {

        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        if (savedMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            return Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending with SEQUENTIAL; the saved preference decides
     * whenever it is available.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {

        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        if (savedMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return savedMode;
    }

    private SharedPreferences getAppPreferences() {

        // This file holds PLAYLIST_MODE and REPEAT_MODE. The list position
        // goes to getPreferences, a separate per-activity file.
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key yields the default name "SEQUENTIAL" and so SEQUENTIAL; valueOf
            // requires the stored string to be an exact constant name of the enum.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // With no stored value the default name "OFF" yields RepeatMode.OFF; as above, valueOf
            // needs an exact constant name.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    /**
     * The SHUFFLE branch only recolors, so it keeps whatever drawable the button already shows;
     * the other branches reset the shuffle drawable together with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            switch (shuffleMode) {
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
     * Each mode sets its drawable and a color; ONE_TRACK is the only one with the repeat-one icon,
     * and ALL_TRACKS and ONE_TRACK are the only ones shown in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Only the last setColorFilter call stays in effect, so the active color is
                    // what shows for ALL_TRACKS.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then redraws the
     * indicator, saves the preference and shows the optional toast. When both fields point at one
     * shared object, the first shuffle already reorders it and hasSameOrder is true, so the object
     * is not shuffled a second time.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {

        // Set playlist mode

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffleMode;
                if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
                        serviceList.shuffle();
                    }
                }
            }
        }

        // Update UI

        updateShuffleIndicator(shuffleMode);

        // Save preferences

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes a message that
        // appears as a toast.
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * The service is updated through its setter and the activity playlist through its field,
     * followed by the indicator and the saved preference, the same sequence applyShuffleMode uses.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String status) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is reported and the
     * service holds this playlist; for example, with the service playing a different list the play
     * button stays visible even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playbackIsHappening = ((isPlaying) && (isCurrentPlaylistPlaying())) ? true : false;

        // Play button

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (playbackIsHappening) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (playbackIsHappening) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {

        // Progress bar

        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        // The bar is live only when the service holds this activity's playlist; otherwise
        // everything is reset to a no-track display.
        if ((audioService != null) && (isCurrentPlaylistPlaying())) {

            progressBar.setEnabled(true);

            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The title is replaced by the service's text only when no title view is cached
                // yet, no status exists, or the status is still the no-track string, so a restored
                // or error title is not overwritten.
                if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                // The service reports -1 when it has no position, which is shown as zero progress
                // and "0:00".
                if (currentPos != -1) {
                    progressBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop, which keeps rescheduling
                    // itself while the service plays.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                progressBar.setProgress(0);
            }

            // Only drags by the user seek, and only while the service holds this playlist; the
            // time label follows the thumb in either case.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // audioService is known to be non-null here because this branch requires it.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {

            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Replaces any title with the no-track string, which also lets a later updateSeekBar
            // fill in the service's now-playing text.
            setTrackTitle(getString(R.string.no_track));

            // Make current time visible
            startBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                // Rows are redrawn so they reflect that this playlist is no longer the one held by
                // the service.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the bar and the current-time text but leaves the total time and the button states
     * untouched.
     */
    private void resetProgressBar() {

        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    public void onDestroy() {

        // The paused-time blinker would otherwise keep ticking after the screen is gone.
        if (blinker != null) {
            blinker.stop();
        }

        // Cancelling the metadata task and dropping the pending item keeps its callback from
        // opening the info dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Cleared before super.onDestroy; the service itself was already unbound in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The request code is the context menu group passed to requestPermissions. Groups 1 and 2 are
     * passed straight on as sound types, matching RingtoneManager.TYPE_RINGTONE (1) and
     * TYPE_NOTIFICATION (2), while group 3 maps to TYPE_ALARM.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both pending values are cleared after every result, granted or denied, and also for
        // codes handled by super.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be obtained here, because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119323_activity_title);

        // The stub is replaced by the music controls layout before any button is looked up; with
        // NO_ID the inflated root keeps the id from its own layout instead of taking one from the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons go to the shared onClick; each is optional and skipped when the
        // layout lacks it.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The recycler is assumed to exist; later code calls playlistView.getAdapter() without a
        // null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // Initialize the layout manager and associate it with the list

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Legacy uses the default

        if (themeId == -1) {
            // Resolved only while still -1, so a value already set on the instance is kept.
            themeId = ThemeResolver.resolve(this);
        }

        // Dialogs

        boolean needToGetTrackInfo = false;
        // Restores what onSaveInstanceState wrote; each key read here must match the key written
        // there.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // Track info reconstruction

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a metadata fetch was still running at recreation, which forces a
            // zero-age playlist load below.
            if (trackInfoItem != null) {
                needToGetTrackInfo = true;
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
        }

        // Check for an intent to play a given track index

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A requested index is played once both the playlist
            // and the service are ready.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is already loading or expanding, this activity waits for its broadcast
        // instead of starting another request.
        boolean manager = Audio119323_PlaylistManager.isLoadingOrExpanding(this);

        if (!manager) {

            // Whether the list needs expanding depends only on the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119323_track_types,
                    R.array.Audio119323_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist if needed

                long maxAge = ((showingTrackInfo) || (needToGetTrackInfo)) ? 0 : (1000 * 60 * 60 * 24); // one day
                loadPlaylistWithMaxAge(maxAge);

            } else {

                // Tracks are loaded from the resource arrays

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119323/playlist_76";
                expander = expander.fromResources(this, R.array.Audio119323_track_files, R.array.Audio119323_track_titles,
                        R.array.Audio119323_track_descriptions, R.array.Audio119323_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }

        } else {

            // After recreation both flags were already restored from the saved state, so they are
            // only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119323_track_types,
                        R.array.Audio119323_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner now; the manager's PLAYLIST_EXPANDED or ERROR
            // broadcast hides it later.
            if (Audio119323_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Big ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the colors derived from the toolbar theme; onToolbarSwatchReady may later
        // replace them.
        applyThemeColors(-1);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items take effect only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text prefers the service's now-playing title plus the uri of a remote
            // item, then a description of the playlist's current item, then the theme name. For
            // example, a title "Song" on a remote item yields the listening_to text for "Song", a
            // space, and the item's uri.
            case R.id.share:
                String  message = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null) && (playingItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved first, because the expanded playlist reaches the
                // list through refreshList, which restores it.
                saveListPosition();

                expandPlaylist();
                handled = true;

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                // Stopping goes through an intent carrying the service's own stop action, the same
                // path used by the stop button.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and an unmatched repeat mode
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                int state = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        state = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        state = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(state);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each context item's id is the playlist position it was created for, and its group selects
     * the action; an id of -1 is left to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Groups 1 to 3 require the write-settings permission first. When it is missing, the
        // request remembers the group and position so that onActivityResult can resume with
        // setSoundWithPermission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            // Sharing a row builds a plain-text send intent from describeItem, falling back to the
            // theme name when the description is empty, and gives a toast when the playlist or the
            // item is missing.
            case 4:

                // Require menu items to be enabled

                String subtitle = "";
                Intent shareIntent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            subtitle = describeItem(item);
                            if (subtitle.length() == 0) {

                                // Default to the station name

                                subtitle = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subtitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
            // the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 act on the download, cache or playback state of one position, and
            // any other group goes to super.
            default:

                Intent startDownloadIntent, deleteDownloadIntent, loadFilesIntent;

                switch (groupId) {

                    // Download then play: a PLAY intent for the service is wrapped in a
                    // PendingIntent together with a PendingIntent that reloads the playlist file,
                    // and both are handed to the cache service, directly when bound or through a
                    // DOWNLOAD intent otherwise.
                    case 11:
                        if (playlist != null) {

                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                if (item.isDownloadable()) {

                                    // Don't allow downloads on live streams
                                    if (!item.type.isLiveStream()) {

                                        // A fresh request code keeps this PendingIntent distinct;
                                        // with flags 0, an existing PendingIntent with an equal
                                        // intent and the same code would be returned with its old
                                        // extras.
                                        int requestCode = IdGenerator.next();

                                        PendingIntent pendingIntent;

                                        Playlist listCopy = playlist;

                                        String title = item.title;

                                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                                        if (listCopy != null) {
                                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", listCopy.id);
                                        }

                                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio119323_PlaylistManager.getActionPrefix());

                                        if ((title != null) && (!title.isEmpty())) {
                                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                                        }

                                        loadFilesIntent = Audio119323_PlaylistManager.createLoadIntent(this, "Audio119323_playlist.json");

                                        PendingIntent loadFilesPendingIntent = PendingIntent.getService(this,
                                                IdGenerator.next(), loadFilesIntent, 0);

                                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                                loadFilesPendingIntent);

                                        pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                                            } else {
                                                startDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                startDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                                startDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                                startDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(startDownloadIntent);
                                            }

                                            getEventKey();
                                            getActivityTitleForAnalytics();

                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    // Download only: live streams and non-downloadable items are skipped, and
                    // autoplay is explicitly off in the intent fallback.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                if (item.isDownloadable()) {

                                    // Don't allow downloads on live streams
                                    if (!item.type.isLiveStream()) {

                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(item.uri);

                                        } else {
                                            startDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            startDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                            startDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                            startService(startDownloadIntent);
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this group.
                    case 13:
                        if (playlist != null) {
                            if (audioCacheService != null) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.uri);
                                }
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(id);

                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;

                    // Pausing affects the service only when it holds this playlist and the
                    // position is valid; the pause applies to whatever the service plays, not to
                    // that row specifically.
                    case 16:
                        if ((audioService != null) && (playlist != null)) {
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isValidIndex(id))) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                        break;

                    case 17:
                        if ((audioService != null) && (playlist != null)) {
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isValidIndex(id))) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                        break;

                    // Rewind: when the service plays this list it seeks to 0 and the cached
                    // position is reset too; for another list only the cached position is reset,
                    // and with no cache service nothing changes and the rows are not redrawn.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean shouldUpdate = true;
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isValidIndex(id))) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemPosition(playlist.getUri(id), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(id), 0);
                            } else {
                                shouldUpdate = false;
                            }

                            if (shouldUpdate) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deleting uses the bound service when available and a DELETE intent
                    // otherwise.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);

                                } else {
                                    deleteDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                    startService(deleteDownloadIntent);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(menuItem);
                }
                break;
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * -1 derives the active color from the toolbar theme's primary text color; any other value is
     * used directly as the active color. The inactive color is the theme's secondary text color
     * derived from the active one, or equals the active color when no toolbar theme resolves.
     */
    private void applyThemeColors(int themeIndex) {

        // default starts with the primary color

        if (themeIndex == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = themeIndex;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play/Pause buttons

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        // Next / Previous buttons

        ImageView nextButton = (ImageView) findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle / Repeat buttons

        ImageView b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        // -1 means no background color is supplied; the foreground value goes to applyThemeColors,
        // where -1 again falls back to the theme-derived colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {

            // Playing pushes this activity's playlist into the service so the whole list plays,
            // and sends a play intent for the playlist's current index; without a service the tap
            // does nothing.
            if (audioService != null) {

                // Make sure the service knows to play the entire list, not just the current item

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            // While the service holds this list, previous and next go to the service; otherwise
            // only the local playlist cursor moves and the rows are redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Refreshed on every start so a preference changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
            // audioService.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts
        if (audioServiceReceiver == null) {
            // Receives the playback broadcasts that AudioServiceReceiver turns into UI updates.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Broadcast manager registration

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Receives the playlist manager's result broadcasts, which deliver or report failure
            // of the loaded or expanded playlist.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119323.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the bind completes, with whatever audioService currently holds;
        // onServiceConnected calls it again once the service is known.
        updateSeekBar();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Save listIndex
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved only for expandable lists, and only while the manager is neither
        // saving nor expanding, so two writes of the same file do not run at once.
        if (playlistExpandable) {

            // Only save if Audio119323_PlaylistManager is not busy with the playlist

            if (!Audio119323_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // Cancelling stops the loop in doInBackground at its next check and suppresses the adapter
        // refresh in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // After returning to the screen, the manager's stored status decides: an expanded list is
        // expanded again, and a saved list is reloaded if no older than one day (86,400,000 ms).
        if (playlistExpandable) {

            // Resume post-content ad cycle
            AdLoader.reset();

            PlaylistStatus status = Audio119323_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // one day
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    /**
     * Builds a playlist from the same settings as onCreate's static path but without reading the
     * resource arrays, hands it to the manager through its static slot, and passes the array ids
     * in the intent. The manager expands and saves it and answers with PLAYLIST_EXPANDED, whose
     * handler adopts the result and hides the spinner shown here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ElraRia.Audio119323.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119323_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119323/playlist_76";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist partialPlaylist = expander.build();
        // Must happen before startService, because the manager takes the playlist from this static
        // slot rather than from the intent.
        Audio119323_PlaylistManager.setLoadedPlaylist(partialPlaylist);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119323_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119323_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119323_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119323_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119323_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED when the file is present and no older than maxAge,
     * and with PLAYLIST_NOT_LOADED otherwise, which triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {

        Intent intent = new Intent("com.ElraRia.Audio119323.PlaylistManager.action.LOAD", null, this, Audio119323_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119323_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {

        Intent intent = new Intent("com.ElraRia.Audio119323.PlaylistManager.action.SAVE", null, this, Audio119323_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119323_playlist.json");

        // The playlist to save travels through the manager's static slot, so it is set before the
        // service is started.
        Audio119323_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    private void showRefreshAction() {

        // The menu item gets a spinner as its action view once it exists; before that only the
        // pending flag is set.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressPending = false;
        } else {

            // Shown once the options menu is created
            progressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested earlier is not applied to a menu
     * created later.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service maps the name to a path and the file's presence decides.
     */
    private boolean cachedFileExists(String path) {

        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && (new File(audioCacheService.getItemPath(path)).exists());
    }

    /**
     * Runs in the background and reads the activity's fields directly, returning whether any cache
     * record changed so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio119323 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean didChange = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {

                // A cached file counts as present while the file exists.
                // Otherwise pinned items lose their flag and unpinned downloaded items return to
                // NONE.
                boolean networkIsEnabled = NetworkState.isDownloadAllowed();
                // With a bound audio service, each item's cache record is reconciled and the
                // current item's record also mirrors the live playback state.
                if (activity.audioService != null) {

                    // Synchronize the play list items with the download and playback status

                    boolean isCurrentList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list a placeholder item stands in for the current item, so no
                    // row of this playlist counts as current.
                    AudioItem currentItem = (isCurrentList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Two repairs: a record marked cached whose file is gone loses the
                                // flag, and a DOWNLOADED record becomes cached when its file
                                // exists or returns to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only while downloads are allowed, and
                                // never for live streams or non-downloadable items.
                                if ((networkIsEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    // Start the queued download

                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isCurrentList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }

                            // Mirror the playback state of the current item
                            if ((isCurrentList) && (isCurrent)) {
                                CacheItem.CacheState state;
                                // Playing maps to STREAMING or PLAYING depending on the source and
                                // paused maps to PAUSED; any other state skips the item so its
                                // record is left untouched.
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(uri, state);
                                didChange = true;
                            }
                        }
                    }

                } else {

                    // Without the service there is no current item, so only the download status is synchronized

                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {

                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            }

            return didChange;
        }

        @Override
        protected void onPostExecute(Object output) {

            final boolean didChange = (Boolean) output;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler still exists.
            if ((!isCancelled()) && (didChange) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the unserved request lets onCreate restore it instead of the intent's value, so
        // recreation does not restart a track that was already played.
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is open;
        // otherwise the last stored value is saved.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress restoration
        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private SeekBar progressBar;

    // Handles the item click listener for the RecyclerView

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    // Handles the context menu listener for the RecyclerView

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Context items are added with the row position as their id and the action as their group,
        // which onContextItemSelected decodes; the ringtone entry is offered only on devices with
        // telephony.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((ringtoneEnabled) && (hasTelephony())) {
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

    ////////////////////////////////////////////////////////////////////////////////
    // Playback user interface updates

    private static String getEventKey() {

        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor, then confirms through the adapter that the position holds an item
     * before handing the playlist to the service and sending a play intent for that index. The
     * title view is dropped so the next title update looks it up again, and the service is bound
     * from the play intent if it is not bound yet.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) (playlistView.getAdapter());
        // Without an adapter or an item at that position nothing is sent to the service, although
        // the cursor has already moved.
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null) {

            if (audioService != null) {

                // Change the playlist in the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                startService(playIntent);

                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTrackTitle(String title) {

        // The status is recorded even when no title view exists, so onSaveInstanceState and later
        // checks still see it.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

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
     * True whenever the service holds a list that isSamePlaylist accepts as this one, whether it
     * is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {

        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, and the chain ends on the first
     * tick after playback stops. A -1 position is passed to setProgress, which clamps it to the
     * bar's minimum, while the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (progressBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        progressBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        progressBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void startBlink() {

        // Both the blinker and the current-time view must exist; the view is made visible first so
        // the blinking starts from a shown label.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick sets the label's visibility from timeBlinkOn and then flips it, so the label
     * alternates between shown and hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                int updatedVisibility = timeBlinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(updatedVisibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only updates for the playlist the service is playing are shown
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // valueOf needs the state extra to be the exact name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets progress to zero, taking the
                    // title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgressBar();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // Stopping blanks the title unless it already shows the no-track string.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;

                    // Pausing stops the blinker, the same rule onServiceConnected applies when it
                    // finds the service paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, whichever state arrived.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text is blanked while the
                // service is stopped and a real title is showing, matching the Stopped handling
                // above.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error message replaces the track title; a broadcast without a message
                    // changes nothing.
                    setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Computed before the playlist field is replaced: true when the service has no
            // playlist or its playlist matches the current one, which decides whether the new
            // playlist is pushed into the service.
            boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

            if ("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Intercept the loaded track list

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio119323_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list is adopted with the effective modes, synchronized with the
                    // service's current index and state, shown in the adapter, written back to the
                    // file and, when the service was on this list, handed to it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    // Important that this is called after loading the playlist
                    refreshList();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    savePlaylistFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Updates the time blinking while paused
                    if (audioService != null) {
                        // After adoption the blinker is stopped when the service is paused on this
                        // list, the same rule as onServiceConnected.
                        if ((isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }

            } else if ("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist just like a fresh start

                expandPlaylist();

            } else if ("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Intercept the loaded track list

                Playlist loadedPlaylist = Audio119323_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Handled like PLAYLIST_LOADED, but without writing the playlist file, since
                    // the expand intent asked the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    // Important that this is called after loading the playlist
                    refreshList();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no expanded playlist came back.
                hideRefreshAction();

            } else if ("com.ElraRia.Audio119323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ElraRia.Audio119323.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusExtra = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf needs the status extra to be an exact PlaylistStatus name; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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
     * Both callers assign the playlist field to adoptedPlaylist first, so the matches check
     * compares the service's list with the adopted one.
     */
    private void syncPlaylist(Playlist adoptedPlaylist) {

        // Sync the connected audio service playlist (if active) with the given playlist

        if ((audioService != null) && (adoptedPlaylist != null)) {

            Playlist serviceLocal = audioService.getPlaylist();
            if (serviceLocal != null) {


                if (!serviceLocal.matches(playlist)) {

                    // Only a playlist with the same tracks is adopted

                    if (!serviceLocal.isSamePlaylist(adoptedPlaylist)) {
                        // A list that isSamePlaylist rejects is left alone, and the service keeps
                        // its own playlist.
                        return;
                    }

                    // Preserve the current selected position

                    int serviceIndex = serviceLocal.getCurrentIndex();
                    // The service's own index is kept only while adoptedPlaylist holds the item
                    // the service reports as current at that index. Otherwise the item is searched
                    // for by equality, then by uri. A result of -1 fails isValidIndex below, so
                    // adoptedPlaylist keeps its index.
                    if ((serviceIndex == -1) || (!adoptedPlaylist.isValidIndex(serviceIndex)) || (!AudioItem.areSame(
                            adoptedPlaylist.getItem(serviceIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {

                            // Attempt to find a similar track
                            serviceIndex = adoptedPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {

                                // Last attempt is to get the index of a matching uri
                                serviceIndex = adoptedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // The adopted list takes the service's position only when one was found;
                    // otherwise it keeps its own current index.
                    if (adoptedPlaylist.isValidIndex(serviceIndex)) {
                        adoptedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The playback state needs to be copied

                adoptedPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service is bound, including when it holds no playlist, so the
            // adopted list becomes the service's playlist.
            audioService.setPlaylist(adoptedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, and then serves a pending autoplay or refresh request once a service
     * is bound.
     */
    private void refreshList() {

        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                            this, this, playlist, R.layout.audio_list_row_audio119323));
        } else {

            // Update with existing playlist

            PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Restore position
        restoreListPosition();

        // Conditionally start playing a requested track

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // A requested track plays only when the service is stopped, or paused on
                    // another list; for example, while paused on this same list the request is
                    // dropped without playing.
                    boolean needPlay = ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))));
                    if (needPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean needPlay = ((audioService.isStopped()) ||
                            ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))));
                    if (needPlay) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                refreshPending = false;
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // No fully visible row yields -1, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state name and current track are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A first run with nothing saved scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Types 1, 2 and 4 match RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        String result;
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private boolean hasTelephony() {

        // Assumes telephony when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
        // returns false.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private boolean canWriteSettings() {

        // Settings.System.canWrite exists from Android 6.0 (API level 23); earlier versions have
        // no such runtime check here, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int groupId, final int id) {

        // The pending values are stored before the dialog opens so onActivityResult can resume the
        // same action after the settings screen.
        pendingPermissionRequest = groupId;
        pendingTrackIndex = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Opens the system screen that manages this package's
                                // write-settings permission; its result arrives in
                                // onActivityResult with SET_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                startActivityForResult(intent, SET_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Yes and no share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    // A uri that previously failed is not fetched again

    private boolean isNewUrl(String url) {
        // True for any non-null uri other than the one last remembered as giving no metadata.
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * Clears the pending task fields at once, then posts the dialog work to the main thread, since
     * the metadata callbacks that call this may not run there; the posted code removes progress
     * dialog 3 before building the texts and showing dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio119323.this.removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    String shoutcast;
                    // The empty result is recognised by identity with DownloadResult.empty(),
                    // which gives the title only and no stream statistics.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                (item.title + separator + separator + result.getSongTitle()) : (item.title);
                        // A non-zero status counts as online; each statistic line follows on its
                        // own separator.
                        shoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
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

    // Used in the context menu and share string

    private String describeItem(AudioItem item) {

        String message = "";

        if (item != null) {
            String info = item.title;
            if ((info != null) && (info.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length()) > 0);
                boolean hasAlbum = ((album != null) && (album.length()) > 0);
                boolean hasYear = ((year != null) && (year.length()) > 0);

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    String details = info + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    info = details + ")";
                }

                if (item.isRemote()) {
                    message = ((info.length() > 0) ? info + " " : info) + item.uri;
                } else {
                    message = info;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                message = item.uri;
            }
        }

        String result = getString(R.string.listening_to, message);
        return result;
    }

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * Dialog 2 shows the stored texts, hiding each section's heading, line and text when its value
     * is null or empty; dialog 3 is the progress dialog whose preparation starts the metadata
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {

                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The restore is posted so it runs after layout, when the scroll view
                            // can reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == 3) {

            if (trackInfoItem != null) {

                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {

                    // A live stream whose uri last returned no metadata is shown straight away
                    // with the empty result instead of being fetched again.
                    if (!isNewUrl(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        trackInfoItem = item;

                        Downloader.DownloadListener metadataCallback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(final DownloadResult result) {

                                // Remember a uri that returned no metadata
                                if ((result == null) || (result == DownloadResult.empty())) {
                                    // null or the empty result both count as no metadata and mark
                                    // this uri.
                                    lastBadUrl = item.uri;
                                }

                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failure ends in onDownloaded(null) too, which remembers the uri.
                            }
                        };

                        Downloader task = new Downloader(metadataCallback);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }

                } else {
                    trackInfoItem = item;

                    // Non-live items read their tags through a TrackInfoListener, whose callback
                    // clears the pending task, removes dialog 3 and opens dialog 2 itself.
                    TrackInfoListener metadataCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {

                            // Dialog 3 goes before dialog 2 shows. Without tags (null) the
                            // artist, album and year are cleared.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
                            trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
                            trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened through the asset manager, prefixed by the playlist folder
                    // when one is set; for example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataCallback);
                        trackInfoTask = task;

                        // Qualify the file using folder if available

                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;

                        try {
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Removal is posted, so it runs after onPrepareDialog returns and the
                            // dialog has been shown. The item's own title and description follow.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio119323.this.removeDialog(3);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // Other items are read from their uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
                        trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            }
             else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio119323.this.removeDialog(3);
                            Toast.makeText(Audio119323.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is requested; only then is SetRingtoneService started with the
     * item, the playlist folder and the type, and each failed check ends in its own toast.
     */
    private void setAsSound(int index, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }

                if (track != null) {

                    // Live streams can't be set as sounds
                    if (track.type.isLiveStream()) {

                        String status = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, status,
                                Toast.LENGTH_LONG).show();

                    } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {

                        String status = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, status,
                                Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {

                    String status = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, status,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                String status = getString(R.string.error_no_playlist);
                Toast.makeText(this, status,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            String status = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, status,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * mode is the context group 1, 2 or 3. When the storage permission is missing, a rationale
     * dialog or a direct request is shown with the mode as request code and
     * onRequestPermissionsResult continues; otherwise the mode is mapped to a RingtoneManager type
     * and applied at once.
     */
    private void setSoundWithPermission(int mode, int id) {

        pendingPermissionRequest = mode;
        pendingTrackIndex = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio119323.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

                return;
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);

                return;
            }
        }

        switch (mode) {
            case 1:
                setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(id, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared only on this direct path; the permission paths above clear them in the result
        // handler or the dialog listeners.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String message) {

        // Empty and null messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the settings screen retries the stored action, which proceeds to the
        // storage permission step; if the permission is still missing, the pending values are
        // dropped.
        if (requestCode == SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset; closing with OK or by cancelling clears
            // showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // An indeterminate progress dialog; cancelling it stops the metadata task and
                // clears the pending item, but only when a task is still pending.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            Audio119323.this.removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
}
