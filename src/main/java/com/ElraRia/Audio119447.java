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
import android.graphics.drawable.Drawable;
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
 * Serves as its own listener. View.OnClickListener receives the player control buttons, told apart
 * by view id in onClick. The PlaylistAdapter callbacks turn a row tap into playTrackAt and a long
 * press into the per-row context menu built in onCreateItemContextMenu.
 */
public class Audio119447 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstRun = true;

    /** Class to check for parent activity */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Id of the dialog that shows the track info. */
    private static final int DIALOG_TRACK_INFO = 2;

    /** Id of the progress dialog shown while the track info is fetched. */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The trackInfo strings hold the text of the track info dialog. setTrackInfo or the
     * TrackInfoListener in onPrepareDialog fill them, onPrepareDialog shows them, and
     * onSaveInstanceState and onCreate carry them across recreation. A null or empty value hides
     * that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is read from the live view in
     * onSaveInstanceState, reapplied by a posted scrollTo when the description is shown, and reset
     * to 0 whenever a new track's info is opened.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated track info layout, created in onCreateDialog. onPrepareDialog fills its
     * child views and does nothing while this is null; onSaveInstanceState reads the scroll offset
     * from it.
     */
    View trackInfoView;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the fetch. It is cleared when the info arrives
     * or the fetch is cancelled, and is saved as a Parcelable so that a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch (Downloader, AssetInfoTask or RemoteInfoTask). It is kept so that the
     * progress dialog's cancel listener and onDestroy can cancel it, and set to null once a result
     * has been delivered.
     */
    TrackInfoTask metadataTask;
    /**
     * true while the track info dialog is up. It is set just before showDialog and cleared by the
     * dialog's OK and cancel listeners. It is saved across recreation, where onCreate uses it to
     * pass a zero maximum age when loading the list.
     */
    boolean showingTrackInfo;
    /** The most recent (and unsuccessful) string we've displayed as metadata. */
    volatile String lastBadUrl;

    /**
     * The list this screen shows and hands to the service. It is replaced when the PlaylistManager
     * reports a loaded or expanded list, and it may be swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    private boolean autoPlayPending;
    
    /** true if the playlist of this activity is expanded and loaded by the PlaylistManager service */
    private boolean playlistExpandable;
    
    /** Track to automatically play. */
    private int autoPlayTrack = -1;

    /** Reference to the ImageButton that appears when the media is playing. */
    private ImageButton playButton;

    /** Reference to the ImageButton that appears when the media is paused. */
    private ImageButton pauseButton;

    /** Reference to the SeekBar scrubber. */
    private SeekBar seekBar;

    /** Reference to the TextView that indicates the current playback position. */
    private TextView currentTimeView;

    /** Reference to the TextView that indicates the total playback time. */
    private TextView totalTimeView;

    /** Reference to the TextView that displays the title of the playing item. */
    private TextView trackTitleView;

    /** The RecyclerView that presents the content list. */
    protected RecyclerView recyclerView;

    /** LayoutManager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** Reference to the audio service. */
    private AudioService audioService;

    /** Reference to the cache service. */
    private AudioCacheService audioCacheService;

    /** true if our AudioService connection is active. */
    private boolean serviceBound = false;
    /**
     * Set once a bind has been issued, before onServiceConnected sets serviceBound, so that
     * onStart and playTrackAt do not bind a second time. onStop clears it together with
     * serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;

    /** true if our AudioCacheService connection is active. */
    private boolean cacheServiceBound;

    /** Theme this activity was themed with. */
    int themeId = -1;

    /** Color for icons, lines, etc. */
    private int accentColor = 0xDFFFFFFF;

    /** Color for inactive icons. */
    private int inactiveColor = 0xDFFFFFFF;

    /** The player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Manager used to register the local broadcast receivers. */
    private LocalBroadcastManager localBroadcastManager;

    /** Handler used to post work to the UI thread. */
    private final Handler handler = new Handler();

    /** Broadcast receiver for handling notifications from audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver to handle results from setting items as ringtones (etc.) */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** 
     * Broadcast receiver that handles intents from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action from the filter built in onStart lands here. Each branch only updates
            // views and fields on the UI thread; none of them talks back to the service.
            String action = intent.getAction();

            // ignore messages unless the current playlist is the one in the service
            if (!isCurrentPlaylistPlaying()) {
                // Broadcasts about a different playlist must not move this screen's seek bar,
                // title or buttons, so the view state stays at the reset values set by
                // updatePlayerViews.
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ElraRia.extra.STATE");

                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // The state arrives as the name of a PlaybackState constant. Enum.valueOf throws
                // IllegalArgumentException for any other string and NullPointerException when the
                // extra is missing.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button straight away and zeroes the bar and the
                    // elapsed time, so the previous track's position is not shown while the new
                    // one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        
                        // reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        
                        // set the times back to zero
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again when the field is null, since onStop drops
                    // the reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no-track text, so
                        // that message survives the stop and a finished track's name does not
                        // linger.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerViews reads the duration and position again and starts
                    // progressUpdater, which then reschedules itself every second while the
                    // service reports isPlaying().
                    case Playing:
                        updatePlayerViews();

                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinker, which flips the elapsed-time text on each run.
                    // Every other state calls stopBlinking, which makes the text visible again.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                //  cause the adapter to refresh the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are rebound after every state change so that each row is drawn against the
                // service's new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which is the
                    // service's duration, and is formatted by TimeFormatter for the elapsed-time
                    // label.
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text is blanked
                // when the service is already stopped and the title is something other than the
                // no-track string, which matches what the Stopped branch shows.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. A message, when present, replaces the
                // title; statusText then holds it, so updatePlayerViews keeps it rather than
                // overwriting it with the now-playing text.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** 
     * Broadcast receiver that handles intents from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver that handles intents from our SetRingtoneService.
     */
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
     * Class that animates the text for the currently playing time.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // toggle the visibility of the current time text
            if (currentTimeView != null) {
                // Each run flips blinkVisible, so successive calls alternate visible and
                // invisible. Nothing happens until setCurrentTime or updatePlayerViews has looked
                // up the view.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** whether the currently paused time text is visible. */
    private boolean blinkVisible = false;

    /** Runnable that updates the seek bar as the media plays. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service the chain ends here and is not posted again; updatePlayerViews
            // starts a new one.
            if (audioService == null) {
                return;
            }

            // The next run is posted only while the service is playing, so the one-second chain
            // stops by itself on pause or stop without any explicit cancel.
            if (seekBar != null) {
                // get the current playback position
                int position = audioService.getPosition();
                // -1 means no position is known; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // check to see if the media is currently playing
                if (audioService.isPlaying()) {
                    // run again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** The object that receives interaction from the user with the media player. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef; every later use of
            // audioService checks it for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerViews();

            // If this screen's list is the one paused in the service, the elapsed time starts
            // blinking at once, the same as when a Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes. A service without a list, or with an empty one, takes this list.
                // A service holding the same playlist keeps its instance, and this screen adopts
                // it. A service playing a different list is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet - hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                } else {
                    // adopt the service's copy if it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one Playlist instance means current-index and mode changes made
                        // by either the service or this screen are seen by both.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must get the adopted instance too, or its rows would still
                        // show the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launching intent is played now and the request cleared,
                // so refreshAdapter cannot play it a second time. This runs only when both a list
                // and the service exist.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons show the effective modes, which come from the saved preferences, or from
            // the list or the service when no preferences are available.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null, and the other methods keep using it.
            serviceBound = false;
        }
    };

    /** The object that receives interaction from the user with the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Once the cache service is up, it is pointed at audio_cache.dat and given this
            // activity's own cache file through mergeAndDeleteCache, and then a CacheSyncTask
            // compares the playlist with the cache in the background.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119447_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services from this reference on its worker
            // thread, so the task must be given it before execute().
            cacheSyncTask.activity = Audio119447.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /** AsyncTask for synchronizing the cache with the playlist. */
    private CacheSyncTask cacheSyncTask;

    /** Broadcast receiver for handling messages from the PlaylistManager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Class for handling intents from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            
            if ("com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // only hand the new playlist to the service if it has none or plays this list
                updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is replaced, so the new list takes the saved
                // preferences, or failing those the modes of the list still in place, instead of
                // what was stored with it.
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                // The manager passes the list through a static accessor, not through the intent. A
                // null list means nothing usable was loaded, and the broadcast is then ignored.
                Playlist loadedPlaylist = Audio119447_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // restore playlist
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When the service holds the same playlist, its current track index is carried
                    // into the new list before the hand-over. When the service plays another list,
                    // nothing changes in the service.
                    setPlaylistIntoService(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // save updated playlist
                    savePlaylistState();

                    // This replaces the service's list only if the service had none or was playing
                    // this screen's old list, so a list started from another screen keeps playing.
                    // startPosition is reset to 0 on every hand-over, as everywhere else in this
                    // class.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // update the text fields
                    updatePlayerViews();

                    // As in onServiceConnected, a paused list that belongs to this screen restarts
                    // the elapsed-time blinking after the reload.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be used, so the list is rebuilt from the array resources.
                // The refresh action stays busy until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                // status is handled below.
                expandPlaylistFromResources();
            } else if ("com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same hand-over as the loaded case, except that the list is not saved again
                // here, because expandPlaylistFromResources already asked the manager to save
                // after expanding.
                updateService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio119447_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // update playlist
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIntoService(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // stop animating the refresh icon
                hideRefreshButton();
            } else if (!"com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ElraRia.Audio119447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred
                String statusText = intent.getStringExtra(
                        "com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // STATUS holds a PlaylistStatus constant name, and valueOf throws for any
                    // other string. Only ERROR_EXPANDING is acted on; it ends the busy refresh
                    // action started by expandPlaylistFromResources.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(statusText);

                    switch (pmStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Request code used with the ActivityCompat permissions request method. */
    private int pendingRequestCode = -1;

    /** The list item for which to perform the pending action. */
    private int pendingItemIndex = -1;

    /** true if the config is changing. */
    private boolean configurationChanging;

    /** The MenuItem for the refresh list action */
    private MenuItem refreshMenuItem;

    /** true if the refresh action is to be shown as busy once the menu item is ready */
    private boolean refreshInProgress;

    /** true the the menu item has a refresh button. */
    private boolean needRefreshAction;

    /**
     * AsyncTask for syncing the playlist items with the cache status.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute(); doInBackground reads it without a null check.
         */
        Audio119447 activity;

        @Override
        protected Boolean doInBackground(Object... arg0) {
            // The playlist and audioService are read once at the start of the pass.
            // audioCacheService is read through activity on each use, so it reflects the field as
            // it stands at that moment.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean itemChanged = false;

            // There is nothing to compare without a list or a cache service, and false makes
            // onPostExecute skip the refresh.
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }

            // Whether queued items may start downloading is decided once for the whole pass, not
            // per item.
            boolean allowPublicCache = NetworkState.isDownloadAllowed();
            
            if (audioService != null) {
                boolean isCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // When another list is playing, currentItem is an empty item, so no row of this
                // list matches it and no row counts as current.
                AudioItem currentItem = isCurrentPlaylist ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();

                int itemCount = playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    // Cancellation, as done in onStop, is checked before each item, so the loop
                    // stops between items and never in the middle of one.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);

                    // Only items for which isItemDownloaded is true are checked against the file
                    // system and the download queue.
                    if (activity.audioCacheService.isItemDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // A privately cached item loses its flag when the filename is missing or
                        // empty, or when the file no longer exists on disk.
                        if (cacheItem.cached) {
                            // private cache
                            boolean functioningCacheFile = activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            // A privately cached entry whose file name is null or empty, or whose
                            // file no longer exists at getItemPath, loses its cached flag, and the
                            // row is marked as changed.
                            if (!functioningCacheFile) {
                                activity.audioCacheService.setItemCached(url, false);
                                itemChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED item that is not yet flagged as cached gets the flag
                            // when its file exists, or goes back to NONE when it does not. Either
                            // way the row counts as changed.
                            boolean functioningCacheFile = activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                            if (functioningCacheFile) {
                                activity.audioCacheService.setItemCached(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.NONE);
                            }
                            itemChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // When downloads are allowed, a QUEUED item starts downloading, except for
                        // items that are not downloadable and for live streams.
                        if (allowPublicCache && state == CacheItem.CacheState.QUEUED) {
                            // start downloading
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on any item that is not the service's
                            // current item of this list becomes STOPPED, so stale play marks from
                            // an earlier track are removed.
                            if (isCurrentPlaylist == false || isCurrentItem == false) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }
                    }

                    // The current item's status is set from the service: STREAMING or PLAYING
                    // while playing, and PAUSED when paused. A stopped service leaves it as it is.
                    // This runs for the current item whether or not it is downloaded.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(url,
                                        CacheItem.CacheState.PLAYING);
                            }
                            itemChanged = true;
                        } else if (audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.PAUSED);
                            itemChanged = true;
                        }
                    }
                }
            } else {
                // no audio service
                int itemCount = playlist.size();
                // Without the audio service, only the file checks run; play states and the
                // download queue are left untouched.
                for (int i = 0; i < itemCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (!activity.audioCacheService.isItemDownloaded(url)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getItem(url);

                    // The same two file checks as in the branch above: an entry with a missing
                    // file loses the cached flag, and a DOWNLOADED entry is flagged or reset to
                    // NONE.
                    if (cacheItem.cached) {
                        // private cache
                        boolean functioningCacheFile = activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                        if (functioningCacheFile == false) {
                            activity.audioCacheService.setItemCached(url, false);
                            itemChanged = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean functioningCacheFile = activity.audioCacheService != null &&
                                cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                        if (functioningCacheFile) {
                            activity.audioCacheService.setItemCached(url, true);
                        } else {
                            activity.audioCacheService.setItemStatus(url,
                                    CacheItem.CacheState.NONE);
                        }

                        itemChanged = true;
                    }
                }
            }
            // true when any status was written during the pass, which makes onPostExecute rebind
            // the rows.
            return itemChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean itemChanged) {
            if (isCancelled()) {
                return;
            }

            // Rows are rebound only when something changed and the activity still has its list
            // view.
            if (itemChanged && activity.recyclerView != null) {
                // cause the view to refresh
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks if external storage is available for read and write.
     * @return true if external storage is available; otherwise, false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes, so storage that is mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /** Reference to a temporary Toast that is shown immediately. */
    private Toast toast = null;

    /**
     * The last tab color received in onToolbarSwatchReady; the music controls are painted with it.
     */
    private int toolbarColor;

    /** The text shown as the track title. */
    private String statusText;

    /** index of the current display rotation */
    private int displayRotation = -1;

    /**
     * Checks to see if telephony is available.
     * @return false only if the phone reports no telephony; otherwise, true.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false. The result hides the ringtone menu item and refuses the ringtone action.
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** true if context menu ringtone item is enabled. */
    private boolean ringtoneEnabled = true;

    /** true if context menu notification sound item is enabled. */
    private boolean notificationSoundEnabled = true;

    /** true if context menu alarm sound item is enabled. */
    private boolean alarmSoundEnabled = true;

    /** true if context menu share item is enabled. */
    private boolean shareEnabled = true;

    /** true if options menu share item is enabled. */
    private boolean shareOptionEnabled = true;

    /**
     * Builds the "listening to" text for the specified item.
     * @param item The item to describe.
     * @return The localized text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details follow the title in parentheses: artist, album and year joined by ",
                // " in that order, skipping any that are empty. For example, "Song" with artist
                // "A" and year "1999" gives "Song (A, 1999)", and with album "B" and year "1999"
                // but no artist it gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri appended after a space; the title is non-empty in
                // this branch, so title "Song" with uri u gives "Song u".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; with neither a title nor a uri, the text
                // stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Whatever text results, including an empty one, is formatted into the listening_to string
        // resource as its argument.
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Starts playing the track at the specified index of the current playlist.
     * <br>This is called when an item in the list is clicked.
     * @param index The zero-based index of a list item to play.
     */
    private void playTrackAt(int index) {
        // The current index is set first, so the play button and the saved state refer to this
        // track even when no service is bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter. When the adapter yields no item for index, or there is
        // no service, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The service is given this list before the play intent, so TRACK_INDEX refers to a
            // position in it; this replaces any list started from elsewhere.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            // The action string comes from the service itself and the intent targets the service's
            // own class, so startService delivers the play request to the running instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                    index);

            startService(intent);

            // reset the title view (updated when the track info broadcast is received)
            trackTitleView = null;

            // trackTitleView was cleared above, so the next updatePlayerViews treats the title as
            // stale and loads the now-playing text. Without a binding, the same intent is used to
            // bind, and onServiceConnected then updates the views.
            if (!serviceBound) {
                // start listening for messages
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    /**
     * Updates the timeText view with the specified value.
     * @param timeString The time value to be displayed.
     */
    private void setCurrentTime(String timeString) {
        // The view is looked up once and cached. When the layout lacks the id, the call does
        // nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    
    /**
     * Resets all play and pause buttons and text items to reflect the
     * currently-playing item (if any).
     */
    private void updatePlayerViews() {
        // The seek bar is looked up on every call because onStop drops the reference. Without one,
        // nothing at all is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // The controls are live only when the service holds this screen's list. Otherwise the bar
        // is disabled, both times read 0:00, and the title shows the no-track string.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar's range is the service's duration, in the same units as
                // getPosition and as TimeFormatter expects.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when its view was cleared, when it was never set, or
                // when it still shows the no-track text, so an error message or metadata already
                // on screen is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(
                        getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();

                    setTrackTitle(nowPlaying);
                }

                // always reset the seek bar and times
                int position = audioService.getPosition();
                // A position of -1 means none is known; the bar is then set to 0 and the label to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 likewise shows 0:00 as the total time.
                String timeString = duration != -1 ?
                        TimeFormatter.format(duration) :
                        "0:00";
                setTotalTime(timeString);

                // check to see if the media is currently playing
                if (audioService.isPlaying()) {
                    // run again in one second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // attach the seek bar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // setProgress calls from the progress runnable and the receiver also fire this
                    // callback; only drags by the user lead to a seek.
                    if (fromUser == false) {
                        return;
                    }

                    if (audioService != null) {
                        // The seek is sent only while the service holds this list, but the time
                        // label follows the drag in both cases.
                        if (isCurrentPlaylistPlaying()) {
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

            // reset the play/pause images
            updatePlayPauseVisibility(audioService.isPlaying());

        } else {
            // no media has been loaded - disable the seek bar
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // reset the play/pause images
            updatePlayPauseVisibility(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            // The title falls back to no_track whenever this list is not the one in the service,
            // even if another list is playing.
            setTrackTitle(getString(R.string.no_track));

            // Cancel any blinker activity
            stopBlinking();

            // cause the adapter to refresh the view
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are listed in the activity_000_classes array resource.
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
     * Updates the total playback time view.
     * @param timeString The time value to be displayed.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    
    /**
     * Updates the track title view.
     * @param text The track title text.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, because other code compares it with
        // the no-track string and onSaveInstanceState stores it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the play/pause buttons visibility.
     * @param isPlaying true if the media is playing.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // A playing state counts only for this screen's list; while another list plays, the play
        // button shows here.
        if (isPlaying && isCurrentPlaylistPlaying() == false) {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // When both buttons exist, exactly one is visible: pause while playing, play otherwise.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Displays a permission view for the user to grant or deny permission.
     * @param promptText The text to display to the user.
     * @param clickListener The listener for the dialog buttons.
     * @param cancelListener A cancel listener.
     */
    private void showPermissionDialog(String promptText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by button id; back or a touch
        // outside the dialog goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Displays a short message to the user.
     * @param messageText The message to display.
     */
    private void showToast(String messageText) {
        // A null or empty message shows nothing.
        if (messageText != null && messageText.length() > 0) {
            // One Toast is reused, so a new message replaces the text of one still on screen
            // instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Checks whether the specified url differs from the last one without metadata.
     * @param url The url to check.
     * @return true if the url is not null and not the last unsuccessful one.
     */
    private boolean hasNewUrl(String url) {
        // While lastBadUrl is null, any non-null url counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Determines whether the playlist that is currently loaded is the one that
     * is playing.
     * @return true if the playlist that is currently loaded is the one that is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        // This compares the lists only; a paused or stopped service that holds this list also
        // returns true.
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
           isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Checks whether the app may modify the system settings.
     * @return true if the app can write system settings; otherwise, false.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite;
        // Before API 23 (M) there is no runtime check for this permission, so writing is treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     * @param requestCode The pending request code.
     * @param itemIndex The list item for which to perform the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // The code and the row survive the trip to the system settings screen; onActivityResult
        // reads them back to resume the action.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        String promptText = getString(R.string.write_settings_permission_request);

        showPermissionDialog(promptText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int buttonId) {
                        // Only the Yes button keeps the pending request; No and any other outcome
                        // clear it.
                        switch(buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // launch the settings activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                // The user's choice comes back through onActivityResult with
                                // REQUEST_CODE_SET_WRITE_PERMISSION.
                                startActivityForResult(intent,
                                        REQUEST_CODE_SET_WRITE_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the item as a ringtone, notification or alarm sound, asking for the
     * storage permission first if it has not been granted.
     * @param requestCode The permission request code (1 ringtone, 2 notification, 3 alarm).
     * @param itemIndex The list item to use.
     */
    private void setMediaWithPermission(int requestCode, int itemIndex) {
        // These are stored first so that the rationale dialog and onRequestPermissionsResult know
        // which action and which row to finish.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // Storage permission is needed before the item is set. Without it the method asks and
        // returns, and the work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and its Yes button requests the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String promptText = getString(R.string.file_save_permission_request);

                showPermissionDialog(promptText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int buttonId) {
                                switch(buttonId) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio119447.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }

        // Codes 1, 2 and 3 are the context menu group ids and select the ringtone, notification
        // and alarm types.
        switch (requestCode) {
            case 1:
                setMediaAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setMediaAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setMediaAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared once the action has run or has been ignored.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Starts the SetRingtoneService for the item at the specified index.
     * @param itemIndex The playlist index of the item.
     * @param ringtoneType The ringtone type (ringtone, notification or alarm).
     */
    private void setMediaAsRingtone(int itemIndex, int ringtoneType) {
        // The checks run in order, each with its own toast: storage mounted, list present, valid
        // index, not a live stream, and for ringtones only, a device with telephony.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An index outside the list gives a null item rather than an exception.
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only the ringtone type is
        // refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the list's asset folder and the ringtone type travel to SetRingtoneService,
        // which does the actual work.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Returns the localized name of the ringtone type.
     * @param ringtoneType The ringtone type.
     * @return The localized name.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Any type other than ringtone, notification or alarm throws IllegalArgumentException; for
        // example an unlisted type 7 gives the message "Invalid type: 7".
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Request code used when the user is sent to the settings to allow
     * writing system settings.
     */
    static final int REQUEST_CODE_SET_WRITE_PERMISSION = 50;

    /**
     * Asks the PlaylistManager to load the saved playlist.
     * @param ageMilliSecs The maximum age of the saved playlist.
     */
    private void loadPlaylistWithMaxAge(long ageMilliSecs) {
        // PlaylistManagerReceiver acts on the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // that follow this request.
        Intent playlistIntent = new Intent(
                "com.ElraRia.Audio119447.PlaylistManager.action.LOAD", null, this,
                Audio119447_PlaylistManager.class);

        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119447_playlist.json");

        // The age is in milliseconds; onCreate and onRestart pass one day, 60 × 60 × 24 × 1000 =
        // 86,400,000, and onCreate passes 0 while track info is shown.
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMilliSecs);

        startService(playlistIntent);
    }

    /**
     * Fills the track info fields for the specified item.
     * @param item The item.
     * @param result The stream metadata, if any.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // A result other than the empty one adds the stream's current song below the title, plus a
        // block of status lines; otherwise only the item's own title is used.
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // For example, title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            // One line each for status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, separated by the system line separator; a status of 0 shows
            // offline and any other value online.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so their dialog sections are hidden for items shown
        // this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself and is never taken from the stream result.
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     * @param item The item.
     * @param result The stream metadata, if any.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task and pending item are cleared at once, so a cancel arriving later finds nothing
        // to cancel.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog change is posted to the UI thread's handler, so it runs after the current
            // call returns, outside onPrepareDialog or the fetch callback that got here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a later request
                    // builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    // The scroll offset is reset so that a new track's description opens at the
                    // top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }
    
    /**
     * Updates the shuffle mode icon.
     * @param shuffleMode The shuffle mode (sequential or shuffle).
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = -1;
            // SEQUENTIAL sets the shuffle icon and tints it in the inactive color; SHUFFLE keeps
            // the current drawable and tints it in the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(defaultDrawable);
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the desired shuffle mode into preferences, sets a new shuffle mode in
     * AudioService and the current playlist, and prompts the user.
     * @param mode The desired shuffle mode.
     * @param messageText The localized text to display to inform the user about the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        // The screen's list is shuffled again on every switch to SHUFFLE, so a repeated press
        // gives a new order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the screen's, which
            // is not the case when both are one shared instance shuffled just above; with no
            // screen list it is always shuffled.
            boolean needsShuffle = playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist);
            if (mode == Playlist.ShuffleMode.SHUFFLE && needsShuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Cache the preference:
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, and getSavedShuffleMode reads it back with
                // valueOf, so renaming a constant makes old saved values throw.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // display a text message to the user
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Updates the repeat mode icon.
     * @param repeatMode The repeat mode (off, repeat one, or repeat all).
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = -1;
            // OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // in the accent color, and ALL_TRACKS the plain icon in the accent color.
            switch (repeatMode) {
                case OFF:
                    color = inactiveColor;
                    Drawable offDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(offDrawable);
                    break;
                case ONE_TRACK:
                    color = accentColor;
                    Drawable oneTrackDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(oneTrackDrawable);
                    break;
                case ALL_TRACKS:
                    color = accentColor;
                    Drawable allTracksDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(allTracksDrawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    Drawable defaultDrawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(defaultDrawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Stores the desired repeat mode into preferences, sets a new repeat mode in
     * AudioService and the current playlist, and prompts the user.
     * @param repeatMode The desired repeat mode.
     * @param messageText The localized text to display to inform the user about the change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        // Unlike shuffle, the service is told through its own setter instead of by changing its
        // list directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Cache the preference:
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under REPEAT_MODE and read back by
                // getSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // display a text message to the user
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Get the preference object that stores the playlist state.
     * @return The preferences object.
     */
    private SharedPreferences getPlayerPreferences() {
        // The file has a fixed name that does not depend on this class, unlike getPreferences,
        // which keeps the list position.
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode from the preferences, the playlist or the service.
     * @return The repeat mode in effect.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // getSavedRepeatMode returns null only when there is no preferences object and otherwise
        // defaults to OFF, so the list and service fallbacks apply only in that case.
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
     * Returns the shuffle mode from the preferences, the playlist or the service.
     * @return The shuffle mode in effect.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        // The same order as for repeat: saved preference first, then the list, then the service,
        // and SEQUENTIAL last.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // Throws IllegalArgumentException when the stored string is not a RepeatMode name.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // Throws IllegalArgumentException when the stored string is not a ShuffleMode name.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // getPreferences(0) is a private file named after this activity's class; a missing
        // listIndex scrolls to row 0, the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, meaning no row is fully visible, as with
            // an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playbackState was last copied from the service in
                        // setPlaylistIntoService, so the stored state is the service's state as of
                        // the last hand-over.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the specified playlist into the audio service.
     * <br>If the service holds the same playlist, the current track of the
     * service is selected in the new playlist.
     * @param playlist The playlist.
     */
    private void setPlaylistIntoService(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        // get the current playlist from the service
        Playlist playlistCopy = audioService.getPlaylist();

        if (playlistCopy != null) {
            // When the service's list matches this.playlist, the index search is skipped;
            // otherwise a service list that is not the same playlist ends the method without
            // touching the service.
            if (!playlistCopy.matches(this.playlist)) {
                if (!playlistCopy.isSamePlaylist(playlist)) {
                    return;
                }

                // try fast lookup first by checking the track at the current index
                int currentTrackIndex = playlistCopy.getCurrentIndex();
                // Fast path: the new list holds the service's current item at the service's index.
                // Otherwise the item is searched in the new list, first by reference and then by
                // url, since a reloaded list holds new item objects.
                if (!playlist.isValidIndex(currentTrackIndex) || !AudioItem.areSame(
                        playlist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    // do a slow lookup to find the current track index
                    AudioItem currentTrack = audioService.getCurrentItem();
                    // For example, the service is on index 4 but the reloaded list holds that
                    // track at 6: the quick check fails, indexOf by reference gives -1 for the new
                    // objects, and indexOfUri finds 6.
                    if (currentTrack != null) {
                        // try looking up by reference
                        currentTrackIndex = playlist.indexOf(currentTrack);

                        // if looking up by reference fails, try looking up by url
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                // An index that is still invalid, such as -1, leaves the list's current index
                // unchanged.
                if (playlist.isValidIndex(currentTrackIndex)) {
                    playlist.setCurrentIndex(currentTrackIndex);
                }
            }

            // The service's state is copied into the list before the hand-over, so
            // saveListPosition stores it as playerState.
            playlist.playbackState = audioService.getState();
        }

        // This is reached when the service has no playlist, or holds the same list. In both cases
        // the service ends up with this instance and startPosition 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Asks the PlaylistManager to expand the track resources to a playlist
     * and save it.
     */
    private void expandPlaylistFromResources() {
        Intent playlistIntent = new Intent(
                "com.ElraRia.Audio119447.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119447_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This is the same id used for the direct build in onCreate, so a list built either way
        // carries one id.
        expander.id = "Audio119447/playlist_116";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getEffectiveShuffleMode();

        expander.repeatMode = getEffectiveRepeatMode();

        expander.ownerClassName = getClass().getName();

        // The skeleton list, with id, source, modes and owner, is placed in the manager's static
        // holder before the request, since the intent itself carries only resource ids and the
        // file name.
        Audio119447_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array resources describe the tracks: files, titles, descriptions and types.
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119447_track_files);
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119447_track_titles);
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119447_track_descriptions);
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119447_track_types);
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119447_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that the
        // LOAD and SAVE requests use.
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        // animate the refresh action until the playlist is expanded
        showRefreshButton();
    }

    /**
     * Refreshes the adapter and starts any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener,
        // and afterwards only given new lists.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio119447);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list scroll position
        restoreListPosition();

        // Auto-play needs both a list and the service; if either is missing, the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // determine if we should auto-play
            if (autoPlayTrack >= 0) {
                // The requested track plays only when the service is stopped, or is paused on a
                // different list, so playback already running or paused on this list is left
                // alone. Either way the request is used up.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // auto-play the track at the top of the list
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Shows the refresh action as busy, or remembers to do so once the menu
     * item exists.
     */
    private void showRefreshButton() {
        boolean pending;
        // Before onCreateOptionsMenu has run there is no menu item. refreshInProgress remembers
        // the request, and onCreateOptionsMenu calls this method again once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        // The flag stays true only while the busy state could not be shown yet.
        refreshInProgress = pending;
    }

    /**
     * Shows the refresh action as idle.
     */
    private void hideRefreshButton() {
        // Removing the ProgressBar action view brings back the item's normal icon.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the PlaylistManager to save the current playlist.
     */
    private void savePlaylistState() {
        Intent playlistIntent = new Intent(
                "com.ElraRia.Audio119447.PlaylistManager.action.SAVE", null,
                this, Audio119447_PlaylistManager.class);
        playlistIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119447_playlist.json");
        // The list goes through the manager's static holder; the intent carries only the file
        // name.
        Audio119447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stops the blinking of the current time and makes it visible.
     */
    private void stopBlinking() {
        // Nothing happens when the time view has never been looked up. Otherwise the view ends
        // visible, so stopping halfway through a blink never leaves the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // ignore invalid indices
        if (index < 0) {
            // Negative indices, such as RecyclerView's NO_POSITION of -1, are ignored.
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        // Long presses on rows outside the list build no menu at all.
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            // The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
            // and the item id carries the row index; onContextItemSelected decodes both.
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // Ringtone is offered only on devices with telephony, matching the check in
            // setMediaAsRingtone.
            if (hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to register and unregister the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119447_activity_title);

        // The controls are inflated into the stub. View.NO_ID leaves the inflated root with
        // the id from its own layout instead of the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // handle the play/pause buttons and indicators
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // All control buttons share this activity's onClick, which tells them apart by view
            // id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(
                R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(
                R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip measuring itself again when only the adapter
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeId == -1) {
            // themeId is resolved only once; the share actions use it for their fallback text.
            themeId = ThemeResolver.resolve(this);
        }
        
        boolean trackInfoShowing = false;
        
        // On recreation, the dialog texts, title, refresh state and expandability come back from
        // the bundle.
        if (savedInstanceState != null) {
            // Both flags start from the saved value; the local one is also raised below when a
            // fetch was in progress.
            showingTrackInfo =
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which counts as showing track info
            // for the load below.
            if (pendingTrackItem != null) {
                trackInfoShowing = true;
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
                // Restoring the title through setTrackTitle fills the view before any service data
                // arrives.
                setTrackTitle(statusText);
            }

            // Tells onCreateOptionsMenu to show the refresh action as busy once it exists.
            refreshInProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on first creation, so rotating the screen does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Unless the PlaylistManager is already busy with the playlist, either
        // load the saved playlist or build it directly from the resources.
        if (!Audio119447_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is loaded from the saved JSON, and rebuilt through
            // PLAYLIST_NOT_LOADED when that fails; any other list is built directly from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio119447_track_types,
                    R.array.Audio119447_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                boolean notShowingTrackInfo = !showingTrackInfo && !trackInfoShowing;
                long maxAge = 60 * 60 * 24 * 1000L;       // one day
                // A saved list up to one day old (86,400,000 ms) is accepted; while track info is
                // shown, 0 is passed instead.
                loadPlaylistWithMaxAge(notShowingTrackInfo ? maxAge : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio119447/playlist_116";
                // Builds the list synchronously from the four array resources; no PlaylistManager
                // round trip and no refresh action are involved.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio119447_track_files,
                        R.array.Audio119447_track_titles,
                        R.array.Audio119447_track_descriptions,
                        R.array.Audio119447_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                resourceExpander.shuffleMode = getEffectiveShuffleMode();

                resourceExpander.repeatMode = getEffectiveRepeatMode();

                resourceExpander.ownerClassName = getClass().getName();

                // The list exists before the services connect, so onServiceConnected can hand it
                // over.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, this screen only waits for its broadcasts.
                // Expandability is computed only on first creation, since after recreation it came
                // from the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio119447_track_types,
                        R.array.Audio119447_track_files);
            }

            // If the playlist is already expanding, make sure the action bar
            // refresh icon is animated when it is ready.
            if (Audio119447_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding right now, the refresh action is shown busy, at once
                // or when the menu is created.
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();  
        }

        // apply default toolbar color
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119447_activity_title);
    }
    
    /**
     * Returns an event name to use when logging analytics events.
     * @return "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound at most once per start. When bound, onStop unbinds and
        // clears both flags, so the next onStart binds again.
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not bound; each connection starts a new
        // CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field to null, so each start registers it once.
        if (audioServiceReceiver == null) {
            // initialize audio service listener filter
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.ElraRia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.ERROR");

            // add default category
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver and set the filter
            audioServiceReceiver = new AudioServiceReceiver();

            // register the receiver
            if (audioServiceReceiver != null) {
                // Local broadcasts are delivered only within this app's process.
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.ElraRia.SetRingtoneService.RINGTONE_SET");

            // add the error action
            ringtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");

            // add default category
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver and set the filter
            setRingtoneReceiver = new SetRingtoneReceiver();

            // register the receiver
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        
        // PLAYLIST_SAVED is part of the filter, but the receiver has no branch for it.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ElraRia.Audio119447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ElraRia.Audio119447.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver and set the filter
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // get the current playback state
        updatePlayerViews();
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. A manager status of EXPANDED starts a new
        // expansion, SAVED reloads a list up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus pmStatus = Audio119447_PlaylistManager.getStatus(this);

            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                long maxAge = 60 * 60 * 24 * 1000L;       // one day
                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true; // let onPause() know
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onUserLeaveHint() {
        // intentionally does not call the superclass method
    }

    @Override public void onPause() {
        super.onPause();
        // The scroll position and list state go to preferences on every pause, so they persist
        // even if the process is ended afterwards.
        saveListPosition();
        configurationChanging = false; // reset the flag
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved only while a fetch is pending; onCreate reads a null in all other cases.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the key is left out and onCreate falls back to 0.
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

        // Saved under StartProgressWhenActionReady so that the busy state returns once the
        // recreated menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // onCreate restores the title from StatusText, before any service broadcast arrives.
        outState.putString("StatusText", statusText);
    }

    @Override public void onStop() {
        super.onStop();

        // if the playlist is expandable and not being saved or expanded now, save it
        if (playlistExpandable && !Audio119447_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the list unless the manager reports it is already saving or expanding.
            savePlaylistState();
        }

        // cancel any queued background tasks
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background pass, and onPostExecute then does not run,
            // so no rows are rebound for a stopped screen.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset only after an unbind, so a start/stop cycle with a completed
        // connection always leaves a clean state.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped; setTrackTitle and updatePlayerViews look them up again
        // after the next start.
        trackTitleView = null;

        seekBar = null;

        // Blinking stops and the refresh action goes idle while the screen is not visible.
        stopBlinking();
        hideRefreshButton();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override public void onDestroy() {
        // Any running metadata fetch is cancelled and its reference dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }
    
    @Override
    public void onClick(View view) {
        Intent audioServiceIntent;

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play always hands this screen's list to the service first, so it takes over from
            // whatever list was playing, and starts at the list's current index, or 0 without a
            // list.
            if (audioService != null) {
                // force the service to use the current playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                audioServiceIntent.putExtra(
                        "com.ElraRia.extra.TRACK_INDEX", index);

                audioServiceIntent.putExtra(
                        "com.ElraRia.extra.PLAYER_TYPE", 0);

                startService(audioServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent as bare actions, with no list or index.
                audioServiceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(audioServiceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this list, prev and next go to the service. Otherwise only
            // the list's current index moves and the rows are rebound, and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                audioServiceIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(audioServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    // cause the adapter to refresh the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                audioServiceIntent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(audioServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // cause the adapter to refresh the view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            // The shuffle button toggles between the two modes, and the toast names the new one.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode) {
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
    
    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the selection of a context menu item. The item id is the index
     * of the list item and the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 marks an item not built
        // there, which goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent serviceIntent;

        // The group id selects the action; group ids without a case below go to the superclass.
        switch (groupId) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored first so that onPrepareDialog finds it and starts the
                        // fetch when the progress dialog is shown.
                        pendingTrackItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 1: {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first, then storage permission; the action
                    // code and row carry through both requests.
                    if (canWriteSystemSettings()) {
                        setMediaWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        setMediaWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSystemSettings()) {
                        setMediaWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);

                            // The fallback applies when the built text is empty, using the
                            // listening_to string with the name ThemeResolver returns for themeId.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            case 11: {
                // download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from IdGenerator, so an
                        // earlier pending intent with equal action and target is not reused,
                        // extras and all, for this row.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119447_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }

                        // pending intent that lets the service load the playlist
                        Intent loadIntent = Audio119447_PlaylistManager.createLoadIntent(this,
                                "Audio119447_playlist.json");
                        // The service also receives a pending load intent for the saved list file,
                        // next to the play intent.
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying AUTOPLAY and the pending play
                            // intent is sent to start it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri,
                                        false, true,
                                        playPendingIntent);
                            } else {
                                serviceIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
                                        true);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download starts through an intent with
                        // AUTOPLAY false; otherwise it goes straight to the service.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    "com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY",
                                    false);

                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            // Both groups play the row from the start of playTrackAt.
            case 15: {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    // Pause and stop act only on the row that is the current track of the list in
                    // the service; other rows are ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case 18: {
                // restart the item from the beginning
                if (audioService != null && playlist != null) {
                    boolean itemReset = false;
                    // For the current row, the service seeks to 0 and the cached position resets;
                    // for any other row only the cached position resets, which needs the cache
                    // service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(index), 0);
                        }
                        itemReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(index), 0);
                        itemReset = true;
                    }

                    // Rows are rebound only when a position was actually reset.
                    if (itemReset) {
                        // cause the adapter to refresh the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // remove the item from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion goes through a DELETE intent;
                        // otherwise it goes straight to the service.
                        if (audioCacheService == null) {
                            serviceIntent = new Intent(
                                    "com.ElraRia.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                    audioItem.uri);

                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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

    @Override protected void onToolbarSwatchReady(int previousTabColor, int accentColor) {
        // -1 means there is no previous tab color, and the music controls keep their background.
        if (previousTabColor != -1) {
            toolbarColor = previousTabColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's accent color replaces the one taken from the toolbar theme in onCreate.
        applyThemeColors(accentColor);
    }

    /**
     * Applies the specified color to various user interface elements.
     * @param accentColor The accent color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int accentColor) {
        // -1 asks for the toolbar theme's primary text color. When the theme attribute does not
        // resolve (0), the accent keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // inactiveColor starts equal to the accent and becomes the theme's secondary text color,
        // derived from the accent, whenever the attribute resolves.
        inactiveColor = this.accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.accentColor);
        }

        // Play, pause, prev, next, the title and both time labels take the accent color.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat take the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // tint them again for the active modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }
    
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // keep a reference to the refresh item so that it can show the
        // progress of a pending PlaylistManager command
        if (needRefreshAction) {
            // The refresh item is kept only for expandable lists, and a refresh requested before
            // the menu existed is shown busy now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshButton();
            }
        } else {
            // Without a refresh action the reference is dropped, so showRefreshButton only records
            // the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String toastText;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                toastText = getString(R.string.no_current_track);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // save the list scroll position and expand the playlist
                saveListPosition();
                // The scroll position is saved first; the manager rebuilds and saves the list, and
                // the PLAYLIST_EXPANDED broadcast puts it in place.
                expandPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // The repeat items act only when a list exists; otherwise handled is false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";
                // The share text comes from the service's now-playing text when it has a track,
                // plus the uri of a remote current item; otherwise from the list's current item;
                // as a last resort it is the listening_to text with the theme name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem selectedAudioItem = audioService.getCurrentItem();
                    // For example, now-playing "Song" with a remote current item at uri u gives
                    // the listening_to text for "Song", a space, then u.
                    if (selectedAudioItem != null && selectedAudioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + selectedAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track is selected, which leads to the
                    // fallback text below.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeResolver.getName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // un-shuffle by restoring original order
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // shuffle the playlist
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent only with a bound service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Android callback for when a permissions request has been completed.
     * @param permsRequestCode The request code (1 ringtone, 2 notification, 3 alarm).
     * @param permissions The requested permissions.
     * @param grantResults The grant results.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (permsRequestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grant array means the request was cancelled, and nothing happens;
                    // the row comes from pendingItemIndex, which setMediaWithPermission stored.
                    setMediaAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(permsRequestCode,
                        permissions, grantResults);
            }
        }

        // The pending request is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_SET_WRITE_PERMISSION:
                // check if the user granted permission
                if (canWriteSystemSettings()) {
                    // The result code from the settings screen is ignored; permission is checked
                    // again, and if it is now allowed, setMediaWithPermission resumes with the
                    // stored code and row, which may still ask for storage permission.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setMediaWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // A refusal drops the pending request, so a later grant does not run an old
                    // action.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the view from a predefined XML layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int id) {
                                // Both the OK button and a cancel clear the flag, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel stops the running fetch and removes the dialog so it is built
                        // afresh next time; with no task running, only the cancel itself happens.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // onPrepareDialog runs on every showDialog, so the sections are filled again each
                // time from the trackInfo fields.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = null;
                View headingView = null;
                View lineView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows track_has_no_title.
                    String titleText = trackInfoTitle != null &&
                            trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(titleText);
                }

                // artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Each section (artist, album, year, trackInfoShoutcast and description) shows
                // heading, line and text only when its string is non-empty, and hides all three
                // otherwise.
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Only the description section restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so that it runs after layout, once the scroll view
                        // knows its content height; scrolling at once would be clamped.
                        if (scrollView != null) {
                            final ScrollView scrollView1 = scrollView;
                            scrollView1.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // This runs each time the progress dialog is shown, and it is where the fetch
                // starts.
                final AudioItem audioItem = pendingTrackItem;

                // With no pending item, the dialog is removed and a toast shown, posted so that
                // both happen after onPrepareDialog returns.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio119447.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }

                if (audioItem.type.isLiveStream()) {
                    // fetch the stream metadata - displays results when available
                    if (hasNewUrl(audioItem.uri)) {
                        // For a live stream, the stream metadata is fetched unless the uri last
                        // failed. A failed uri opens the dialog at once with an empty result,
                        // showing only the title and description.
                        pendingTrackItem = audioItem;

                        // The listener methods receive the results; the Downloader is kept as
                        // metadataTask so it can be cancelled.
                        Downloader downloader = new Downloader(
                                new Downloader.DownloadListener() {
                                    @Override
                                    public void onDownloaded(
                                            DownloadResult downloadResult) {
                                        // showTrackInfo clears the task and the pending item and
                                        // swaps the dialogs on the UI thread.
                                        showTrackInfo(audioItem, downloadResult);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // An unreachable server (-1) or a malformed URL (-3)
                                        // is kept, so that stream is not asked again.
                                        if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                            lastBadUrl = url;
                                        }
                                    }
                                });
                        metadataTask = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        // An empty result fills only the title and the description.
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    // For files, the tag fetch runs in an AssetInfoTask or a RemoteInfoTask, and
                    // both report to the same callback.
                    pendingTrackItem = audioItem;

                    // get the details about the file
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Dialog DIALOG_GETTING_TRACK_INFO goes before dialog DIALOG_TRACK_INFO shows. Without tags (null) the artist, album and year
                            // are cleared.
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened as file descriptors for the info task; every other item
                    // goes to RemoteInfoTask with its uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;

                        try {
                            String mediaFilename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                mediaFilename = folder + "/" + mediaFilename;
                            }

                            // openFd throws for a missing asset, and for one stored compressed in
                            // the package. The catch below then shows the title and description
                            // alone.
                            AssetFileDescriptor afd =
                                    getAssets().openFd(mediaFilename);

                            // The task reads the tags from the asset's descriptor in the
                            // background and calls onTrackInfo when it is done.
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The task and pending item are cleared before the fallback dialog is
                            // posted, so a cancel has nothing left to stop.
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // url is remote - will grab metadata
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        // Kept as metadataTask so that the progress dialog's cancel listener and
                        // onDestroy can stop it.
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(audioItem.uri);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the appropriate shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubItem = shuffleModeItem.getSubMenu();
            if (shuffleModeSubItem != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                // The checked submenu item follows the effective modes each time the menu opens,
                // so changes made with the control buttons show here.
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleModeSubItem.findItem(resId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // set the appropriate repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeSubItem = repeatModeItem.getSubMenu();
            if (repeatModeSubItem != null) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = repeatModeSubItem.findItem(resId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // The superclass gets the menu after the checked states are set.
        return super.onPrepareOptionsMenu(menu);
    }
}
