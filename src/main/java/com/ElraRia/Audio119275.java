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
 * The activity is its own click listener for the control buttons and receives the playlist
 * adapter's row click and row context-menu callbacks, so every control path ends in a method of
 * this class.
 */
public class Audio119275 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service broadcasts that onStart registers: state changes, position ticks,
     * now-playing text and errors. Every broadcast is dropped while the service is playing a
     * different playlist, so another screen's playback cannot overwrite these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio119275.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // The state extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A track is being prepared, so it has no position yet: the title comes from
                    // the service, the pause button is shown, the blink stops and the seek bar and
                    // current time go back to zero.
                    case Preparing:
                        if (Audio119275.this.audioService != null) {
                            Audio119275.this.setTrackTitle(Audio119275.this.audioService.getNowPlayingText());
                        }
                        Audio119275.this.updatePlayPauseButtons(true);
                        Audio119275.this.stopBlinking();
                        if (Audio119275.this.seekBar != null) {
                            Audio119275.this.seekBar.setProgress(0);
                        }
                        Audio119275.this.setCurrentTime("0:00");
                        break;

                    case Playing:
                        Audio119275.this.updatePlaybackUi();
                        Audio119275.this.updatePlayPauseButtons(true);
                        Audio119275.this.stopBlinking();
                        break;

                    // Paused shows the play button and starts the blink of the current time; every
                    // other state stops the blink, so the flashing time is only seen while paused.
                    case Paused:
                        Audio119275.this.updatePlayPauseButtons(false);
                        if (Audio119275.this.blinkTask != null) {
                            Audio119275.this.blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart can
                        // arrive before updatePlaybackUi has looked it up again; it is fetched
                        // here so the reset to zero still happens.
                        if (Audio119275.this.seekBar == null) {
                            Audio119275.this.seekBar = (SeekBar) Audio119275.this.findViewById(R.id.seekbar);
                        }
                        if (Audio119275.this.seekBar != null) {
                            Audio119275.this.seekBar.setProgress(0);
                        }
                        Audio119275.this.setCurrentTime("0:00");
                        Audio119275.this.updatePlayPauseButtons(false);
                        Audio119275.this.stopBlinking();
                        // The title is cleared only when it shows real text; if it already shows
                        // the no-track string it is left, so the placeholder stays visible after a
                        // stop.
                        if (Audio119275.this.statusText != null
                                && !Audio119275.this.statusText.equals(
                                        Audio119275.this.getString(R.string.no_track))) {
                            Audio119275.this.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so that rows are drawn against the
                // new playback state.
                RecyclerView.Adapter adapter = Audio119275.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio119275.this.seekBar != null) {
                    // The position shares units with the seek bar's maximum, which
                    // updatePlaybackUi sets from the service's duration, so it goes into
                    // setProgress and the time formatter unchanged.
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    Audio119275.this.seekBar.setProgress(position);
                    Audio119275.this.setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no-track string. A real title is blanked
                // while the service is stopped and the label already shows other text, which
                // matches the Stopped case above, where the label is cleared.
                if (title == null || title.length() == 0) {
                    title = Audio119275.this.getString(R.string.no_track);
                } else if (Audio119275.this.audioService != null
                        && Audio119275.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio119275.this.statusText != null
                        && !Audio119275.this.statusText.equals(Audio119275.this.getString(R.string.no_track))) {
                    title = "";
                }
                Audio119275.this.setTrackTitle(title);

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                // Error text replaces the track title; a broadcast with no message leaves the
                // title as it was.
                if (message != null) {
                    Audio119275.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service to the LOAD and EXPAND requests sent by
     * loadPlaylist and expandPlaylist, swapping the loaded playlist in and stopping the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the playlist field is replaced. It is true when the service has no
            // playlist yet or is holding the playlist this screen had before the swap, and only
            // then is the new playlist handed to the service again below.
            boolean playlistAssignedToService = Audio119275.this.audioService != null
                    && (Audio119275.this.audioService.getPlaylist() == null
                    || Audio119275.this.audioService.getPlaylist().isSamePlaylist(Audio119275.this.playlist));

            if ("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The current modes are read before the swap so the loaded playlist takes the
                // user's repeat and shuffle choice rather than whatever its saved file held; both
                // come from preferences first, see currentRepeatMode.
                Playlist.RepeatMode savedRepeat = Audio119275.this.currentRepeatMode();
                Playlist.ShuffleMode savedShuffle = Audio119275.this.currentShuffleMode();

                Playlist loaded = Audio119275_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio119275.this.playlist = loaded;
                    Audio119275.this.playlist.repeatMode = savedRepeat;
                    Audio119275.this.playlist.shuffleMode = savedShuffle;

                    // The service keeps its current track when it already plays this playlist, so
                    // a reload does not jump to another track.
                    Audio119275.this.assignPlaylistToService(Audio119275.this.playlist);

                    Audio119275.this.refreshList();
                    Audio119275.this.updateShuffleIcon(Audio119275.this.currentShuffleMode());
                    Audio119275.this.updateRepeatIcon(Audio119275.this.currentRepeatMode());
                    // Only a LOAD result is saved back here; an EXPAND request already asks the
                    // manager to save after expanding (SAVE_AFTER_EXPANDING in expandPlaylist).
                    Audio119275.this.savePlaylistToFile();

                    if (playlistAssignedToService) {
                        Audio119275.this.audioService.setPlaylist(Audio119275.this.playlist);
                        // The start position is reset to 0 every time a playlist is handed to the
                        // service, the same as every other setPlaylist call in this class.
                        Audio119275.this.audioService.startPosition = 0;
                    }

                    // The controls are rebuilt against the new playlist object, and the blink is
                    // restarted when the service is paused on it, because updatePlaybackUi stops
                    // the blink in its not-playing branch.
                    Audio119275.this.updatePlaybackUi();
                    if (Audio119275.this.audioService != null
                            && Audio119275.this.isPlayingThisPlaylist()
                            && Audio119275.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Audio119275.this.blinkTask != null) {
                        Audio119275.this.blinkTask.start();
                    }
                }

            } else if ("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through the manager's EXPAND action instead.
                Audio119275.this.expandPlaylist();

            } else if ("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode savedRepeat = Audio119275.this.currentRepeatMode();
                Playlist.ShuffleMode savedShuffle = Audio119275.this.currentShuffleMode();

                Playlist loaded = Audio119275_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio119275.this.playlist = loaded;
                    Audio119275.this.playlist.repeatMode = savedRepeat;
                    Audio119275.this.playlist.shuffleMode = savedShuffle;

                    Audio119275.this.assignPlaylistToService(Audio119275.this.playlist);

                    Audio119275.this.refreshList();
                    Audio119275.this.updateShuffleIcon(Audio119275.this.currentShuffleMode());
                    Audio119275.this.updateRepeatIcon(Audio119275.this.currentRepeatMode());

                    if (playlistAssignedToService) {
                        Audio119275.this.audioService.setPlaylist(Audio119275.this.playlist);
                        Audio119275.this.audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist ends on any EXPANDED reply.
                Audio119275.this.stopRefreshProgress();

            } else if ("com.ElraRia.Audio119275.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING ends the spinner. The status string
                // must name a PlaylistStatus constant, because valueOf throws otherwise.
                String statusCode = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    switch (PlaylistStatus.valueOf(statusCode)) {
                        case ERROR_EXPANDING:
                            Audio119275.this.stopRefreshProgress();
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
     * Runs off the main thread over the playlist, bringing the cache service's records into line
     * with the files on disk and with the audio service's current track. It returns a Boolean
     * telling whether any record changed, and onPostExecute redraws the list only then. The
     * activity field must be set before execute(); the cache connection does this and onStop
     * cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio119275 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean fileExists;
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // result is false and the list is not redrawn.
            if (playlist == null || this.activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                    return false;
                }
                return Boolean.valueOf(false);
            }
            // Read once per pass, so a network change during the loop does not affect queued items
            // until the next pass.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (audioService != null) {
                // When the service is playing some other playlist, currentItem is the empty item,
                // so sameTrack is false for every row and every playing or streaming mark in this
                // playlist is turned to STOPPED.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                int size = playlist.size();
                boolean changed = false;
                // isCancelled is checked before each item, so the cancel in onStop ends a long
                // pass at the next row instead of at the end of the list.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean sameTrack = item.matches(currentItem);
                        if (this.activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A record marked cached whose file has vanished loses the cached
                            // flag. Example: fileName "a.mp3" whose resolved path no longer exists
                            // gives fileExists false, setItemCached(uri, false) and changed true.
                            if (cacheItem.cached) {
                                if (this.activity.audioCacheService == null) {
                                    fileExists = false;
                                } else if (cacheItem.fileName == null) {
                                    fileExists = false;
                                } else {
                                    // The file counts as present only when the stored path is
                                    // non-empty and the resolved file exists on disk.
                                    fileExists = (cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) ? false : true;
                                }
                                if (!fileExists) {
                                    this.activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (this.activity.audioCacheService == null) {
                                    fileExists = false;
                                } else if (cacheItem.fileName == null) {
                                    fileExists = false;
                                } else {
                                    fileExists = (cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) ? false : true;
                                }
                                if (fileExists) {
                                    this.activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only while downloads are allowed, and
                            // only for remote items that are not live streams, since a stream has
                            // no end to save.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadFile(uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This block sits outside the downloaded check, so the service's current
                        // track gets STREAMING, PLAYING or PAUSED even when it has no cache
                        // record. A stopped service leaves its status untouched.
                        if (matches && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                }
                return Boolean.valueOf(changed);
            }
            // Without a bound audio service only the disk checks run; no playing, paused or queued
            // states are changed.
            int size = playlist.size();
            boolean changed = false;
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    String uri = item.uri;
                    if (this.activity.audioCacheService.isItemDownloaded(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (this.activity.audioCacheService == null) {
                                fileExists = false;
                            } else if (cacheItem.fileName == null) {
                                fileExists = false;
                            } else {
                                fileExists = (cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) ? false : true;
                            }
                            if (!fileExists) {
                                this.activity.audioCacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (this.activity.audioCacheService == null) {
                                fileExists = false;
                            } else if (cacheItem.fileName == null) {
                                fileExists = false;
                            } else {
                                fileExists = (cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) ? false : true;
                            }
                            if (fileExists) {
                                this.activity.audioCacheService.setItemCached(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        } else {
                            continue;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the pass changed something and the task was not
            // cancelled on the way, since a cancelled task may finish after the activity has
            // stopped.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sFirstRun = true;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and the no-track comparisons elsewhere read it to decide whether a new title
     * may overwrite the current one.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and onStop's unbind; it guards both the
     * bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The sync pass started when the cache service connects; onStop cancels it and sets it to
     * null.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These fields are the contents of the track-info dialog (id 2). showTrackInfo or the info
     * listener in onPrepareDialog fill them, onPrepareDialog shows them, and onSaveInstanceState
     * and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", so after recreation the dialog reappears and the fetch restarts; the
     * listeners clear it when the result arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by differsFromLastUrl, and saved across recreation under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist comes from the manager service (load, expand, save) rather than being
     * built once from resources; onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the service and the playlist are ready; it is
     * cleared on every path that acts on it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was wanted before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is there; it is saved across
     * recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists can be refreshed.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
     * onPrepareDialog refuses to fill the dialog without it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting tint for controls until applyThemeColors replaces it, and activeTintColor, from the
     * toolbar theme or the swatch colour.
     */
    private int tintColor = -536870913;
    private int activeTintColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme index resolved once in onCreate and used for the fallback share text name; -1 means
     * not resolved yet.
     */
    int themeId = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Which sound type (1 ringtone, 2 notification, 3 alarm) and which list row a permission
     * sequence is for, so the result callbacks can finish it; -1 in both means none is under way.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both so it does not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the long-press menu entries and the share action, checked both when the menu is
     * built and when an entry is chosen.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink; the runnable flips it on every run.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means none. It is consumed once, by refreshList or by the service connection, whichever
     * finds both the service and the playlist present.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the bound audio service, syncs the controls to it, and then settles which playlist
     * object both sides use before any pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object is read from its
            // serviceRef, so this connection works only with a service whose binder is of that
            // type.
            Audio119275.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio119275.this.serviceBound = true;

            Audio119275.this.updatePlaybackUi();
            // updatePlaybackUi stops the blink, so a service that is already paused on this
            // playlist has the blink started again here.
            if (Audio119275.this.audioService != null && Audio119275.this.isPlayingThisPlaylist()) {
                if (Audio119275.this.audioService.getState() == AudioService.PlaybackState.Paused
                        && Audio119275.this.blinkTask != null) {
                    Audio119275.this.blinkTask.start();
                }
            }

            if (Audio119275.this.playlist != null && Audio119275.this.audioService != null) {
                Playlist servicePlaylist = Audio119275.this.audioService.getPlaylist();
                // The service has no tracks, so it takes this screen's playlist without starting
                // playback. When it already holds the same playlist, the screen adopts the
                // service's instance instead, so both sides and the adapter share one object and
                // one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio119275.this.audioService.setPlaylist(Audio119275.this.playlist);
                    Audio119275.this.audioService.startPosition = 0;
                    Audio119275.this.audioService.setAutoPlay(false);
                } else if (Audio119275.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio119275.this.playlist = servicePlaylist;
                    Audio119275.this.audioService.startPosition = 0;
                    Audio119275.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio119275.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index from the launching intent wins over the start-from-the-top
                // request; both are cleared so a reconnect does not play again. If the service
                // holds a different non-empty playlist, neither branch above hands ours over, yet
                // the autoplay still goes through playTrack, which sets it.
                if (Audio119275.this.autoPlayIndex >= 0) {
                    Audio119275.this.playTrack(Audio119275.this.autoPlayIndex);
                    Audio119275.this.autoPlayIndex = -1;
                    Audio119275.this.autoPlayPending = false;
                } else if (Audio119275.this.autoPlayPending) {
                    Audio119275.this.playTrack(0);
                    Audio119275.this.autoPlayPending = false;
                }
            }

            // The icons are refreshed here because the mode getters can fall back to the service
            // once it exists.
            Playlist.ShuffleMode shuffle = Audio119275.this.currentShuffleMode();
            Audio119275.this.updateShuffleIcon(shuffle);

            Playlist.RepeatMode repeat = Audio119275.this.currentRepeatMode();
            Audio119275.this.updateRepeatIcon(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, and
            // onStart will bind again because serviceBound is false.
            Audio119275.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Order matters: the shared cache file is selected and the older per-activity cache
            // file is merged into it before the sync task starts, so the pass sees the merged
            // records.
            Audio119275.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio119275.this.cacheBound = true;
            Audio119275.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio119275.this.audioCacheService.mergeAndDeleteCache("Audio119275_cache.dat");
            // A new task object is made on each connection because an AsyncTask can be executed
            // only once.
            Audio119275.this.cacheTask = new CacheSyncTask();
            Audio119275.this.cacheTask.activity = Audio119275.this;
            Audio119275.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio119275.this.cacheBound = false;
            Audio119275.this.playlistLoader = null;
        }
    };

    /**
     * The runnable flips the current-time view between visible and invisible on each run;
     * stopBlinking leaves it visible whatever phase it stopped in.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio119275.this.currentTimeView != null) {
                if (Audio119275.this.blinkVisible) {
                    Audio119275.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio119275.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio119275.this.blinkVisible = !Audio119275.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time label to the service's position, then posts itself again one
     * second later while the service is playing, so the loop ends by itself once playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio119275.this.audioService != null && Audio119275.this.seekBar != null) {
                int position = Audio119275.this.audioService.getPosition();
                // A position of -1 means the service has none; the time label then shows "0:00".
                if (position != -1) {
                    Audio119275.this.seekBar.setProgress(position);
                    Audio119275.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio119275.this.seekBar.setProgress(position);
                    Audio119275.this.setCurrentTime("0:00");
                }
                if (Audio119275.this.audioService.isPlaying()) {
                    Audio119275.this.seekBar.postDelayed(Audio119275.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", year "1999", artist "Band", no
     * album and a local uri gives "Song (1999, Band)"; a remote item gets " " plus its uri
     * appended. An item with no title falls back to its uri, and the result is always placed
     * inside the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String subtitle = item.year;
                String artist = item.artist;
                String album = item.album;

                // Each part counts only when non-null and non-empty, so an empty year does not
                // leave a stray comma or empty brackets.
                boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;

                if (hasSubtitle || hasArtist || hasAlbum) {
                    label = label + title + " (";
                    if (hasSubtitle) {
                        label = label + subtitle;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                    } else if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                    }
                    label = label + ")";
                } else {
                    label = label + title;
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Last step before setting a sound: it makes sure external storage may be written. If
     * permission is already granted it sets the sound at once; otherwise it asks, first through a
     * yes/no rationale dialog when the platform says one is due. The request code equals type,
     * which onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermissionThenSet(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        // Any result but PERMISSION_GRANTED means storage access still has to be asked for.
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                                // saying no or cancelling the dialog drops the pending request,
                                // and saying yes asks the system with the stored code.
                                switch (which) {
                                    case -2:
                                        Audio119275.this.pendingRequestCode = -1;
                                        Audio119275.this.pendingItemIndex = -1;
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio119275.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio119275.this.pendingRequestCode);
                                        return;
                                    default:
                                        Audio119275.this.pendingRequestCode = -1;
                                        Audio119275.this.pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio119275.this.pendingRequestCode = -1;
                                Audio119275.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu types 1, 2 and 3 map to sound types 1, 2 and 4, the values getSoundTypeName
            // accepts; any other type does nothing and just clears the pending fields.
            switch (type) {
                case 1:
                    Audio119275.this.setAsSound(index, 1);
                    break;
                case 2:
                    Audio119275.this.setAsSound(index, 2);
                    break;
                case 3:
                    Audio119275.this.setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit it should
     * accept. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ElraRia.Audio119275.PlaylistManager.action.LOAD",
                null, this, Audio119275_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119275_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream or after a failed lookup, and shows dialog 2 in
     * place of progress dialog 3. The task and pending item are cleared at once, so a later save
     * does not restart the lookup; the dialog work is posted to the activity's handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastText;
                    Audio119275.this.removeDialog(3);

                    // A real stream result adds the song title below the track title after a blank
                    // line, and builds the status block from online state, listeners, peak,
                    // maximum and bitrate, one per line. A null or empty result leaves that block
                    // empty, which onPrepareDialog then hides.
                    if (result != null && result != DownloadResult.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio119275.this.trackInfoTitle = item.title + delimiter + delimiter + result.getSongTitle();
                        } else {
                            Audio119275.this.trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        String onlineStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastText = onlineStatus + delimiter + currentListeners + delimiter + peakListeners + delimiter + maxListeners + delimiter + bitrate;
                    } else {
                        Audio119275.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio119275.this.trackInfoShoutcast = shoutcastText;
                    Audio119275.this.trackInfoArtist = "";
                    Audio119275.this.trackInfoAlbum = "";
                    Audio119275.this.trackInfoYear = "";
                    Audio119275.this.trackInfoDescription = item.description;
                    Audio119275.this.trackInfoScrollY = 0;
                    Audio119275.this.showingTrackInfo = true;
                    Audio119275.this.showDialog(2);
                    Audio119275.this.differsFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on tints the icon with tintColor and shuffle off with activeTintColor, which
     * applyThemeColors derives from the toolbar's secondary text colour, so the icon stands out
     * only while shuffling.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * icon and stores the choice under PLAYLIST_MODE. Since currentShuffleMode reads that key
     * first, the stored value is what the screen reports from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist mediaPlayerPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            mediaPlayerPlaylist = audioService.getPlaylist();
        }

        if (mediaPlayerPlaylist != null) {
            mediaPlayerPlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from this screen's
            // already-shuffled list (or there is none), so a playlist shared with the service is
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !mediaPlayerPlaylist.hasSameOrder(playlist) : true)) {
                mediaPlayerPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary tint; one-track shows the repeat-one icon
     * and all-tracks the plain icon, both in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int tint;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTintColor;
                    repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = tintColor;
                    repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = tintColor;
                    repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the icon and stores it under
     * REPEAT_MODE, the key currentRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both yes and no; it tells them apart by the button value it receives.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service is on this playlist; every other case shows play. The buttons are looked up lazily
     * because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean userInitiated) {
        boolean playing = false;
        boolean paused = false;

        if (userInitiated && isPlayingThisPlaylist()) {
            playing = true;
            paused = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null url that is not the last stream url whose info lookup failed on url or
     * connection. Example: with lastBadUrl null, every non-null url differs.
     */
    private boolean differsFromLastUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step for setting a sound on newer platforms: a dialog explains, and yes opens the
     * system screen for this package's write-settings grant with request code 50. onActivityResult
     * then goes on to the storage step with the stored type and row.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio119275.this.pendingRequestCode = -1;
                                Audio119275.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                Audio119275.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Audio119275.this.pendingRequestCode = -1;
                                Audio119275.this.pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio119275.this.pendingRequestCode = -1;
                        Audio119275.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing one toast per
     * tap; null or empty text shows nothing.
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
     * -1 means derive the main tint from the toolbar theme's primary text colour; any other value
     * is used as given. activeTintColor is then the toolbar theme's secondary text colour for that
     * tint, and both are painted onto the controls. onCreate calls this with -1 and
     * onToolbarSwatchReady with the swatch colour.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarRes));
            }
        } else {
            tintColor = defaultColor;
        }

        activeTintColor = tintColor;
        int toolbarRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            activeTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarRes), tintColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }
    }

    /**
     * Checks run in order and the first failure shows a toast and stops: no mounted storage, no
     * playlist, bad row, live stream, or ringtone (type 1) on a device with no phone. Notification
     * and alarm sounds skip the phone check. On success the item, the playlist folder and the type
     * go to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", selectedItem);
        serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the given row. It sets the playlist's current index, hands the playlist to the
     * service and sends the play action with the index. A row the adapter cannot supply returns
     * before the service is touched, and without a bound service nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The cached title view is dropped, so the next setTrackTitle looks it up in the
            // layout again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent; the
            // connection's onServiceConnected then refreshes the controls instead of
            // updatePlaybackUi here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the sound types 1, 2 and 4 used by setAsSound and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the no-track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist with
     * the same id, modes and owner as in onCreate is placed with the manager first, and the result
     * is saved to the same file the LOAD action reads. The refresh spinner runs until the
     * PLAYLIST_EXPANDED or expansion-error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119275.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119275_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119275/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = this.currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio119275_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119275_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119275_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119275_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119275_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119275_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the saved scroll. Pending autoplay runs only when the
     * service is stopped, or paused on another playlist, so a paused session of this playlist is
     * not restarted. Either way the request is then cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio119275);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences holding the REPEAT_MODE and PLAYLIST_MODE choices; this is a different
     * file from the one getPreferences uses for list position.
     */
    private android.content.SharedPreferences getSettings() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because savedRepeatMode falls back to OFF when nothing is
     * stored, the playlist, service and OFF fallbacks here apply only if no preferences object is
     * returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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
     * Stored values come from mode.name() in setRepeatMode, so valueOf finds them; an unknown
     * stored string would make valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences settings = getSettings();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences settings = getSettings();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the first row saved under "listIndex" in this activity's own preferences, or to
     * row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // This returns -1 when no row is completely visible, for example in an empty list or
            // when one row is taller than the screen, and that case is stored as row 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The playback state and current index are stored alongside the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist and the service's playlist is
     * the same one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as able to make calls. Only PHONE_TYPE_NONE rules
        // the ringtone option out.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Any storage state other than "mounted" counts as unusable, including read-only mounts.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view becomes a spinner; if not, progressActive
     * remembers the request. Example: onCreate while the manager is expanding finds no menu, sets
     * progressActive true, and onCreateOptionsMenu later starts the spinner.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
        }
        progressActive = refreshMenuItem == null;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Rebuilds every playback control from the service. The seek bar is looked up on every call
     * because onStop sets the field to null. When the service is missing or on another playlist,
     * everything resets to zero and no track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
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
            return;
        }

        seekBar.setEnabled(true);
        // With a track loaded, the seek bar's maximum becomes the duration, so progress and
        // position share the duration's units. The title is overwritten only when none is shown
        // yet or it shows the no-track string.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // The one-second updater is started only while playing; it stops itself once playback
            // ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The time label follows the thumb either way, but the
                // service is told to seek only when it is on this playlist.
                if (fromUser && Audio119275.this.audioService != null) {
                    if (Audio119275.this.isPlayingThisPlaylist()) {
                        Audio119275.this.audioService.seekTo(progress);
                    }
                    Audio119275.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void assignPlaylistToService(Playlist newPlaylist) {
        // Works only with both a service and a new playlist. If the service holds another playlist
        // that neither matches the old one nor is the same as the new one, it returns and the
        // service keeps its own. Example: service index 3 but the new list has 2 items, so the
        // index is searched for again and, if the current item is found at 1, the current index
        // becomes 1.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is stale when it is -1 or newPlaylist holds a
                    // different track there. The current item is then searched for in newPlaylist,
                    // first as an item and then by its uri.
                    if (serviceIndex == -1
                            || !newPlaylist.isValidIndex(serviceIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows and saved state
                // show whether it is playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is placed with the manager before the SAVE intent is sent, because the manager
     * reads the static current playlist rather than an extra.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ElraRia.Audio119275.PlaylistManager.action.SAVE",
                null, this, Audio119275_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119275_playlist.json");
        Audio119275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time visible whatever phase the blink stopped in; with no view yet there is
     * nothing to do.
     */
    private void stopBlinking() {
        if (blinkTask == null || currentTimeView == null) {
            return;
        }
        blinkTask.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            Audio119275.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id names the action, which
     * onContextItemSelected reads back. The ringtone entry appears only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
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

        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119275_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request from requestWriteSettingsThenSet. Once the grant is
        // given and a request is pending, the flow goes on to the storage step; a refusal drops
        // the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist).
     * Previous and next go to the service only while it plays this playlist; otherwise they just
     * move this list's own current index and redraw, without playing.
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
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                Audio119275.getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
            // Shuffle toggles between on and off. Repeat cycles from off to one track, to all
            // tracks and back to off, each step with a toast.
            Playlist.ShuffleMode currentShuffle = currentShuffleMode();
            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        Audio119275.this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        Audio119275.this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeat = currentRepeatMode();
            switch (currentRepeat) {
                case OFF:
                    Audio119275.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            Audio119275.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    Audio119275.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            Audio119275.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    Audio119275.this.setRepeatMode(Playlist.RepeatMode.OFF,
                            Audio119275.this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group the action; -1 as position goes to the
     * superclass. Groups 1 to 3 set a sound, first through the write-settings check, then the
     * storage permission. Entries that finish without returning reach the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch (group) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                return true;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                return true;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                return true;

            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = formatTrackLabel(item);
                            // If the label came out empty, the share text falls back to the
                            // listening_to string filled with the theme's name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }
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
                return true;

            // Shows progress dialog 3 for the row; onPrepareDialog reads pendingItem and starts
            // the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not treat a new play or load intent as the same pending
                        // intent as an earlier one and reuse it.
                        int requestId = IdGenerator.next();

                        Playlist pl = playlist;
                        String trackTitle = item.title;
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119275_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", trackTitle);
                        }

                        // The play intent carries a pending load intent for the playlist file,
                        // along with the playlist id and manager prefix, so whoever fires it after
                        // the download can reload this playlist first.
                        Intent loadIntent = Audio119275_PlaylistManager.createLoadIntent(this, "Audio119275_playlist.json");
                        int loadRequestId = IdGenerator.next();
                        PendingIntent loadPending = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent autoPlayPending = PendingIntent.getService(this, requestId, playIntent, 0);
                        // The download-then-play request goes straight to the cache service when
                        // it is bound, and otherwise by a DOWNLOAD intent that starts the cache
                        // service.
                        if (autoPlayPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri, false, true, autoPlayPending);
                            } else {
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoPlayPending);
                                startService(downloadIntent);
                            }
                            Audio119275.getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                Audio119275.getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause, stop and restart act on playback only when the row is the current track
                // of the playlist the service is playing; for other rows pause and stop do
                // nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Restart sets the stored position to 0; for the current track it also seeks
                // playback to 0. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean updated;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Setup order: inflate the control bar, wire the buttons, create the list, then restore saved
     * state. The launching intent is read only on a fresh start. Finally the playlist is obtained:
     * loaded or built when the manager is idle, or left to the manager's broadcasts while it is
     * still busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119275_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so the control area takes no space.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            // A track-info lookup is pending when the dialog was open or an item was still being
            // fetched; that later sets the load's age limit to 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so a rotation does not replay the autoplay from the launching
        // intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio119275_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119275_track_types, R.array.Audio119275_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // 86400000 ms is one day. That limit is passed when no track info was pending, and
                // 0 otherwise.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built from the resource arrays on the spot and
                // bound to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119275/playlist_4";
                expander = expander.fromResources(this, R.array.Audio119275_track_files,
                        R.array.Audio119275_track_titles,
                        R.array.Audio119275_track_descriptions,
                        R.array.Audio119275_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.currentShuffleMode();
                expander.repeatMode = this.currentRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is busy: the menu flags are set up on a fresh start only, since saved
            // state restored them otherwise, and the spinner starts when an expansion is running.
            // The result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.needsRefresh = Playlist.isExpandable(this,
                        R.array.Audio119275_track_types, R.array.Audio119275_track_files);
                this.playlistExpandable = this.needsRefresh;
            }
            if (Audio119275_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched.
     * Cancelling dialog 3 cancels the task and removes the dialog, so the next showDialog(3)
     * builds it again and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio119275.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio119275.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio119275.this.infoTask != null) {
                            Audio119275.this.infoTask.cancel(true);
                            Audio119275.this.infoTask = null;
                            Audio119275.this.pendingItem = null;
                            Audio119275.this.removeDialog(3);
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

    /**
     * Share shows as an always-visible action unless switched off. The refresh item is kept only
     * for refreshable playlists, and a spinner request made earlier (progressActive) is acted on
     * now that the item exists.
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Any running info lookup is cancelled so its listener does not update a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding so the list can return to it. Items that
     * leave handled false go on to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Audio119275.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Sharing prefers the service's now-playing text, with the uri added for remote
                // items; without a service track it formats the playlist's current item. Any empty
                // result falls back to the theme's name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeResolver.getName(this, themeId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // Saves the scroll position on every pause, so it survives leaving the screen.
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields, and each empty section hides its heading,
     * divider and text. Dialog 3 starts the lookup for pendingItem, picking a stream, asset or
     * remote reader by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        boolean hasShoutcast;
        boolean hasDescription;
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
            if (hasArtist) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            hasAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
            if (hasAlbum) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            hasYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
            if (hasYear) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            hasShoutcast = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
            if (hasShoutcast) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            hasDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
            if (hasDescription) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll is applied in a posted runnable, so it runs after the
                    // dialog has been laid out and scrollTo has a height to work with.
                    ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio119275.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }

        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose url last failed on url or connection is not asked again; the
                    // dialog opens with the bare title and no stream status.
                    if (this.differsFromLastUrl(item.uri)) {
                        this.pendingItem = item;

                        class StreamInfoListener implements Downloader.DownloadListener {
                            @Override
                            public final void onError(String url, int code) {
                                // Only ERROR_URL and ERROR_CONNECTION keep the url, so that stream is not asked again.
                                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                    Audio119275.this.lastBadUrl = url;
                                }
                            }

                            @Override
                            public final void onDownloaded(DownloadResult result) {
                                Audio119275.this.showTrackInfo(item, result);
                            }
                        }

                        StreamInfoListener listener = new StreamInfoListener();
                        Downloader streamTask = new Downloader(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingItem = item;

                    class InfoDownloader implements TrackInfoListener {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Missing track info (null) blanks artist, album and year.
                            Audio119275.this.infoTask = null;
                            Audio119275.this.pendingItem = null;
                            Audio119275.this.removeDialog(3);
                            Audio119275.this.trackInfoTitle = item.title;
                            Audio119275.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            Audio119275.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            Audio119275.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            Audio119275.this.trackInfoShoutcast = "";
                            Audio119275.this.trackInfoDescription = item.description;
                            Audio119275.this.trackInfoScrollY = 0;
                            Audio119275.this.showingTrackInfo = true;
                            Audio119275.this.showDialog(2);
                        }
                    }

                    InfoDownloader listener = new InfoDownloader();
                    // Assets are opened through the AssetManager with the playlist folder as
                    // prefix. Example: folder "music" and uri "a.mp3" open "music/a.mp3". If
                    // opening fails, the dialog shows with no metadata.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String assetUri = item.uri;
                            String assetPath = this.playlist != null ? this.playlist.folder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                assetUri = assetPath + "/" + assetUri;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio119275.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to look up, for example after a restore without one, the progress
                // dialog is removed and a toast says the info could not be had.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio119275.this.removeDialog(3);
                        Toast.makeText(Audio119275.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes, so the radio
     * group reflects the stored choice every time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int selectedId;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = currentShuffleMode();
                MenuItem selected = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = currentRepeatMode();
                selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = subMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type, so 1, 2 and 3 become sound types 1, 2 and 4 for the
     * stored row. A denied or empty result sets nothing, and the pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed: an expanded status expands
        // again and a saved status loads with a one-day limit. Other statuses leave it.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119275_PlaylistManager.readStatus(this);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back. The dialog's scroll is captured
        // only while it is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already binding, and binds the cache service unless
     * bound. Each receiver is registered only when its field is null, matching onStop's
     * unregister-and-null. The controls show the reset state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ElraRia.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119275.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio119275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped here and looked up again after a restart, and the blink and
        // spinner stop so nothing keeps running while the screen is hidden.
        trackTitleView = null;
        seekBar = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // A primary colour of -1 means none was found: the control bar keeps its background, but
        // the tints are still recomputed from the swatch colour.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
