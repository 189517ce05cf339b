/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so service updates reach the
 * screen only while the activity is started. Loading, expanding and saving the playlist are done
 * by Audio119318_PlaylistManager: requests go out as service intents and results come back as
 * broadcasts to PlaylistManagerReceiver, which replaces the shared playlist field. The playlist
 * field is the common state: the adapter, the service and the cache sync task all read it, and it
 * is swapped for the service's copy when both describe the same list. Per-track actions from the
 * context menu are dispatched by menu group id, and shuffle and repeat modes are persisted in
 * shared preferences.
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
 * The activity is its own click listener for the transport buttons and mode indicators, and the
 * playlist adapter reports row clicks and context menu creation back to it through the two adapter
 * interfaces.
 */
public class Audio119318 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
     * it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The list on screen. It can be replaced by the service's own Playlist object in
     * onServiceConnected, or by the PlaylistManager's current playlist when a load or expand
     * broadcast arrives, so other holders may see the same object.
     */
    private Playlist playlist;
    /**
     * Set only in onCreateOptionsMenu when needRefresh is true, otherwise null; while null,
     * showRefreshAction records the request in progressWhenReady instead of showing the spinner.
     */
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the track resources describe a playlist that must be expanded by the
     * PlaylistManager; such a playlist is loaded from, and saved to, the JSON file.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in the menu; restored from instance state so the item survives
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Remembers that the refresh spinner should appear once the menu exists, because the menu may
     * be created after the expand request starts.
     */
    private boolean progressWhenReady;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is on screen; cleared by its OK button or by cancelling.
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When true, the first track is played once the playlist and service are both ready; onCreate
     * sets it false and each consumer resets it.
     */
    private boolean resumeFromStart;
    private boolean retainingInstance;
    /**
     * -1 means not yet resolved; onCreate resolves it once from ThemeResolver and the share
     * fallback text uses it.
     */
    int themeId = -1;
    /**
     * A ringtone request waiting on a permission step: the code is 1, 2 or 3 (ringtone,
     * notification, alarm) and the index is the track position. -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Gate both the context menu entries and the handlers for setting sounds and sharing a track.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * The last text given to setTrackTitle, even when no title view was found; several checks
     * compare it with the no_track string to decide whether a real title is shown.
     */
    private String statusText;
    /**
     * Next visibility the blinker applies to the current time text, flipped on every tick.
     */
    private boolean blinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so quick mode changes replace the message instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread; dialog work from download callbacks is posted
     * here.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;
    /**
     * The running cache reconciliation task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private int displayRotation = -1;
    /**
     * Placeholder colours replaced by applyToolbarColors; the shuffle and repeat icons tint with
     * them.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * Track index requested through the launching intent; -1 means none. It is consumed once by
     * onServiceConnected or refreshList, whichever has both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Keys in the activity's own preferences (getPreferences), a file separate from the one
     * getPrefs returns for shuffle and repeat modes.
     */
    private static final String Preference_listIndex = "listIndex";
    private static final String Preference_playerState = "playerState";
    private static final String Preference_currentTrack = "currentTrack";

    /**
     * Track information
     */
    AudioItem pendingItem;
    /**
     * The fetch currently filling the track info; cancelled when its progress dialog is cancelled
     * or the activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream uri by isNewUrl, and saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Values shown in the track info dialog. A null or empty value hides that row with its heading
     * and divider, and all of them are saved in instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, read from the live view in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    //----------------------------------------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service is reached through the binder's serviceRef, and later code still checks
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndTimes();
            isProgressLoggingEnabled();
            // A paused track from this playlist makes the current time text blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Playlist reconciliation runs only when both sides exist. If the service holds a
            // non-empty list describing the same playlist, the activity and adapter switch to the
            // service's object so index and state changes are seen by both. If the service has no
            // list or an empty one, it receives ours. If it holds a different playlist, neither
            // side changes.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // A pending autoplay index wins over resumeFromStart; each flag is cleared once
                // used so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }
            // The indicators show the modes from getShuffleMode and getRepeatMode, which prefer
            // the saved preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles binding to the cache service and starts one CacheSyncTask per connection to bring
     * cache records in line with the files and the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared audio_cache.dat record and asks it to merge
            // in and delete the per-activity Audio119318_cache.dat.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119318_cache.dat");
            isCacheSyncEnabled();
            // The task holds the activity explicitly and the reference is kept in cacheTask so
            // onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119318.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible; stopBlinking forces it
     * back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes seek bar and time once, then reposts itself after 1000 ms only while the service
     * reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) {
                isProgressLoggingEnabled();
                return;
            }
            // A position of -1 shows "0:00" in place of a formatted time.
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Audio119318.this.progressUpdater, 1000L);
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Fixed flags checked where playback, position and cache state change.
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    //----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio119318.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is turned into an enum with valueOf, so a missing extra throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing counts as playing for the buttons, so pause is shown while the
                    // track buffers, and the progress is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio119318.this.seekBar != null) {
                            Audio119318.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the progress is reset and a real title is blanked, while the
                    // no_track text is left in place.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reloads duration, position and title through updateSeekBarAndTimes,
                    // which also restarts the one-second progress updates.
                    case Playing:
                        shouldRefreshControls();
                        updateSeekBarAndTimes();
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
                // Rows are redrawn after every state change so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isProgressLoggingEnabled();
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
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
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorText = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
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
     * Runs on a background thread to bring the cache service's records in line with the files on
     * disk and with what the player is doing, for each item in the current playlist. It returns
     * whether any record changed so onPostExecute can redraw the list. The loop stops early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119318 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued items are started downloading only when NetworkState allows downloads.
                boolean includeFuture = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no item of
                    // this list matches the playing one.
                    AudioItem testItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatches = item.matches(testItem);
                            // Only items the cache reports as downloaded have their records
                            // checked against the file system.
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry loses its cached flag when its file no
                                    // longer exists under the cache service's path.
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, downloadable, non-live items are handed to the cache
                                // service for download when downloads are allowed.
                                if (includeFuture && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !itemMatches)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on gets its status from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the record as it is.
                            if (isCurrentPlaylist && itemMatches) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground; the result is the boxed boolean it
         * returned. Nothing is redrawn after cancellation or when no record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as the old field, meaning it may receive the new
                // list.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the loaded playlist carries the user's current
                // shuffle and repeat choice, not the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is passed through the manager's static current playlist, not
                // through the intent.
                Playlist selectedPlaylist = Audio119318_PlaylistManager.getCurrentPlaylist();
                if (selectedPlaylist != null) {
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistForService carries the service's current track index and state
                    // into the new list before the list is redrawn and saved.
                    setPlaylistForService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshControls();
                    updateSeekBarAndTimes();
                    isProgressLoggingEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist selectedPlaylist = Audio119318_PlaylistManager.getCurrentPlaylist();
                if (selectedPlaylist != null) {
                    playlist = selectedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                hideRefreshAction();
            } else if ("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119318.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119318_activity_title);
        // The controls stub is inflated with NO_ID so the inflated layout keeps the id from its
        // own root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached, and each click listener is attached
        // only if the view exists in this layout.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeId starts at -1, so the theme is resolved once per instance.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        // A pending track info fetch counts as the dialog showing, which forces a fresh playlist
        // load below.
        boolean oldShowingTrackInfo;
        if (savedInstanceState != null) {
            oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = oldShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                oldShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            oldShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeFromStart = false;
        // When the manager is not already busy, an expandable playlist is loaded from the saved
        // JSON file; otherwise the playlist is built at once from the resource arrays and shown.
        if (!Audio119318_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119318_track_types,
                    R.array.Audio119318_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds; a saved playlist older
                // than this is not used.
                long maxAge = 24 * 60 * 60 * 1000L; // one day in milliseconds
                // A maximum age of 0 accepts no saved file, forcing a new expansion.
                if (showingTrackInfo || oldShowingTrackInfo) maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id as expandPlaylist uses, so a built playlist and an expanded one are
                // recognised as the same playlist.
                expander.id = "Audio119318/playlist_66";
                expander = expander.fromResources(this,
                        R.array.Audio119318_track_files,
                        R.array.Audio119318_track_titles,
                        R.array.Audio119318_track_descriptions,
                        R.array.Audio119318_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // In case we were recreated in the middle of loading or
            // expanding, set the refreshable flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119318_track_types,
                        R.array.Audio119318_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Audio119318_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Hardware volume keys act on the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 means no swatch yet, so applyToolbarColors takes colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        // Layout used for the activity content; the ids looked up in onCreate live in it.
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio119318_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so the reachability check is shared across instances.
        return parentChecker.isReachable(this, "material");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onToolbarSwatchReady(int inverseSwatch, int swatch) {
        if (inverseSwatch != -1) {
            toolbarColor = inverseSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatch);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads the default 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.ElraRia.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            // The player type extra is sent as 0; playerType read just above is not used in the
            // intent.
            serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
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
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119318.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Before the service connects, audioService is null and the controls show the disabled,
        // no_track state.
        updateSeekBarAndTimes();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Without trackInfoView nothing is filled; it exists only after onCreateDialog
                // inflated it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field follows the same rule: non-empty shows heading, divider
                    // and text, while null or empty hides all three.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // until then the scroll range does not include the text and the offset
                            // would be clamped.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            }
            // Progress dialog for a track info fetch. With no pending item, for example after a
            // recreation without one, the dialog is removed in a posted call so the removal runs
            // after the current show finishes, and a toast says so.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio119318.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // A live stream whose uri equals lastBadUrl is shown at once with an empty
                    // result instead of downloading again.
                    if (item.type.isLiveStream()) {
                        if (!isNewUrl(item.uri)) {
                            showTrackInfo(item, DownloadResult.empty());
                        } else {
                            pendingItem = item;
                            // On success the result is shown; on error the dialog stays and the
                            // uri may be recorded as bad for later requests.
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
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
                            // Kept in pendingTask so cancelling the progress dialog or destroying
                            // the activity stops the download.
                            Downloader task = new Downloader(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    } else {
                        // Tags for non-stream tracks are read from a packaged asset or from the
                        // remote uri, and both paths report to the same listener.
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // Without tags (null) the artist, album and year are cleared, and
                                // the stream field is cleared for non-stream tracks.
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // The asset path is the playlist folder plus "/" plus the item uri when
                        // the folder is non-empty, for example folder "music" and uri "a.mp3" give
                        // "music/a.mp3"; otherwise the uri alone is used.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String trackPath = item.uri;
                                String assetUri = (playlist != null) ? playlist.folder : null;
                                if (assetUri != null && !"".equals(assetUri)) {
                                    assetUri += "/" + trackPath;
                                } else {
                                    assetUri = trackPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                break;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its rows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running fetch and forgets the
                // item, so a late result does not open the info dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    //----------------------------------------------------------------------------------------------
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. A real download result adds the current song title
     * under the item title and builds the stream text; the empty sentinel, compared by identity,
     * or null leaves only title and description. Artist, album and year are always cleared.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title reads, for example, "Radio One", a blank line,
            // then "Song A"; an empty song title keeps only "Radio One".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // A non-zero status reads as online. The text is five lines: status, current and
            // unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean superResult = false;
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu
        );
        // With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is shown now, which also clears progressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selected = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    selected = subMenu.findItem(R.id.shuffle_mode_off);
                else selected = subMenu.findItem(R.id.shuffle_mode_on);
                if (selected != null) selected.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem selected = subMenu.findItem(menuItemId);
                if (selected != null) selected.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Audio119318.this, audioService.getClass()));
                break;
            }
            case R.id.refresh: {
                // The list scroll position is saved before the playlist is rebuilt, and the
                // spinner shows until the EXPANDED or error broadcast.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String trackInfo = "";
                // With a track in the service, the share text is the listening_to string around
                // the now playing text, plus the uri for remote items, for example "Song A"
                // followed by a space and the stream uri. Without one, the playlist's current item
                // is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) trackInfo += " ";
                        trackInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = getSelectedTrackText(playlist.getCurrentItem());
                }
                String shareString = trackInfo;
                // If no track text could be built, the share text names the theme instead.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat can be changed from the menu only when a playlist exists; otherwise the
                // item goes to the superclass.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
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
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // The service is handed this playlist before the play intent, whose track index is the
            // playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio119318.this,
                        audioService.getClass()
                );
                intent.putExtra(
                        "com.ElraRia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                );
                intent.putExtra(
                        "com.ElraRia.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio119318.this,
                        audioService.getClass()
                ));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio119318.this,
                        audioService.getClass()
                ));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only the
            // highlighted row moves and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                        audioService.getPrevAction(),
                        null,
                        Audio119318.this,
                        audioService.getClass()
                ));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio119318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        Audio119318.this,
                        audioService.getClass()
                ));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Audio119318.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                }
                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Track info: the item is stored before showDialog so the progress dialog's prepare
            // step can start the fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Setting a sound needs the system write-settings permission first, then storage
            // permission; the group number is reused as the request code through both steps.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;
            }
            case 4: {
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareString = getSelectedTrackText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            // Pause, stop and rewind act only when the chosen position is the service's current
            // track of this playlist.
            case 16: {
                if (audioService != null && this.playlist != null) {
                    boolean play = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (play) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio119318.this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && this.playlist != null) {
                    boolean play = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (play) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio119318.this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            }
            // Rewind seeks the player to 0 for the playing track and also resets the stored cache
            // position; for any other track only the cached position is reset, which needs the
            // bound cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean hadChanges = false;
                    boolean play = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (play) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(this.playlist.getUri(position), 0);
                        }
                        hadChanges = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(this.playlist.getUri(position), 0);
                        hadChanges = true;
                    }
                    if (hadChanges) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Both groups play the chosen track through playTrack.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Deletion goes through the bound cache service when available, otherwise through a
            // DELETE intent that starts the service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.ElraRia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Only downloadable, non-live items are downloaded, without autoplay.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Download, then play. A PendingIntent to the player's PLAY action for this position
            // is prepared, carrying the playlist id, the manager's action prefix, the title and a
            // second PendingIntent that reloads the playlist JSON; the cache service receives it
            // and starts playback after the download.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct, since pending intents that differ only in extras would
                            // otherwise match each other.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent(
                                    "com.ElraRia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            intent.putExtra(
                                    "com.ElraRia.extra.TRACK_INDEX",
                                    position
                            );
                            intent.putExtra(
                                    "com.ElraRia.extra.PLAYER_TYPE",
                                    0
                            );
                            if (currentPlaylist != null) {
                                intent.putExtra(
                                        "com.ElraRia.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }
                            intent.putExtra(
                                    "com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio119318_PlaylistManager.getActionPrefix()
                            );
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.ElraRia.extra.TITLE", trackTitle);
                            }
                            Intent serviceIntent = Audio119318_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio119318_playlist.json"
                            );
                            int serviceRequestCode = IdGenerator.next();
                            PendingIntent service = PendingIntent.getService(
                                    this,
                                    serviceRequestCode,
                                    serviceIntent,
                                    0
                            );
                            intent.putExtra(
                                    "com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                    service
                            );
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0
                            );
                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent(
                                            "com.ElraRia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119318.PlaylistManager.action.SAVE",
                null,
                Audio119318.this,
                Audio119318_PlaylistManager.class
        );
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119318_playlist.json");
        Audio119318_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.ElraRia.Audio119318.PlaylistManager.action.LOAD",
                null,
                this,
                Audio119318_PlaylistManager.class
        );
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119318_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Seeds the manager with an empty playlist carrying the fixed id, source, modes and owner,
     * then passes the resource array ids so the manager can fill, then save, it. The spinner stays
     * until the EXPANDED broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119318.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio119318_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119318/playlist_66";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119318_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119318_track_files
        );
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119318_track_titles
        );
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119318_track_descriptions
        );
        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119318_track_types
        );
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119318_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio119318
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            // The request is dropped even when playback was not started, and control falls through
            // to clear resumeFromStart as well.
            autoPlayTrack = -1;
        } else if (resumeFromStart) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        resumeFromStart = false;
    }

    //----------------------------------------------------------------------------------------------
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio119318.this,
                    audioService.getClass()
            );
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null; // force recompute
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else updateSeekBarAndTimes();
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setPlaylistForService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's stored index is trusted only if the new list holds the track
                    // the service is actually playing at that index. Otherwise the track is looked
                    // up in the new list by item first and then by uri, and -1 means it was not
                    // found.
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already
                // holds a list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void updateSeekBarAndTimes() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing real is shown yet, so an error or
                    // blank title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxSeek = audioService.getDuration();
                    if (maxSeek != -1) setTotalTimeText(TimeFormatter.format(maxSeek));
                    else setTotalTimeText("0:00");
                    // Starts the one-second progress chain while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and the time text follows the thumb even
                        // when the service is on another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        return mode;
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        return mode;
    }

    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0) showToast(reason);
    }

    //----------------------------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!sameList) serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0) showToast(reason);
    }

    //----------------------------------------------------------------------------------------------
    private void restoreListIndex() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null) return;
        int index = settings.getInt(Preference_listIndex, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    //----------------------------------------------------------------------------------------------
    private void saveListState() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(Preference_listIndex, index);
                if (playlist != null) {
                    editor.putString(
                            Preference_playerState,
                            playlist.playbackState.name()
                    );
                    editor.putInt(
                            Preference_currentTrack,
                            playlist.getCurrentIndex()
                    );
                }
                editor.commit();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        6,
                        position, 0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(
                        1,
                        position, 0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (canSetNotification) {
                menu.add(
                        2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (canSetAlarm) {
                menu.add(
                        3,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (canShare) {
                menu.add(
                        4,
                        position, 0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopBlinking();
        // An expandable playlist is saved, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio119318_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        // The running sync task is cancelled, so its onPostExecute does not redraw; a new one
        // starts on the next cache connection.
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
        // Views cached by the setters are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio119318_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        // Saves the scroll position and current track whenever the activity leaves the foreground.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file at the path the service gives.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds share text for a track: the title with artist, album and year in brackets, joined by
     * commas and skipping empty ones, for example "Song (Band, 1999)". A remote item adds a space
     * and its uri. Without a title only the uri is used, and the result is wrapped in
     * listening_to.
     */
    private String getSelectedTrackText(AudioItem item) {
        String selectedTrackText = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = titleText + " (";
                    if (hasArtist) {
                        titleWithDetails += artistText;
                        if (hasAlbum) {
                            titleWithDetails += ", " + albumText;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        titleWithDetails += albumText;
                        if (hasYear) {
                            titleWithDetails += ", " + yearText;
                        }
                    } else if (hasYear) {
                        titleWithDetails += yearText;
                    }
                    titleText = titleWithDetails + ")";
                }
                if (item.isRemote()) {
                    if (titleText.length() > 0) titleText += " ";
                    titleText += item.uri;
                }
                selectedTrackText = titleText;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    selectedTrackText = item.uri;
            }
        }
        selectedTrackText = getString(R.string.listening_to, selectedTrackText);
        return selectedTrackText;
    }

    /**
     * statusText is stored even when the title view is missing, so later checks see what was meant
     * to show.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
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
     * The pause button shows only while playing on this playlist, the play button otherwise, so
     * exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlayer) {
        boolean isPlaying = isPlayer && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL sets the plain shuffle drawable with the icon colour; SHUFFLE keeps the current
     * drawable and tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the icon colour; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending with the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting again is left to the blinker itself.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only runs once the current time view has been found, and then forces the text visible so a
     * stop during an invisible tick does not hide it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, then zeroes bar and time text.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The accent colour comes from a palette swatch, or when given -1 from the primary text colour
     * of the toolbar theme. The icon colour is the toolbar theme's secondary text colour for that
     * accent, or the accent itself. Transport buttons, title and times use the accent; the mode
     * indicators use the icon colour.
     */
    private void applyToolbarColors(int primaryColorDark) {
        if (primaryColorDark != -1) {
            accentColor = primaryColorDark;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Records the request, then ensures storage permission. If it is missing, a rationale dialog
     * or the system prompt follows and onRequestPermissionsResult finishes the job; if it is
     * granted, the sound is set at once and the pending request cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio119318.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and, after confirmation, opens the system screen for modifying settings
     * with request code 50; onActivityResult continues with the storage permission step. Declining
     * or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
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
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Empty reasons are ignored, and the single reused toast shows the new text.
     */
    private void showToast(String reason) {
        if (reason == null || reason.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
            );
        }
        if (toast != null) {
            toast.setText(reason);
            toast.show();
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Any failure shows a toast; otherwise SetRingtoneService
     * gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG
                ).show();
            } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
            } else {
                Intent intent = new Intent(
                        Audio119318.this,
                        SetRingtoneService.class
                );
                intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resource = -1;
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
        }
        return getString(resource);
    }

    /**
     * Before Android M no write-settings permission is needed, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Codes 1 to 3 set the pending track as ringtone, notification or alarm when the first
     * permission was granted. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; if writing is now allowed, the stored
        // request moves on to the storage step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides whether a live stream's metadata is downloaded or shown empty.
     */
    private boolean isNewUrl(String url) {
        // True for any non-null uri that differs from lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Defaults to true when no telephony service is returned; false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }
}
