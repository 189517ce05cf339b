/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while a bound AudioCacheService keeps records of
 * downloaded copies. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes each of these. The playlist either comes straight from resource arrays or,
 * when expandable, from a separate playlist manager service that loads, expands and saves it and
 * answers with broadcasts handled by PlaylistManagerReceiver. Playback state flows back through
 * AudioServiceReceiver broadcasts and a one-second progress poller into the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the local and the service playlist, while context-menu actions cover track info
 * dialogs, sharing, downloads and setting a track as ringtone, notification or alarm sound after
 * permission checks.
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
 * Listens for clicks on its own control buttons (play, pause, prev, next, shuffle and repeat
 * indicators) and for row taps and row context menus from PlaylistAdapter. refreshList passes this
 * activity as each of those listeners when it creates the adapter.
 */
public class Audio119311 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * 86,400,000 ms is 24 hours. It is sent as the MAX_AGE_MILLISECS extra of a playlist LOAD
     * request from onCreate and onRestart. onCreate sends 0 instead when a track info dialog or
     * its fetch was in progress before recreation.
     */
    private static final long SYNC_INTERVAL = 86400000L;
    private static boolean autoResumeEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch gives a body color other than -1; it
     * becomes the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. Several paths
     * compare it with the no_track string: updateSeekBar only replaces the title when it is null
     * or shows no_track, and the Stopped and now-playing handlers blank it unless it already shows
     * no_track. Saved as "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected and set to null in onDestroy. onServiceDisconnected and
     * onStop leave it as it is, so the last reference can outlive the binding; callers check it
     * for null, and most also check isCurrentPlaying, before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a cache connection callback until onStop or a disconnect; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One sync task per cache connection. onStop cancels it with interruption and drops it, and
     * onPostExecute skips the list refresh once it is cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog's content, inflated each time dialog 2 is created.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description. It is saved across recreation and reapplied
     * by onPrepareDialog, and showTrackInfo resets it to 0 for each fresh result.
     */
    int trackInfoScrollY;
    /**
     * Track info texts for dialog 2. fillShoutcastTrackInfo writes all six, onSaveInstanceState
     * and onCreate carry them over recreation, and onPrepareDialog shows each non-empty one in its
     * own section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The track info context action sets it before showing
     * dialog 3, and onPrepareDialog starts the fetch from it. showTrackInfo, a failed asset open
     * or cancelling the progress dialog clears it. It is saved as a parcelable, and a restored
     * non-null value makes onCreate treat a track info dialog as open.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, held so that cancelling the progress dialog or onDestroy can cancel it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not fetched again; onPrepareDialog shows empty
     * info for it at once. Declared volatile so that a write from another thread is visible to the
     * UI thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. In
     * that case the list comes from PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, onStop saves
     * it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment that both a playlist and a service are present plays track 0; an
     * explicit autoPlayTrack takes precedence. onCreate starts it as false.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefreshAction is set; the refresh spinner is
     * attached to it as an action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can start it. Saved as "StartProgressWhenActionReady" so a spinner survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK button and its cancel clear
     * it. onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and sharing uses it to name the theme
     * when no item text is available.
     */
    int themeId = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row of a set-as request that is waiting
     * on a settings or permission step; -1 means none. Every end of that flow, whether granted,
     * denied or cancelled, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors when a toolbar theme or a title color is available. Primary
     * tints the main controls and the active indicators; secondary tints the inactive shuffle and
     * repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindRequested stops onStart from binding again while a bind it started has not connected
     * yet. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so an entry that is not offered is also ignored if its group arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Next visibility the blinker applies to the current time label; it flips on each blinker run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the thread that constructs it, so posts from showTrackInfo and
     * onPrepareDialog run their UI work on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, -1 when none.
     * onServiceConnected or refreshList plays it, whichever first sees both a playlist and a
     * service, and then sets it back to -1. onSaveInstanceState keeps a request that has not been
     * served yet.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. On connect it redraws the seek bar, reconciles this
     * screen's playlist with the service's and serves any pending auto-play; on disconnect only
     * the bound flag changes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder that holds a reference to the service; the steps below
            // check the result for null before using it.
            Audio119311.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio119311.this.serviceBound = true;
            Audio119311.this.updateSeekBar();
            // The receiver only starts the blink when a Paused broadcast arrives, so a track that
            // is already paused on this playlist needs the blink started here.
            if (Audio119311.this.audioService != null && Audio119311.this.isCurrentPlaying() && Audio119311.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio119311.this.startTimeBlink();
            }
            // If the service holds a non-empty playlist that isSamePlaylist with ours, the
            // service's object replaces ours, so both share one instance along with its current
            // index and state. If the service holds no playlist or an empty one, ours is handed
            // over. A non-empty service playlist that differs is left alone.
            if (Audio119311.this.playlist != null && Audio119311.this.audioService != null) {
                Playlist servicePlaylist = Audio119311.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio119311.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio119311.this.playlist = servicePlaylist;
                        // Each hand-over of a playlist in this class also sets startPosition to 0
                        // and turns auto-play off before any play command is sent.
                        Audio119311.this.audioService.startPosition = 0;
                        Audio119311.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio119311.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio119311.this.audioService.setPlaylist(Audio119311.this.playlist);
                    Audio119311.this.audioService.startPosition = 0;
                    Audio119311.this.audioService.setAutoPlay(false);
                }
                // An explicit index wins over the pending flag. Example: the screen is launched
                // with AutoPlayTrack 2 and the service connects; track 2 plays and both markers
                // are cleared, so a later reconnect does not play it again.
                if (Audio119311.this.autoPlayTrack >= 0) {
                    Audio119311.this.playTrack(Audio119311.this.autoPlayTrack);
                    Audio119311.this.autoPlayTrack = -1;
                    Audio119311.this.autoPlayPending = false;
                } else if (Audio119311.this.autoPlayPending) {
                    Audio119311.this.playTrack(0);
                    Audio119311.this.autoPlayPending = false;
                }
            }
            Audio119311.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is not cleared here, so the old reference stays until onDestroy.
            Audio119311.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and starts a cache sync each time it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio119311.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio119311.this.cacheBound = true;
            // The cache service is pointed at the shared audio_cache.dat first. Then
            // mergeAndDeleteCache is called with this screen's own cache file name, and both steps
            // happen before the sync task reads any cache item.
            Audio119311.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio119311.this.audioCacheService.mergeAndDeleteCache("Audio119311_cache.dat");
            // The task reads its activity field in doInBackground, so the field must be set before
            // execute.
            Audio119311.this.cacheSyncTask = new CacheSyncTask();
            Audio119311.this.cacheSyncTask.activity = Audio119311.this;
            Audio119311.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio119311.this.cacheBound = false;
            Audio119311.this.playlistLoader = null;
        }
    };

    // Toggles the current time view while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio119311.this.currentTimeView != null) {
                // INVISIBLE keeps the text's layout
                // space, so the controls do not shift while it blinks.
                Audio119311.this.currentTimeView.setVisibility(Audio119311.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio119311.this.timeVisible = !Audio119311.this.timeVisible;
            }
        }
    });

    /**
     * Progress poller. Each run copies the service position to the seek bar and the current time
     * label, and reposts itself after 1000 ms while the service is playing, so the loop ends by
     * itself on pause or stop. onStop sets seekBar to null, which also ends the loop at its next
     * run. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio119311.this.audioService != null) {
                if (Audio119311.this.seekBar != null) {
                    int position = Audio119311.this.audioService.getPosition();
                    // A position of -1 shows as 0:00 instead of a formatted time.
                    if (position != -1) {
                        Audio119311.this.seekBar.setProgress(position);
                        Audio119311.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio119311.this.seekBar.setProgress(position);
                        Audio119311.this.setCurrentTime("0:00");
                    }
                    if (Audio119311.this.audioService.isPlaying()) {
                        Audio119311.this.seekBar.postDelayed(Audio119311.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background reconciliation, item by item, of cache records with the files on disk and with
     * the current playback. doInBackground reports whether any record changed, and onPostExecute
     * then refreshes the list. It reads the activity's fields from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio119311 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service, and the result is then
            // false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Download availability is read once per run, not once per item.
                boolean canDownload = NetworkState.isDownloadAllowed();
                // With a service, the file checks are combined with playback statuses; without
                // one, the else branch only checks files.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty placeholder item stands
                    // in, and the current-item status block below is skipped for every row.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = currentPlaylist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.audioCacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                // The downloaded flag is set but the file is missing, so the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED item starts downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record that is not the service's current item in this
                                // playlist becomes STOPPED. Example: the service has moved from
                                // row 2 to row 3, so row 2's PLAYING record turns STOPPED here.
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                if (canDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs for every item, downloaded or not. The service's current item
                            // gets STREAMING or PLAYING while playing and PAUSED while paused; in
                            // any other state, continue leaves its record as it is and does not
                            // touch changed.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(itemUri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with the same two rules as
                    // above. Each continue skips an item that needs no change, so that item does
                    // not set changed.
                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemCached(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemCached(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread after the background pass; a cancelled task or an unchanged
            // result leaves the list alone.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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
     * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the service
     * holds this screen's playlist, so playback of a different playlist does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio119311.this.isCurrentPlaying()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on any
                // other string, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the title comes from the service's now-playing text, the pause
                    // button shows, the blink stops, and progress goes back to 0:00 before the new
                    // track reports a position.
                    case Preparing:
                        if (Audio119311.this.audioService != null) {
                            Audio119311.this.setTrackTitle(Audio119311.this.audioService.getNowPlayingText());
                        }
                        Audio119311.this.updatePlayPause(true);
                        Audio119311.this.stopTimeBlink();
                        if (Audio119311.this.seekBar != null) {
                            Audio119311.this.seekBar.setProgress(0);
                        }
                        Audio119311.this.setCurrentTime("0:00");
                        break;
                    // Stopped: progress is reset, the play button shows, and the title is blanked
                    // unless it already shows no_track. Example: "Song A" becomes "", while the
                    // no_track text is left as it is.
                    case Stopped:
                        Audio119311.this.resetSeekBar();
                        Audio119311.this.updatePlayPause(false);
                        Audio119311.this.stopTimeBlink();
                        if (Audio119311.this.statusText != null && !Audio119311.this.statusText.equals(Audio119311.this.getString(R.string.no_track))) {
                            Audio119311.this.setTrackTitle("");
                        }
                        break;
                    // Playing: updateSeekBar reads the duration and position and restarts the
                    // progress poller.
                    case Playing:
                        Audio119311.this.updateSeekBar();
                        Audio119311.this.updatePlayPause(true);
                        Audio119311.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio119311.this.updatePlayPause(false);
                        Audio119311.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so each row's playback marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio119311.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio119311.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when it is absent, which moves the bar to the
                    // start.
                    int seekPos = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    Audio119311.this.seekBar.setProgress(seekPos);
                    Audio119311.this.setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            // An empty or missing text shows no_track. A non-empty text is blanked while the
            // service is stopped and the title is not no_track, which keeps a stopped screen in
            // line with the Stopped branch.
            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio119311.this.audioService != null && Audio119311.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio119311.this.statusText != null
                            && !Audio119311.this.statusText.equals(Audio119311.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio119311.this.getString(R.string.no_track);
                }
                Audio119311.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED reaches this point with no effect; ERROR puts its message in the title
            // when one is given.
            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio119311.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * this screen's one, a failed load falls back to expanding from resources, and an expanding
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false when there is no service or the service holds a different
                // playlist, so the direct hand-over below is skipped; syncServicePlaylist still
                // applies its own checks.
                if (Audio119311.this.audioService == null
                        || Audio119311.this.audioService.getPlaylist() != null && !Audio119311.this.audioService.getPlaylist().isSamePlaylist(Audio119311.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist is replaced, so the preference value, or
                // the old playlist's mode, is carried onto the loaded one instead of whatever the
                // file held.
                Playlist.RepeatMode savedRepeatMode = Audio119311.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio119311.this.getShuffleMode();
                Playlist currentPlaylist = Audio119311_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio119311.this.playlist = currentPlaylist;
                    Audio119311.this.playlist.repeatMode = savedRepeatMode;
                    Audio119311.this.playlist.shuffleMode = savedShuffleMode;
                    // The service gets the playlist, with its current track kept, before the list
                    // is redrawn and before any auto-play is served by refreshList.
                    Audio119311.this.syncServicePlaylist(Audio119311.this.playlist);
                    Audio119311.this.refreshList();
                    Audio119311.this.updateModeIndicators();
                    // The loaded playlist, which now carries this screen's modes, is written back
                    // through the manager. The expanded case below has no save, because
                    // expandPlaylist already asks for SAVE_AFTER_EXPANDING.
                    Audio119311.this.savePlaylist();
                    if (updateService) {
                        Audio119311.this.audioService.setPlaylist(Audio119311.this.playlist);
                        Audio119311.this.audioService.startPosition = 0;
                    }
                    Audio119311.this.updateSeekBar();
                    if (Audio119311.this.audioService != null && Audio119311.this.isCurrentPlaying()
                            && Audio119311.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio119311.this.startTimeBlink();
                    }
                }
                return;
            }
            // No saved playlist was loaded, so one is built by expanding the resource arrays;
            // expandPlaylist also starts the refresh spinner.
            if ("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio119311.this.expandPlaylist();
                return;
            }
            if ("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio119311.this.audioService == null
                        || Audio119311.this.audioService.getPlaylist() != null && !Audio119311.this.audioService.getPlaylist().isSamePlaylist(Audio119311.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode savedRepeatMode = Audio119311.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio119311.this.getShuffleMode();
                Playlist currentPlaylist = Audio119311_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio119311.this.playlist = currentPlaylist;
                    Audio119311.this.playlist.repeatMode = savedRepeatMode;
                    Audio119311.this.playlist.shuffleMode = savedShuffleMode;
                    Audio119311.this.syncServicePlaylist(Audio119311.this.playlist);
                    Audio119311.this.refreshList();
                    Audio119311.this.updateModeIndicators();
                    if (updateService) {
                        Audio119311.this.audioService.setPlaylist(Audio119311.this.playlist);
                        Audio119311.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no current playlist.
                Audio119311.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing here. For ERROR, the status must name a PlaylistStatus
            // constant, because valueOf throws otherwise, and only ERROR_EXPANDING has an effect.
            if (!"com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio119311.this.stopRefreshAnimation();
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
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the controls and the list and restores saved state. It then gets a playlist in one of
     * three ways: from the manager when expandable, directly from resource arrays otherwise, or,
     * when the manager is already loading or expanding, by waiting for its broadcast. Services are
     * not bound yet; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119311_activity_title);
        // The music controls are inflated into a stub; if inflate gives null, the stub is hidden
        // instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id. onToolbarSwatchReady
            // finds the layout by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; updatePlayPause looks them up again by the same
        // ids if they are still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is required here; setHasFixedSize tells it that adapter changes do not
        // change the size of the list view itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        boolean oldShowingTrackInfo;
        // After recreation, a restored gettingTrackItem means the info fetch was still running, so
        // the screen counts as showing track info. Example: rotating while the progress dialog is
        // up restores the item and makes the playlist load use a max age of 0.
        if (savedInstanceState != null) {
            oldShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = oldShowingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                oldShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            oldShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            this.autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // reaches the receivers that onStart registers.
        if (!Audio119311_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119311_track_types, R.array.Audio119311_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 24 hours normally, and 0 when track info was showing or being
                // fetched before recreation.
                startPlaylistLoad(!this.showingTrackInfo && !oldShowingTrackInfo ? SYNC_INTERVAL : 0L);
            } else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays, with the same id string that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119311/playlist_52";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio119311_track_files,
                        R.array.Audio119311_track_titles, R.array.Audio119311_track_descriptions,
                        R.array.Audio119311_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // audioService is still null in a new activity, so refreshList only sets up the
                // adapter and the scroll position here; auto-play waits for onServiceConnected.
                refreshList();
            }
        } else {
            // Only a fresh start needs to compute these flags; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119311_track_types, R.array.Audio119311_track_files);
            }
            if (Audio119311_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // The rotation is recorded once at creation; getSystemService("window") returns the
        // WindowManager.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Sets the initial colors from the toolbar theme; onToolbarSwatchReady recolors once a
        // swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119311_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. After that it serves a pending auto-play once both a playlist and
     * a service exist. While either is missing, the auto-play markers are left for a later call or
     * for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119311));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Auto-play starts only when the service is stopped, or is paused on a different playlist;
        // a service paused on this same playlist keeps its pause. Example: autoPlayTrack 4 with
        // the service paused on this playlist plays nothing, yet autoPlayTrack still becomes -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean alsoPlay = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !alsoPlay)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending flag there is nothing to serve, and the flag stays false.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean alsoPlay = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !alsoPlay)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Audio119311_playlist.json; the result
     * comes back through PlaylistManagerReceiver. Load, expand and save all use that one file
     * name.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.ElraRia.Audio119311.PlaylistManager.action.LOAD", null, this, Audio119311_PlaylistManager.class);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119311_playlist.json");
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Publishes a fresh playlist, carrying this screen's id, modes and owner class, as the
     * manager's current playlist. It then asks the manager to expand it from the four resource
     * arrays and save it to the playlist file. The spinner started here is stopped by the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ElraRia.Audio119311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119311_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio119311/playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The static current playlist is set before the service is started, so it is in place when
        // the EXPAND action runs.
        Audio119311_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119311_track_files);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119311_track_titles);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119311_track_descriptions);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119311_track_types);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119311_playlist.json");
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The manager's static current playlist is set to this screen's playlist before the SAVE
     * action is started, so that this instance is the one handed over for saving.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ElraRia.Audio119311.PlaylistManager.action.SAVE", null, this, Audio119311_PlaylistManager.class);
        saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119311_playlist.json");
        Audio119311_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new playlist is handed over as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service still holds this screen's playlist by matches, the index search
                // is skipped. If it holds a different playlist, the new one is only accepted when
                // isSamePlaylist says they describe the same list; otherwise the service keeps its
                // own.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track selected in the new playlist. The service
                    // playlist's own index is used while the new playlist holds the service's
                    // current item at that index; otherwise the item is looked up by identity and
                    // then by uri. Example: the service sits at index 3, but row 3 of the new
                    // playlist does not match its current item; indexOf runs, then indexOfUri, and
                    // if both give -1 the new playlist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new playlist takes the service's playback state, so its rows draw the right
                // marker.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * A body color of -1 means the swatch gave none, and the bar keeps its background. The title
     * color always goes to applyThemeColors, where -1 again means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            this.toolbarColor = bodyColor;
            LinearLayout items = (LinearLayout) findViewById(R.id.music_controls);
            if (items != null) {
                items.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * -1 means resolving the text color from the toolbar theme; if that theme attribute resolves
     * to 0, the current primary color is kept. The secondary color is derived from the primary
     * through the same theme, or equals the primary without one. Shuffle and repeat start in the
     * secondary color, and updateShuffleIndicator and updateRepeatIndicator later switch the
     * active one to primary.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarThemeAttrIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrIndex != 0) {
                toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrIndex));
                this.primaryColor = toolbarTextColor;
            }
        } else {
            this.primaryColor = toolbarTextColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Routes the control buttons. Play and the transport commands go to the service as start
     * intents built from the service's own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and starts the play action at the
                // playlist's current index, or at 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next are service commands. Otherwise
                // they only move the local selection and redraw the rows, without starting
                // playback.
                if (isCurrentPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and the row position as its item id, and
        // onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share. Track info is offered only for a real item, and the
        // ringtone entry only when hasTelephony reports telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches context actions by group id, with the row position in the item id; an item id
        // of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored before showDialog(3), because onPrepareDialog for that
        // dialog starts the fetch from gettingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.gettingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean sendAnalytics = false;
        switch (groupId) {
            // Set-as flow for groups 1 to 3. On Android M and later the write-settings permission
            // comes first, through requestWriteSettings, the system settings screen and
            // onActivityResult. Then requestRingtonePermission checks storage permission, possibly
            // via onRequestPermissionsResult, and setAsRingtone finally starts the service.
            // Example: choosing alarm on a device lacking both permissions goes through both
            // prompts and ends in setAsRingtone with type 4.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            // Share: the item's describeItem text goes to a plain-text SEND intent, or a
            // listening-to text with the theme name when that text is empty.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeItem(selected);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ThemeResolver.getName(this, this.themeId)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Group 11 downloads the item and gives the cache service a PendingIntent that plays
            // this row afterwards. The PendingIntent carries the playlist id, the manager prefix,
            // the title and a nested PendingIntent that reloads the playlist file. Fresh request
            // codes from IdGenerator keep each PendingIntent distinct, because Android matches
            // PendingIntents by intent and request code but not by extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119311_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio119311_PlaylistManager.createLoadIntent(this, "Audio119311_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(selected.uri, false, true, playPendingIntent);
                            } else {
                                // Without a bound cache service, the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY set.
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            sendAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing; only items that are downloadable and not live
            // streams qualify.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, and only through a bound cache service.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                sendAnalytics = true;
                break;
            // Groups 16 and 17 pause or stop only when the row is the service's current item in
            // this playlist, so another row's menu cannot pause or stop the playing track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Group 18 rewinds. For the current item the service seeks to 0 and the stored
            // position is reset; for another row only the stored cache position is reset. The rows
            // are redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound service or, without one, through
            // a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (sendAnalytics) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist with this screen's. Playback
     * state is not checked, so a paused or stopped service on this playlist also counts.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, or to row 0
     * when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * stored before the method returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleAction = menu.findItem(R.id.shuffle_mode);
        if (shuffleAction != null) {
            SubMenu shuffleMenu = shuffleAction.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatAction = menu.findItem(R.id.repeat_mode);
        if (repeatAction != null) {
            SubMenu repeatMenu = repeatAction.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemToCheck = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their own entries; any other mode keeps the off
                // entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuItemToCheck);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then rebuilds the playlist through
            // expandPlaylist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only when there is a playlist; without one, handled stays false
            // and the superclass sees the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: the service's now-playing text wrapped in listening_to, skipped when it
            // is empty or equals no_track, followed by a space and the uri for a remote item.
            // Without a service track, describeItem of the playlist's current item is used, and an
            // empty result falls back to the theme name. Example: now-playing "T" for a remote
            // item gives listening_to with "T", then a space and its uri.
            case R.id.share: {
                String audioTitle = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceTitle = this.audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        audioTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioTitle.length() > 0) {
                            audioTitle = audioTitle + " ";
                        }
                        audioTitle = audioTitle + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioTitle = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = audioTitle.length() == 0
                        ? getString(R.string.listening_to, ThemeResolver.getName(this, this.themeId)) : audioTitle;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle entries report false, so the superclass also gets the item after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void startRefreshAnimation() {
        // A ProgressBar set as the action view is the spinner. Without a refresh item yet, the
        // request is remembered in progressPending for onCreateOptionsMenu.
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    private void stopRefreshAnimation() {
        // Also clears progressPending, so a spinner requested before the menu existed is dropped.
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.progressPending = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the indicator with the primary color, and SEQUENTIAL restores the shuffle
        // icon in the secondary color. The final filter uses SRC_IN, so the color replaces the
        // icon's own color.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.secondaryColor;
                break;
            case SHUFFLE:
                color = this.primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
        // primary, and ALL_TRACKS the plain icon in primary; the last SRC_IN filter sets the
        // visible color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.secondaryColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        // Applies the mode to the local playlist and to the service's playlist, stores it, and may
        // show a toast. The service playlist is shuffled only when its order differs from the
        // local one, so a playlist that already matches is not shuffled a second time.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The mode name is stored under "PLAYLIST_MODE", and getSavedShuffleMode reads it
                // back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu entries pass null, so only the indicator buttons show a toast.
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Sets the repeat mode on the service and on the local playlist, redraws the indicator and
        // stores the mode name under "REPEAT_MODE".
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences come first: getSavedShuffleMode falls back to SEQUENTIAL when the key is
        // unset and returns null only when no preferences object exists. Only in that case are the
        // playlist and then the service consulted.
        Playlist.ShuffleMode prefsShuffleMode = getSavedShuffleMode();
        if (prefsShuffleMode == null) {
            if (this.playlist != null) {
                prefsShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                prefsShuffleMode = this.audioService.getShuffleMode();
            } else {
                prefsShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return prefsShuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored mode, or OFF when unset. The playlist and the
        // service are asked only without a preferences object.
        Playlist.RepeatMode prefsRepeatMode = getSavedRepeatMode();
        if (prefsRepeatMode == null) {
            if (this.playlist != null) {
                prefsRepeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                prefsRepeatMode = this.audioService.getRepeatMode();
            } else {
                prefsRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return prefsRepeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // A stored value that does not name a ShuffleMode constant makes valueOf throw.
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // A stored value that does not name a RepeatMode constant makes valueOf throw.
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file holds the shuffle and repeat modes, separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here mirror those read in onCreate. The description scroll offset is refreshed
        // from the live view only while the dialog is showing; otherwise the key is absent and
        // onCreate restores 0.
        super.onSaveInstanceState(outState);
        // Keeps only an auto-play request not yet served, since serving it sets the field to -1.
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row whenever the screen leaves the foreground.
        saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist is refreshed according to its
        // status. EXPANDED is expanded again, SAVED is loaded with the 24-hour max age, and any
        // other status needs nothing.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119311_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(SYNC_INTERVAL);
            }
        }
    }

    @Override
    public void onStart() {
        // Binds both services and registers the three local receivers, each guarded so that a
        // repeated call does not register twice; onStop undoes all of it.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the reference arrives in
            // onServiceConnected.
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119311.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Draws the controls from whatever service reference is held now; onServiceConnected draws
        // them again once bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, and
        // cancels the sync. It then unbinds, unregisters each receiver and sets it to null so
        // onStart registers fresh ones, and forgets cached views.
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopTimeBlink();
        if (this.playlistExpandable && !Audio119311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Setting seekBar to null also ends the progress poller at its next run, and updateSeekBar
        // looks both views up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the superclass tears
        // down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    private void updateSeekBar() {
        // Looks the seek bar up on every call. With the service on this playlist, it copies
        // duration, position and title, attaches the drag listener and syncs the play/pause
        // buttons. Otherwise it shows the idle state with 0:00 times and the no_track title.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing is shown yet or it shows no_track,
                    // so an error or metadata title set by a broadcast is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int seekPos = this.audioService.getPosition();
                    String currentTime;
                    // A position of -1 sets progress 0 and 0:00, and a duration of -1 shows a
                    // total of 0:00.
                    if (seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        currentTime = TimeFormatter.format(seekPos);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int totalTime = this.audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this playlist, and the
                // current time label follows the drag either way. Progress set from code has
                // fromUser false and is ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio119311.this.audioService != null) {
                            if (Audio119311.this.isCurrentPlaying()) {
                                Audio119311.this.audioService.seekTo(progress);
                            }
                            Audio119311.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        // Only progress and the current time label are reset; max and total time stay as they are.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when play is
     * requested and the service holds this playlist.
     */
    private void updatePlayPause(boolean play) {
        boolean isCurrentPlaying = play && isCurrentPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is stored before the view lookup, so the title survives recreation even when
        // the view is not there yet.
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String time) {
        // Time labels are looked up lazily and cached.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setAsRingtone(int index, int type) {
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid and the item exists, the item is not a live stream, and a type 1 request has
        // telephony; each failure shows its own toast. On success, SetRingtoneService receives the
        // item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Maps the set-as type to its display name: 1 ringtone, 2 notification sound, 4 alarm
        // sound; any other value throws IllegalArgumentException. Example: menu group 3 reaches
        // here as type 4 and gives alarm_sound.
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A missing manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int position) {
        // The local current index is set first, so the selection moves even without a service.
        // Playback starts only if the adapter has an item at that row and a service reference
        // exists.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(intent);
            // Setting titleView to null makes setTrackTitle look the view up again.
            this.titleView = null;
            // A service that is not bound is bound again with the same play intent, and
            // onServiceConnected then redraws; otherwise updateSeekBar redraws now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopTimeBlink() {
        // Acts only once the current time label is known; the label is made visible so a blink
        // stopped mid-cycle does not leave the time hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Yes and no go to one listener, which tells them apart by the button code; back or a
        // touch outside reaches onCancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for an unbound cache service or an empty file name; otherwise the file at the
        // cache service's path for that name must exist.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private void requestRingtonePermission(int setRingtoneMenuId, int index) {
        // Runs the storage permission step of the set-as flow. With permission missing, it shows a
        // rationale dialog or asks directly, using the menu group as the request code so that
        // onRequestPermissionsResult can continue. With permission granted, it maps group 1 to
        // type 1, 2 to 2 and 3 to 4, calls setAsRingtone and clears the pending values.
        this.pendingRequestCode = setRingtoneMenuId;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // -1 is the yes button, which requests the permission with the stored
                            // group as request code; any other button ends the flow.
                            case -1:
                                ActivityCompat.requestPermissions(Audio119311.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio119311.this.pendingRequestCode);
                                return;
                            default:
                                Audio119311.this.pendingRequestCode = -1;
                                Audio119311.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio119311.this.pendingRequestCode = -1;
                        Audio119311.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setRingtoneMenuId);
            return;
        }
        switch (setRingtoneMenuId) {
            case 1:
                setAsRingtone(index, 1);
                break;
            case 2:
                setAsRingtone(index, 2);
                break;
            case 3:
                setAsRingtone(index, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission to ask for, so it counts as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettings(int setRingtoneMenuId, int index) {
        // Stores the pending request, then asks the user to allow writing system settings. Yes
        // opens the system screen for this package with request code 50, which onActivityResult
        // handles.
        this.pendingRequestCode = setRingtoneMenuId;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        Audio119311.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio119311.this.pendingRequestCode = -1;
                        Audio119311.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio119311.this.pendingRequestCode = -1;
                Audio119311.this.pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups, and a grant calls setAsRingtone with the
        // stored row, mapping 3 to type 4. An empty result array, as after an interrupted request,
        // counts as denied. The pending values are cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings is checked again
        // instead. If writing is now allowed and a request is pending, the storage step continues
        // with the stored group and row; if not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again when the superclass asks for a delayed load.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * With shoutcast info, the title gets the song title after two line breaks. The stats lines
     * follow in order: online status (status non-zero), current and unique listeners, peak,
     * max, bitrate. Artist, album and year are always emptied, so those sections are hidden.
     */
    private void fillShoutcastTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcast;
        // The empty result is detected with !=, an identity check against the object that
        // DownloadResult.empty() returns. Example: title "Radio" with song title "Tune" gives
        // "Radio", two line separators, then "Tune".
        if (result != null && result != DownloadResult.empty()) {
            String NL = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + NL + NL + result.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(NL)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(NL)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(NL)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(NL)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        // The field resets happen at once. The dialog work is posted to handler, so it runs on the
        // thread that created the activity whichever thread calls this.
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the next request builds a
                    // new one.
                    Audio119311.this.removeDialog(3);
                    Audio119311.this.fillShoutcastTrackInfo(audioItem, result);
                    Audio119311.this.trackInfoScrollY = 0;
                    Audio119311.this.showingTrackInfo = true;
                    Audio119311.this.showDialog(2);
                    Audio119311.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null url is never new, so a live stream without a uri shows empty info without
        // fetching.
        return url != null && !url.equals(this.lastBadUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info, and dialog 3 is the cancellable progress dialog shown while
        // fetching.
        switch (id) {
            case 2:
                // Each creation inflates a new view and replaces trackInfoView, which
                // onPrepareDialog and onSaveInstanceState use.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio119311.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio119311.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs cancels it, clears the fetch fields and removes
                // the dialog; without a running task nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio119311.this.trackInfoTask != null) {
                            Audio119311.this.trackInfoTask.cancel(true);
                            Audio119311.this.trackInfoTask = null;
                            Audio119311.this.gettingTrackItem = null;
                            Audio119311.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty. The
            // scroll offset is restored, after layout via post, only when a description is shown.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title text.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio119311.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after posting the scroll, which runs once the view has been laid
                        // out.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the fetcher. A live stream goes to Downloader, unless its uri equals
            // lastBadUrl, in which case empty info is shown directly. Assets are opened from the
            // playlist folder, and anything else goes to RemoteInfoTask. With no item,
            // MissingTrackInfoRunnable is posted.
            AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.gettingTrackItem = item;
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                        Downloader shoutcastTask = new Downloader(callback);
                        // trackInfoTask is stored so that cancelling the progress dialog can stop
                        // this fetch.
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.gettingTrackItem = item;
                TrackInfoCallback callback2 = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback2);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
                        // empty folder gives "a.mp3", as does a playlist still loading.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        // When openFd fails, the fetch state is cleared and an error runnable is
                        // posted to report the failure.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetTrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched remotely from its
                // uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback2);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new MissingTrackInfoRunnable(this));
            }
        }
    }

    private String describeItem(AudioItem audioItem) {
        // Builds the share text for an item and always wraps it in the listening_to string. A
        // titled item gives the title plus, in parentheses, its album, artist and year in that
        // order, comma-separated and skipping empty ones; a remote item then gets a space and its
        // uri. Without a title only the uri is used. Example: title "T", album "A", artist "B", no
        // year, local item gives "T (A, B)".
        String itemDescription = "";
        // A null item gives listening_to with an empty string.
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            } else {
                boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
                itemDescription = itemTitle;
                if (haveAlbum || haveArtist || haveYear) {
                    itemDescription = itemDescription + " (";
                    if (haveAlbum) {
                        itemDescription = itemDescription + audioItem.album;
                        if (haveArtist) {
                            itemDescription = itemDescription + ", " + audioItem.artist;
                        }
                        if (haveYear) {
                            itemDescription = itemDescription + ", " + audioItem.year;
                        }
                    } else if (haveArtist) {
                        itemDescription = itemDescription + audioItem.artist;
                        if (haveYear) {
                            itemDescription = itemDescription + ", " + audioItem.year;
                        }
                    } else if (haveYear) {
                        itemDescription = itemDescription + audioItem.year;
                    }
                    itemDescription = itemDescription + ")";
                }
                if (audioItem.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription = itemDescription + " ";
                    }
                    itemDescription = itemDescription + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }
}
