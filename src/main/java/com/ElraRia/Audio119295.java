/*
 * Runs a playlist screen for audio tracks: it shows the list and a bar of transport controls, and
 * it drives playback through a bound AudioService. Downloads and per-track cache state go through
 * a bound AudioCacheService. The playlist either comes from static resource arrays or is loaded,
 * expanded and saved by Audio119295_PlaylistManager, which reports back through local broadcasts.
 * onStart binds both services and registers three receivers, and onStop undoes all of this, so all
 * service and broadcast work happens only while the screen is started. Service callbacks,
 * receivers and user actions all rely on one rule: the activity's playlist and the service's
 * playlist must count as the same list (isSamePlaylist) before transport events change the control
 * bar. A small state machine of pending request fields and dialogs handles setting a track as a
 * ringtone, notification or alarm sound, which can need up to two permission steps.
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
 * The activity acts as the click listener for every transport button. It is also the adapter's
 * item-click and context-menu callback, so rows and buttons all report back to methods of this
 * class.
 */
public class Audio119295 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; its only use is isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1, which means not yet resolved. onCreate resolves it once, and the share actions
     * use it to fill in a fallback name when there is no track text.
     */
    int themeId = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareMenu = true;
    /**
     * The visibility that the next titleBlinker run will apply to the current-time view. It flips
     * after every run.
     */
    private boolean titleVisible = false;
    /**
     * -1 means no ringtone request is pending. pendingTrackIndex holds the track index, not a
     * sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Set together with pendingRequestCode and cleared together with it, so both are -1 or both
     * hold a pending request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only those that are null, and onStop unregisters them and nulls the fields, so repeated
     * start/stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All receivers here listen on this in-process broadcast manager, not on
     * system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown in the RecyclerView. It can be swapped for the service's own instance when
     * both hold the same list, or for the manager's freshly loaded or expanded one.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop. Its
     * background work reads playlist, audioService and cacheService straight from this activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created once and then reused by showToast, so a new message replaces the text of the toast
     * already showing instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyToolbarTheme. activeColor tints the transport buttons
     * and text, and inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved across recreation and compared
     * with the "no track" string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons chooses
     * which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onServiceConnected runs and again after onDestroy. Every use checks for null
     * first.
     */
    private AudioService audioService;
    /**
     * True only between a cache-service connection and onStop. While it is true, onStart does not
     * bind again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set on connection. serviceBinding is set as soon as bindService is
     * requested, so a second onStart before the connection arrives does not bind twice. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added by onCreateItemContextMenu and the handling in
     * onContextItemSelected. A disabled action is therefore neither offered nor carried out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so that
     * they are found again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created on the thread that builds the activity. Work posted to it switches dialogs outside
     * the callback that triggered it.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's contents live in these fields instead of in the views.
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched. It is saved as a parcelable, and
     * restoring it tells onCreate that a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, if any. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    // The last stream status page that could not be read, so it isn't requested again and again.
    volatile String lastBadUrl;
    /**
     * Decides between two setups in onCreate: loading and expanding through the playlist manager,
     * or building the list directly from the resource arrays. It also gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to play the first track once the service and playlist are both ready.
     * onServiceConnected and refreshList each consume it and reset it.
     */
    private boolean pendingAutoPlay;
    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A track index from the launching intent, or -1 for none. The first of onServiceConnected and
     * refreshList that finds both the service and the playlist ready plays it and clears it. It
     * takes priority over pendingAutoPlay.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog is open. The dialog's OK button and its cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * True when a refresh animation has been asked for but the refresh menu item did not exist
     * yet. onCreateOptionsMenu starts the animation later, and the flag survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. Only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Held so that the progress action view can be attached and removed. It is null whenever the
     * menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Binding gives a ServiceBinder that holds the service through serviceRef. get() may
     * return null, so every use below checks audioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is always cast to ServiceBinder, so this connection is only valid for a
            // service that returns one.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first, against the activity's current playlist. If the
            // service is already on this list, the bar shows its track and position right away.
            updateSeekBar();
            // A reconnect while the service is paused on this list starts the blinking again,
            // because the receiver's Paused case only runs on a new state change.
            if ((audioService != null) && isPlayingCurrent()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // If the audio service has no playlist yet then assign ours to it. If it
            // already holds this playlist then adopt its instance. Then start any
            // pending auto play.
            if ((playlist != null) && (audioService != null)) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes our list with autoplay off and a start position of 0, so
                // handing it over starts no playback.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // The service already plays this playlist, so use its instance.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The rows must show the service's instance, so that the current index and
                    // playback state they draw are the ones the service updates.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Both auto-play requests are cleared here. refreshList then cannot start the same
                // track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn after the possible playlist swap, so they match the modes
            // of whichever instance is now in use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Unlike the audio connection, the result is used without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the activity-specific cache file is passed
            // to mergeAndDeleteCache.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119295_cache.dat");
            // Each connection starts a new reconciliation pass, pointing the task at this activity
            // so that it can read the current playlist and services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119295.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // playlistLoader is dropped together with the service it belongs to.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make
     * the paused position blink. stopTitleBlink stops the runs and forces the view back to
     * visible, so the time never stays hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleVisible ? View.VISIBLE : View.INVISIBLE));
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Posted with a 1000 ms delay, this runnable moves the seek bar and the time label. It reposts
     * itself only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update the seek bar and the current time while the track plays.
            if (audioService != null) {
                // onStop nulls seekBar, so a run that arrives after stopping does nothing and does
                // not reschedule.
                if (seekBar == null) {
                    return;
                }
                final int ms = audioService.getPosition();
                // A position of -1 means the service has none to report. The label shows 0:00, and
                // SeekBar clamps the negative progress to its minimum.
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                } else {
                    seekBar.setProgress(ms);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs off the main thread and reconciles each playlist item's cache record with the files on
     * disk and with the service's current playback. It returns true when any record changed, and
     * onPostExecute then redraws the list. When the service is bound it also marks stale playing
     * entries as stopped and tracks the live item's state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(); doInBackground reads all of its inputs through this
         * reference.
         */
        Audio119295 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean needUpdate = false;
            // The fields are copied once into locals, so the whole pass uses the same playlist and
            // service objects even if the activity replaces them meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service there is nothing to reconcile. The
            // result is false, so no redraw follows.
            if ((playlist == null) || (activity.cacheService == null)) {
                return Boolean.valueOf(needUpdate);
            }
            final boolean isNetworkAvailable = NetworkState.isDownloadAllowed();
            final boolean isNetworkAndWifiAvailable = NetworkState.isDownloadAllowed();
            // If the audio service is active we're interested in knowing
            // if the current playlist is the one it is playing.
            if (audioService != null) {
                // isService tells whether the service is working on this same list.
                final boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                // An empty placeholder item stands in for the service's item when the service is
                // on another list, so matches() is never given null.
                final AudioItem serviceItem = isService ? audioService.getCurrentItem() : AudioItem.empty();
                final int total = playlist.size();
                // The loop also ends as soon as the task is cancelled, which onStop does.
                for (int index = 0; (index < total) && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        final String uri = item.uri;
                        final boolean isItem = item.matches(serviceItem);
                        // Only items that have a cache record are examined; all others keep their
                        // state.
                        if (activity.cacheService.isItemDownloaded(uri)) {
                            // Update "exists" status.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked cached is downgraded when downloads are not allowed
                            // or its file is gone. For example, a file deleted outside the app
                            // turns cached to false on the next pass.
                            if (cacheItem.cached) {
                                if (!isNetworkAvailable || !activity.cacheFileExists(cacheItem.fileName)) {
                                    // Mark the item as currently unavailable.
                                    activity.cacheService.setItemCached(uri, false);
                                    needUpdate = true;
                                }
                            } else {
                                // A DOWNLOADED record that is not marked cached becomes cached if
                                // its file is present, or resets to NONE otherwise. Either outcome
                                // changes what the row shows.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                            // If we are on Wifi, see if anything needs to be downloaded.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Only queued items that are downloadable and not live streams are
                            // started; live streams are never queued for download here.
                            if (isNetworkAndWifiAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                && (!isService || !isItem)
                            ) {
                                // The audio service is not playing this item so mark it as stopped.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // If this is the current item in the audio service make sure
                        // the item's tracking status is updated.
                        if (isService && isItem) {
                            CacheItem.CacheState newState = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            if (newState != null) {
                                activity.cacheService.setItemStatus(uri, newState);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // Audio service is not enabled, so just update the file download status.
                final int total = playlist.size();
                for (int index = 0; (index < total) && !isCancelled(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        final String uri = item.uri;
                        if (activity.cacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!isNetworkAvailable || !activity.cacheFileExists(cacheItem.fileName)) {
                                    // Mark the item as currently unavailable.
                                    activity.cacheService.setItemCached(uri, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isNetworkAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needUpdate) {
            // Runs on the main thread. It redraws only when the pass finished uncancelled and
            // changed something, and then redraws the whole list, since the changed rows are not
            // tracked.
            if (!isCancelled() && needUpdate && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Registered in onStart for the audio service's broadcasts. It turns state, position,
     * now-playing text and error events into updates of the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore events for a playlist other than the current one.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws on null or on an unknown name.
                String playerState = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // While preparing, the pause button already shows and the position is reset to
                    // 0:00, so the bar shows the new track before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped: // No current track.
                        // onStop nulls seekBar, so the Stopped case looks it up again before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop, any title except the "no track" text is blanked. The "no
                        // track" text stays as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        // updateSeekBar rereads the duration and position and restarts the
                        // progress updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Always update the list, to make sure play and pause icons are refreshed accordingly.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    final int ms = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text is replaced with "no track". While stopped, any other
                // status text such as an error message is kept.
                String trackText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = getString(R.string.no_track);
                } else if ((audioService != null)
                           && (audioService.getState() == AudioService.PlaybackState.Stopped)
                           && (statusText != null)
                           && !statusText.equals(getString(R.string.no_track))) {
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update here.
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the shown one,
     * and errors or failed loads steer the refresh animation and the expansion fallback.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The audio service gets the new playlist if it has none or
                // is already handling this one.
                boolean isService = (audioService != null)
                                    && ((audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the switch, and the incoming list inherits them, so a
                // reload keeps the user's repeat and shuffle setting.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the list through its static current playlist, not through
                // the broadcast intent.
                final Playlist audioFilePlaylist = Audio119295_PlaylistManager.getCurrentPlaylist();
                if (audioFilePlaylist != null) {
                    playlist = audioFilePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load is saved here. expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrent()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the list is rebuilt by expansion, which ends
                // in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isService = (audioService != null)
                                    && ((audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist audioFilePlaylist = Audio119295_PlaylistManager.getCurrentPlaylist();
                if (audioFilePlaylist != null) {
                    playlist = audioFilePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops on this broadcast even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119295.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistStatus = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status extra must be the name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING ends the animation; other errors leave it running.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    /**
     * Hands newPlaylist to the service while keeping the service on its current track where
     * possible. If the service holds a list that neither matches the shown playlist nor has the
     * same identity as newPlaylist, the service is left alone. A service with no list simply takes
     * the new one. For example, a service on index 3 whose item moved to index 5 in the new list
     * finds a different item at 3, so indexOf returns 5 and the new list's current index becomes
     * 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to keep the same track: the service's current index first,
                    // then the current item, then its URI.
                    int newTrackIndex = serviceList.getCurrentIndex();
                    if ((newTrackIndex == -1) || !newPlaylist.isValidIndex(newTrackIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newTrackIndex = newPlaylist.indexOf(item);
                            if (newTrackIndex == -1) {
                                // The URI is the last way to find the item, for lists whose item
                                // objects do not compare as the same.
                                newTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied. For -1 the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's state is copied onto the new list, so rows drawn from it show the
                // state the service is actually in.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns false for a null or empty name and when the cache service is unbound. Otherwise it
     * checks that the file exists at the path the cache service maps the name to.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both the blinker and the view are needed. Without the view nothing is stopped, since the
     * blinker's runs do nothing without it.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as -1 for a row without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index.
     * onContextItemSelected decodes both, so the group numbers here must match its cases.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // An invalid index already returned above, but getItem can still give null. Then the menu
        // gets a generic header and no track-info entry.
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, because hasTelephony reports whether the
        // device can receive calls.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for one item. For title "Song", artist "A", no album and year "1999",
     * it produces "Song (A, 1999)". A remote item then gets a space and its URI appended. An item
     * without a title falls back to its URI alone, and the result is always wrapped in the
     * "listening to" string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                trackInfo = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo = trackInfo + ")";
                }
                // If the item is a URL then add it too.
                if (audioItem.isRemote()) {
                    trackInfo = ((trackInfo.length() > 0) ? trackInfo + " " : trackInfo);
                    trackInfo = trackInfo + audioItem.uri;
                }
            } else {
                // The title is empty so share the location if there is one.
                final String location = audioItem.uri;
                if ((location != null) && (location.length() > 0)) {
                    trackInfo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * The values are stored before any dialog or permission prompt because the answer arrives
     * asynchronously in onRequestPermissionsResult. trackIndex (see onContextItemSelected) is
     * passed to setRingtoneFromItem as the position.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // With the storage permission already granted, the sound is set at once and the pending
        // values are cleared.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first. Its positive button requests the permission under
            // pendingRequestCode, so the result arrives with the code the switch in
            // onRequestPermissionsResult expects.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio119295.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Any other button counts as a refusal, so the pending request
                                    // is dropped.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    });
            } else {
                // The request code doubles as the sound type. onRequestPermissionsResult maps it
                // back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager service to load the saved list, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast on
     * the playlist manager receiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.ElraRia.Audio119295.PlaylistManager.action.LOAD",
            null, this, Audio119295_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored. Other ids fall through all branches without effect.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Resume playback at the current track, or at the first track if there is none.
            if (audioService == null) {
                return;
            }
            // The shown list is handed to the service first, so Play always acts on this list even
            // if the service held another one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist the play request uses index 0.
            final int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this list. Otherwise they
            // just move the local selection and redraw, and no playback starts.
            if (isPlayingCurrent()) {
                final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes. A mode other than SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycle from Off to One to All to Off.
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index that onCreateItemContextMenu stored. The group id
        // picks the action.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int group = menuItem.getGroupId();
        switch (group) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound may first need the system write-settings grant.
                    // Without it the user is sent to the settings screen, and onActivityResult
                    // continues with the storage permission step.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackInfo = buildNowPlayingText(audioItem);
                            // If the built text is empty, the share falls back to the theme's
                            // name.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Downloads the track and plays it afterwards. The play request is packed into a
            // PendingIntent for AudioService, carrying a second PendingIntent that reloads the
            // playlist from its file, and the cache service fires it once the download is done.
            // Fresh ids from IdGenerator keep these PendingIntents apart from earlier ones, since
            // PendingIntent reuses an existing one for an equal intent with the same request code.
            case 11: // Download and play when done
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119295_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio119295_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly. Otherwise the same
                            // request goes through a startService intent with the autoplay options
                            // as extras.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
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
            }
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The same download works whether or not the cache service is bound;
                        // unbound, it is started with an intent and autoplay off.
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; unbound, the request does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row's track.
            case 15: // Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause applies only when this row is the service's current track in this same
                // list.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // Restart from the beginning
            {
                // For the playing track, restarting seeks the service to 0 and resets the saved
                // position. For any other track, only the saved position is reset, and only when
                // the cache service is bound.
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(index), 0);
                        }
                        needUpdate = true;
                    } else if (cacheService != null) {
                        // Not currently playing.
                        cacheService.setItemPosition(playlist.getUri(index), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting works bound or unbound: it falls back to a DELETE intent for
                        // the cache service.
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group returns true, even when its feature flag stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119295_activity_title);
        // The music controls come from a stub. setInflatedId(NO_ID) keeps the id of the inflated
        // layout's root, so the later lookups of R.id.music_controls find the inflated controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout root
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip some
        // layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme is resolved only once per instance.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // Restore the track info data so the dialogs can be recreated.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo ends up true if the info dialog was open or a fetch was in
            // progress. This decides the maximum age used to load the playlist below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Restores the last unreadable status URL, so it is still skipped after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Handle any track number that we may have been given.
        final Intent i = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation does not play the
        // track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            // The notification flag is read but not stored.
            i.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is not already busy loading, the list is either loaded through it or
        // built here. If it is busy, the pending broadcast will deliver the list.
        if (!Audio119295_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119295_track_types, R.array.Audio119295_track_files);
            if (playlistExpandable) {
                // Load the saved playlist; reload it at once if a dialog is being restored.
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age of the saved playlist; a dialog being
                // restored uses 0 instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the static track arrays.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must match the one in expandPlaylist. Every isSamePlaylist check between this
                // activity's playlist and the service's playlist relies on it, and a mismatch
                // makes the activity treat the service as playing some other list.
                expander.id = "Audio119295/playlist_34";
                // The four resource arrays are read in parallel, one entry per track.
                final Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio119295_track_files,
                        R.array.Audio119295_track_titles,
                        R.array.Audio119295_track_descriptions,
                        R.array.Audio119295_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // A static list is ready at once, so the adapter is set up here instead of waiting
                // for a broadcast.
                refreshList();
            }
        } else {
            // On recreation the saved expandable flag stands. Only a fresh start works it out
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119295_track_types, R.array.Audio119295_track_files);
            }
            // An expansion still running when the activity was rebuilt restarts the refresh
            // animation, so it keeps showing.
            if (Audio119295_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme; the swatch
        // callback can override it later.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarTextColor) {
        // -1 means no swatch colour, so the controls keep their background and only the text
        // colour is applied.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line and text) is shown only when its value is
                // non-empty and hidden completely otherwise, so empty fields take no space.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would find no content height to scroll into. It
                            // restores the position saved across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item == null) {
                    // The item can be gone when a restored dialog is prepared with nothing to
                    // fetch. Removing the dialog and the toast are posted so they happen after the
                    // current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio119295.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
                // Live streams get their status page instead of tags, unless the same URL already
                // failed.
                if (item.type.isLiveStream()) {
                    // Don't keep requesting the same bad status page over and over.
                    if (hasNewUrl(item.uri)) {
                        pendingItem = item;
                        final Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // Compared with ==, so only the object that DownloadResult.empty()
                                // returns counts as empty, not an equal one. A null or empty
                                // result records this URL in lastBadUrl. Asking again for the
                                // same stream then shows the dialog without contacting the server.
                                if ((result == null) || (result == DownloadResult.empty())) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        });
                        // The downloader becomes the cancellable task, so cancelling the progress
                        // dialog stops it.
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL that already failed skips the request and shows the dialog at once
                    // with the item's own title and description.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingItem = item;
                // Tag results are posted through the handler, so the progress dialog is swapped
                // for the info dialog outside the listener call.
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // Without tags (null) the artist, album and year are cleared.
                                    trackInfoTitle = item.title;
                                    // When the tags are null, the artist, album and year are set
                                    // to empty strings, which hides their sections.
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by name. A playlist folder is prefixed, so folder "music" and
                // URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    // Read the tags of an asset file.
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String itemName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                            itemName = folder + "/" + itemName;
                        }
                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed, which it cannot return a descriptor for.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemName)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still appears, filled with what the playlist
                        // knows.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what the playlist itself knows about the track.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = item.album;
                                    trackInfoArtist = item.artist;
                                    trackInfoYear = item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Read the tags of a remote file.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so that onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog (back button or outside touch) stops the fetch
                // and forgets the item, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Always show the share item as an action.
        if (showShareMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            // An animation requested before the menu existed starts now, because the refresh item
            // is available only from this point.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: // Share
            {
                String trackInfo = "";
                // The share text prefers what the service is playing, unless that is the "no
                // track" text, and adds the URI of a remote item. Without a service track it uses
                // the list's current item.
                if ((audioService != null ) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Expand the playlist again.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // The list position and the current track are written on every pause.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                boolean isShuffle = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);
                if (isShuffle) {
                    menuItemId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleSelection = shuffleSubmenu.findItem(menuItemId);
                if (shuffleSelection != null) {
                    shuffleSelection.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatSelection = repeatSubmenu.findItem(menuItemId);
                if (repeatSelection != null) {
                    repeatSelection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // On return to the screen, an expanded list is expanded again and a saved list is reloaded
        // with the 24 hour maximum age. Any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // Expand the playlist again or reload the saved one.
            final PlaylistStatus status = Audio119295_PlaylistManager.readStatus(this);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is stored only when set, so its absence after restore means no fetch
        // was running.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        // Save everything we need to recreate the dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the open dialog, because only the view knows
                // the user's current scroll.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra is fixed at 0 on this start intent.
            startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Hook up the receiver that gets updates on audio service state changes.
        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.ElraRia.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119295.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119295_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // The views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        stopRefreshAnimation();
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preferences come first. The playlist, then the service, then OFF are used only
        // when the preferences object is null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, ending at SEQUENTIAL.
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

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingCurrent() {
        // The central check of this class: service events and controls apply only while the
        // service holds a list with the same identity as the shown one.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // A shared preferences file, opened by activityName, stores the repeat and shuffle modes.
        // It is separate from getPreferences, which holds the scroll position and track.
        return this.getSharedPreferences(activityName, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must be a RepeatMode constant, or valueOf throws. A missing key
            // gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void updatePlayPauseButtons(boolean isPlay) {
        // Playing is shown only when the service plays this list. For example, a service playing
        // another list still shows the play button here.
        final boolean isPlaying = isPlay && isPlayingCurrent();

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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Repeat-all and repeat-one use different icons and are tinted active; OFF uses the
        // repeat-all icon tinted inactive.
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // OFF
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Applied to the service, the playlist and the indicator, then stored. commit writes
        // synchronously, so the next getRepeatMode reads the new value.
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
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on tints the current icon active. Any other mode restores the shuffle icon and
        // tints it inactive.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // SEQUENTIAL and unknown
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Choosing shuffle reshuffles the shown list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from ours. When the
                // service holds this very instance, it was already shuffled above and would
                // otherwise be shuffled twice.
                boolean isSamePlaylist = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
                if (!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored the same way as the repeat mode, so it survives restarts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    private boolean hasNewUrl(String url) {
        // False for a null URL and for the URL that last gave no usable status, so that one is not
        // requested again.
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Shows the info dialog for a live stream. With a status result, the title gets the stream's
     * current song after a blank line, and the status text lists online state, listeners, peak,
     * maximum and bitrate, one per line. Without one, only the item's title and description
     * appear. The dialog switch is posted through the handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult shoutcast) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Fill the track info from the stream status, if there is any.
                    if ((shoutcast == null) || (shoutcast == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                            + lineSeparator + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 counts as offline and any other value as online.
                        trackInfoShoutcast = getString((shoutcast.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119295_activity_title);
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as able to take calls. Only a reported phone
        // type of NONE returns false.
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // The ringtone work needs mounted external storage, and setRingtoneFromItem checks this
        // before anything else.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then asks the user before opening the system screen where this
     * package can be allowed to change settings. The answer comes back through onActivityResult
     * under REQUEST_WRITE_SETTINGS, and a refusal clears the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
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
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before Android M the grant comes at install, so only M and later ask the system.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Checks storage, playlist, a valid item, that it is not a live stream, and, for a ringtone,
     * that the device has telephony. Only then is the item passed to SetRingtoneService with its
     * folder and type. Every failing check shows its own toast.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio119295.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio119295.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(Audio119295.this,
                            SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio119295.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio119295.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio119295.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used here are valid. Any other throws, which also
        // ends the toast that asked for the name.
        final int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private void expandPlaylist() {
        // Sets the manager's current playlist to one built with the fixed id and the current
        // modes. It then asks the manager to expand the four resource arrays into it and save the
        // result. The finished list arrives as PLAYLIST_EXPANDED.
        final Intent loadIntent = new Intent("com.ElraRia.Audio119295.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119295_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must match the one in onCreate, which explains why.
        expander.id = "Audio119295/playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119295_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119295_track_files);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119295_track_titles);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119295_track_descriptions);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119295_track_types);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Creates the adapter on the first call and later only swaps its playlist. It then
        // restores the scroll position and runs any pending auto play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio119295));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Automatically scroll to the last selected item.
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // Auto play only if the service is stopped, or paused on another playlist.
        if (autoPlayTrack >= 0) {
            boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!pendingAutoPlay) {
                return;
            }
            boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so later comparisons still see
        // the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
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

    private void playTrack(int index) {
        // The index is stored on the playlist even if playback cannot start below, so the list
        // highlights the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The UI is updated in the broadcast receiver.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter. An index outside its list, or a missing service,
            // returns without playing.
            item = (AudioItem)adapter.getItem(index);
        }
        if ((item == null) || (audioService == null)) {
            return;
        }
        // The service gets this list with autoplay off and start position 0, and the explicit play
        // intent then chooses the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
        startService(startIntent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // When not yet bound, the same intent is used to bind, so onServiceConnected finishes the
        // setup.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Query the service state right away instead of waiting for its broadcasts.
            updateSeekBar();
        }
    }

    private void restoreListPosition() {
        // Reads the activity's own preferences file, not the one getPrefs opens.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int scroll = prefs.getInt(SCROLL_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scroll);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (no fully visible row) is stored as 0, so the restore scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SCROLL_INDEX_PREF, firstVisible);
                    if (playlist != null) {
                        // The playback state name and the current index are saved next to the
                        // scroll position.
                        editor.putString(STATE_PREF, playlist.playbackState.name());
                        editor.putInt(TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The manager saves whatever list it holds as current, so ours is installed first.
        final Intent saveIntent = new Intent("com.ElraRia.Audio119295.PlaylistManager.action.SAVE",
                null, this, Audio119295_PlaylistManager.class);
        saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Ensure the manager starts off with the right playlist.
        Audio119295_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, start the animation once the item exists.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshAnimating = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Removing the action view restores the normal refresh icon. The flag is cleared even when
        // no item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener okCancelClickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, okCancelClickListener)
                .setNegativeButton(android.R.string.no, okCancelClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Brings the control bar into line with the service. The seek bar is looked up again on every
     * call, and its listener is set again each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Without the service, or when it is on another list, the bar is disabled and reset to the
        // no-track state.
        if ((audioService == null) || !isPlayingCurrent()) {
            // Clear the seek bar, times and play button when the current
            // playlist isn't the one being played.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when nothing meaningful is shown yet,
                // so an error message or a blank set after a stop is kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int ms = audioService.getPosition();
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTimeText(TimeFormatter.format(ms));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                // Keep the progress updated while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service plays this list.
                    // Progress set by code is ignored, so the updates from progressUpdater do not
                    // feed back into the service.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar arg0) {
                }
            });
            // The buttons follow the service's playing flag, which updatePlayPauseButtons also
            // checks against this list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(String toastText) {
        // Null or empty messages are skipped. Otherwise the single toast is reused, so quick
        // repeats replace the text instead of stacking.
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Tints every control. activeColor is used for buttons and text, and inactiveColor, derived
     * from activeColor through the toolbar theme, for the shuffle and repeat indicators. When the
     * theme has no toolbar theme and -1 is passed, activeColor keeps its previous value.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        // -1 means take the text color from the toolbar theme.
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                       activeColor);
        }
        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Request codes for the three sound types. They are passed both to the permission request and
     * to requestWriteSettingsPermission, and mapped back to RingtoneManager types afterwards.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids share their values with the request codes, but dialogs and permission requests
     * use separate code spaces, so they cannot clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The scroll index, playback state and track index are kept in the activity's own preferences
     * file.
     */
    private static final String SCROLL_INDEX_PREF = "listIndex";
    private static final String STATE_PREF = "playerState";
    private static final String TRACK_PREF = "currentTrack";
    /**
     * The repeat and shuffle modes are stored by constant name in the file named by activityName.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String PLAYLIST_FILENAME = "Audio119295_playlist.json";
    private static final String activityName = "com.ElraRia.AudioActivity";

}
