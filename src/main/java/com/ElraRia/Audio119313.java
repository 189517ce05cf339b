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
 * Acts as its own click listener for the control bar buttons, its own row-click listener (a tap
 * plays that row) and its own context-menu builder for list rows, so the adapter created in
 * refreshList receives this activity in all three roles.
 */
public class Audio119313 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Preference keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys live in the file returned by getPrefs and hold an enum constant's name(); the
     * loaders turn them back with valueOf, which throws IllegalArgumentException if a stored
     * string names no constant.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Age in milliseconds to use for considering a playlist up to date
    private static final long MAX_PLAYLIST_AGE_AUTOMATIC_MILLISECS = 86400000L; // 24 hours

    // Filename to use for playlist file
    private static final String PLAYLIST_FILENAME = "Audio119313_playlist.json";

    // The cache file to use
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether a parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean initialFlag = true;

    // Used to track theme
    int appThemeId = -1;

    // Toolbar colors
    private int toolbarColor;
    /**
     * Starting colours only; applyToolbarColors runs at the end of onCreate and again from
     * onToolbarSwatchReady and replaces both. There inactiveColor is always derived from
     * activeColor, so the two must be changed together.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Track permission requests that get kicked over to the settings activity
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this carries one request across the rationale dialog,
     * the runtime permission prompt and the system settings screen: the request field holds a
     * sound type from 1 to 3 and this one the track index, and -1 in either means nothing is
     * pending. Each outcome path resets both to -1.
     */
    private int pendingRingtoneIndex = -1;

    // Current activity status
    private boolean retainingConfig; // If config is changing

    // Features
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
     * of onContextItemSelected, so while one is false its entry is neither shown nor acted on,
     * even if that group id arrives.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    // Display rotation status
    private int displayRotation = -1;

    // Track index to autoplay
    private int autoPlayTrack = (-1);

    // Whether we'll eventually expand the playlist
    private boolean playlistExpandable;
    /**
     * When true, the first track is started by whichever of onServiceConnected or refreshList runs
     * with both the list and the service available; onCreate clears it.
     */
    private boolean refreshPending;

    // Playlist we'll use
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only then.
     * Saved to and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the menu is built; startRefreshAnimation clears it
     * when it can attach the spinner at once.
     */
    private boolean refreshAnimating;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;

    // Player instances
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service instances
    private AudioService audioService;
    /**
     * Non-null only after cacheConnection connects; the call sites that need caching while it is
     * null start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    // Toast instance
    private Toast toast = null;

    // Player UI
    private View trackInfoView;
    /**
     * Cached view lookups, filled lazily by the setters and by updateSeekBar. onStop nulls
     * titleView and progressBar, and playTrack nulls titleView, which makes updateSeekBar read the
     * title from the service again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Assigned in onCreate; the receivers, playTrack and updateSeekBar use it without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors the last text handed to setTrackTitle. Comparing it with the no_track string decides
     * whether a stop clears the title and whether updateSeekBar overwrites it.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Set while a bind to the audio service is in flight so onStart and playTrack do not issue a
     * second bindService before the first connects; cleared in onStop after unbinding.
     */
    private boolean bindRequested;

    // Scroll position of the track info dialog
    int trackInfoScrollY;

    // Track info
    String trackInfoTitle;
    /**
     * Values shown by the track info dialog; onPrepareDialog hides any row whose value is null or
     * empty. All of them are kept in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Get-info status
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     * pendingItem is the item being looked up and is saved as a Parcelable, so after recreation
     * onCreate treats track info as active.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl, and carried across rotation in instance state.
     */
    volatile String lastBadUrl;
    /**
     * True from the moment the info dialog is opened until its OK button or a cancel clears it;
     * saved across recreation.
     */
    boolean showingTrackInfo;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null exactly while registered with broadcastManager, between onStart
     * and onStop; the null checks in onStart stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Built with the main thread's looper when the activity is constructed, so posts from fetch
     * callbacks and from the catch block in onPrepareDialog run their dialog work on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Group ids of context menu entries; the item id of each entry carries the row position.
     * ITEM_SET_RINGTONE through ITEM_SET_ALARM_SOUND (1 to 3) also match the sound-type codes used
     * by setSoundWithPermission and onRequestPermissionsResult.
     */
    final static int ITEM_SET_RINGTONE             = 1;
    final static int ITEM_SET_NOTIFICATION_SOUND   = 2;
    final static int ITEM_SET_ALARM_SOUND          = 3;
    final static int ITEM_SHARE_TRACK_INFO         = 4;
    final static int ITEM_TRACK_INFO               = 6;
    final static int ITEM_DOWNLOAD_AND_PLAY        = 11;
    final static int ITEM_DOWNLOAD                 = 12;
    final static int ITEM_CANCEL_DOWNLOAD          = 13;
    final static int ITEM_PLAY_ALWAYS              = 14;
    final static int ITEM_PLAY_ONCE                = 15;
    final static int ITEM_CANCEL_PLAY              = 16;
    final static int ITEM_STOP_PLAY                = 17;
    final static int ITEM_MARK_PLAYED              = 18;
    final static int ITEM_REMOVE                   = 19;

    /**
     * Class for receiving broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the broadcast action; each branch updates only this screen's controls, and
         * the list redraw after a state change lets the rows show the new playback state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message;
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // For a state change the extra holds an AudioService.PlaybackState name; a missing or
            // unknown name makes valueOf throw, so the service must send one of its constants.
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and zeroes the position before any
                    // POSITION_CHANGED arrives for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked only when it is not already the no_track placeholder,
                    // so a stop leaves the placeholder in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused keeps the position on screen but blinks the current time until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their per-track playback marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra goes straight to the seek bar, whose maximum
                    // updateSeekBar set from getDuration, so both are in the service's units.
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                message = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; otherwise, if the service is stopped
                // and a real title is showing, the new text is replaced by an empty string so a
                // stopped player shows no track name.
                if ((message == null) || (message.length() == 0)) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If stopped, clear the text
                    message = "";
                }
                setTrackTitle(message);
            }
            else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Class for receiving broadcasts from the ring tone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Matches the two ringtone service actions; neither one changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Class for receiving broadcasts from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Class for receiving broadcasts from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager: LOADED and EXPANDED replace the playlist, NOT_LOADED
         * falls back to expanding from resources, and an expansion error only stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, because afterwards the comparison would
                // be made against the new object. It is also true when the service holds no
                // playlist, so a service without a list receives the new one.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Captured first so the new list inherits the modes now in effect (stored
                // preferences first) instead of whatever modes were saved with the loaded file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static slot rather than in the
                // intent; null here means nothing usable was loaded and the broadcast has no
                // effect.
                Playlist loadedPlaylist = Audio119313_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and state onto the new list when it is
                    // the same playlist, then gives it to the service.
                    syncServicePlaylist(playlist);

                    // refreshList creates the adapter on the first load and may start a pending
                    // autoplay track now that items exist.
                    refreshList();

                    // Update the indicators
                    updateIndicators();

                    // Save it so it won't expire
                    savePlaylist();

                    // Check to see whether the audio service needs
                    // to have the new playlist set
                    if (isCurrent) {
                        // When the service was on this playlist or had none, the fresh list
                        // replaces it, with playback to start from position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refresh current item
                    updateSeekBar();

                    // Restarts the blinking time when the service is paused on this playlist,
                    // since the swap redrew the controls.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startStatusBlink();
                    }
                }
            }
            else if ("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is rebuilt from resources and the
                // answer arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean isCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio119313_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update the indicators
                    updateIndicators();

                    // Check to see whether the audio service needs
                    // to have the new playlist set
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the loaded playlist is null, so the spinner does not stay on
                // after an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ElraRia.Audio119313.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local holds the manager's status name and hides the statusText field inside
                // this block; an unknown name makes valueOf throw.
                String statusText = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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
     * Class for sync'ing the playlist with the cache
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(); the background work reads owner.playlist,
         * owner.audioService and owner.cacheService directly, so it sees whatever those fields
         * hold while it runs.
         */
        Audio119313 owner;

        // Executes in background thread
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Reconciles the cache service's record for each playlist item with the files on disk
            // and with what the audio service is doing, and returns a Boolean telling
            // onPostExecute whether any record changed. With the audio service bound it also
            // restarts queued downloads and updates playing and paused marks; without it only the
            // file checks run. Example: an item marked DOWNLOADED whose file exists becomes
            // keep-cached, and the result is true.
            Playlist ownerPlaylist = owner.playlist;
            boolean changesMade = false;

            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                // Read once per run, so a network change during the loop does not affect queued
                // downloads until the next sync.
                boolean online = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean isCurrent = ownerPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist currentItem is AudioItem.empty(),
                    // and isCurrentItem is only acted on together with isCurrent below.
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = ownerPlaylist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk at the next item.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only items the cache service knows as downloaded are reconciled
                            // here; every item still reaches the current-item step below.
                            if (owner.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Keep-cached entries lose the flag unless the cached file still
                                // exists.
                                if (cacheItem.cached) {
                                    // A keep-cached entry without its file loses the flag and
                                    // counts as a change; one whose file exists is left alone.
                                    if (!owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A plain DOWNLOADED entry is promoted to keep-cached when its
                                    // file exists, and is reset to NONE otherwise. Either
                                    // way the list changed.
                                    if (owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changesMade = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream; starting a
                                // download is not counted as a change. PLAYING or STREAMING left
                                // on any item the service is not on now becomes STOPPED.
                                if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isCurrent || !isCurrentItem)) {
                                    // If it's not currently playing, mark it stopped
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state, overwriting whatever the cache had recorded.
                            if (isCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status and is not counted as a change.
                                    continue;
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service, so nothing can be playing
                    int count = ownerPlaylist.size();

                    // Without a service only the file checks run: keep-cached entries whose file
                    // exists and entries in any state other than DOWNLOADED are skipped, and the
                    // rest are fixed and counted.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // Boxed to a Boolean here; onPostExecute casts it back.
            return changesMade;
        }

        // Executes in main thread when background thread completes
        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only for a finished, uncancelled run that changed something, and
            // only while the view still exists.
            if (!isCancelled() && ((Boolean)result).booleanValue() && (owner.recyclerView != null)) {
                // Need to update the list
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called on the main thread once bindService connects. It takes the service out of the
        // binder's reference, syncs the controls, and then settles which playlist object both
        // sides use before serving any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; if get() returns null, audioService
            // becomes null and the steps below skip their service work.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the timer and stuff
            updateSeekBar();

            // If it's paused, blink the time
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startStatusBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service holding a non-empty list of the same playlist wins: this screen adopts
                // that object so the list and controls point at the track really playing. A
                // service holding a different non-empty list is left alone, and one with no list
                // or an empty list receives ours, without autoplay.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use the service's playlist so all UI points to the same song
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // If the service has no playlist, set ours there
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay track if requested
                if (autoPlayTrack >= 0) {
                    // A requested track takes precedence over refreshPending; both are cleared so
                    // the request is served only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = (-1);
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the player connection, but the returned service is used
            // without a null check.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The current cache file must be set before merging and before the sync task reads
            // item records.
            cacheService.setCurrentFile(CACHE_FILENAME);

            // Merge and delete legacy cache file
            cacheService.mergeAndDeleteCache("Audio119313_cache.dat");
            // A new sync task starts on every connection, and onStop cancels the one stored here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio119313.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // playlistLoader is dropped together with the cache binding.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // The blinker blinks the current time text
    private Blinker statusBlinker = new Blinker(new Runnable() {
        // Each tick flips the time view between visible and invisible; blinkVisible holds the
        // state the next tick applies.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable class for updating the seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself on the seek bar every 1000 ms while the service reports playing, and
        // stops re-posting once it does not; updateSeekBar starts the chain again.
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is still handed -1 and
                    // the text shows 0:00.
                    if (position != (-1)) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reported as the screen title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119313_activity_title);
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

    /**
     * Class names from the activity_000_classes array, used by the base activity to find parent
     * screens.
     */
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

    /**
     * Asks the static parentChecker whether a parent screen can be reached for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * statusColor -1 means no swatch colour and leaves the control bar background as it is;
     * secondaryColor is passed on even when -1, which applyToolbarColors treats as a request for
     * the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int secondaryColor)
    {
        if (statusColor != -1) {
            toolbarColor = statusColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set color filters
        applyToolbarColors(secondaryColor);
    }

    /**
     * Inflates audio_main; onCreate relies on that layout containing the music_controls stub and
     * the recycler view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Utility methods in alphabetical order
     */
    private void applyToolbarColors(int toolbarColor)
    {
        // The parameter hides the toolbarColor field. -1 resolves the toolbar theme's primary text
        // colour; if the theme attribute is missing, activeColor keeps its previous value.
        // Example: a swatch colour C sets activeColor to C and inactiveColor to the theme's
        // secondary text colour derived from C, or to C itself when no toolbar theme is found.
        if (toolbarColor == (-1)) {
            // Use accent color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = toolbarColor;
            }
        }
        else {
            activeColor = toolbarColor;
        }

        // Reset the inactive color after the above resolution
        inactiveColor = activeColor;
        {
            // This block must follow the one above, because the secondary text colour is computed
            // from the activeColor it has just settled.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
            }
        }

        // Fix up the buttons
        {
            // Play, pause, previous, next, the title and both times take activeColor.
            ImageView imageView = (ImageView)findViewById(R.id.play);

            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.pause);

            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView)findViewById(R.id.track_title);

            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }

        {
            TextView textView = (TextView)findViewById(R.id.time_current);

            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.prev);

            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.next);

            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            // Shuffle and repeat start in inactiveColor; the indicator updates switch them to
            // activeColor for the enabled modes.
            ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);

            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView)findViewById(R.id.time_total);

            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service turns the name into a full path that is checked on disk. Called from the sync task's
     * background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * From API 23 writing system settings needs a grant the user gives in the system settings
     * screen; below that there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to format. Example: title
     * "Song", album "Album", no artist, year "1999" and a remote uri U give "Song (Album, 1999)
     * U". With no title only the uri is used, and with neither the format receives an empty
     * string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                // Mix in whatever metadata we have available
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The parenthesis joins whichever of album, artist and year are present, in that
                // order, separated by ", ".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += (", " + artist);
                        }
                        if (haveYear) {
                            title += (", " + year);
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += (", " + year);
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Copy the title
                description = title;

                // Augment with a link if it has one
                if (item.isRemote()) {
                    // Remote items also get their uri after a space, so the shared text carries a
                    // link.
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * loadRepeatMode falls back to OFF when the key is unset, so the playlist and service
     * fallbacks below run only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Private preferences holding the shuffle and repeat settings; the list position uses
     * getPreferences instead, which is a separate file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays in the manager service. A
     * playlist built from the expander (id, source, modes, owner) is stored as the manager's
     * loaded playlist first, the intent names the resource arrays and target file, and the result
     * arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ElraRia.Audio119313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119313_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119313/playlist_56";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio119313_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set up to expand this playlist
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119313_track_files);
        // The manager receives resource ids, not the arrays themselves, and reads files, titles,
        // descriptions and types on its own.
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119313_track_titles);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119313_track_descriptions);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119313_track_types);

        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // We want to save automatic expansions
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the request; stopRefreshAnimation runs when the EXPANDED or
        // ERROR_EXPANDING broadcast arrives.
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Maps a RingtoneManager type to its display name string.
     */
    private String getSoundTypeName(int soundType)
    {
        String name = "";
        int nameResId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        name = getString(nameResId);

        return name;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE marks a device without a phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for null and for the one URL that last failed to connect or parse. Example: after
     * onError stores U, asking for U's info skips the network and shows empty stream details,
     * while any other URL is fetched.
     */
    private boolean isNewUrl(String url)
    {
        boolean isNewUrl = (url != null) && !url.equals(lastBadUrl);

        return isNewUrl;
    }

    /**
     * True only when the service is bound, this screen has a playlist, and isSamePlaylist says the
     * service holds the same one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defType = Playlist.RepeatMode.OFF.name();
            String typeName = prefs.getString(PREF_REPEAT_MODE, defType);

            // The default name keeps this non-null when the key is missing; a stored name that is
            // not a constant throws.
            repeatMode = Playlist.RepeatMode.valueOf(typeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String defType = Playlist.ShuffleMode.SEQUENTIAL.name();
            String typeName = prefs.getString(PREF_PLAYLIST_MODE, defType);

            shuffleMode = Playlist.ShuffleMode.valueOf(typeName);
        }

        return shuffleMode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the age limit in
     * milliseconds; onCreate passes 0 while track info is active and the 24-hour value otherwise.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.ElraRia.Audio119313.PlaylistManager.action.LOAD", null, this, Audio119313_PlaylistManager.class);

        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Marks trackIndex current in this playlist, then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and sends a play intent for that index.
     * When the adapter returns no item or the service is unbound, only the playlist's index
     * changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playing the track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, which holds the same playlist; here it only confirms
        // there is something to play at that index.
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (audioService != null)) {
            // Set the playlist, then set the track index
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the bound service itself, so the intent reaches that
            // service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clear the title
            titleView = null;

            // Make sure the service is bound
            if (!serviceBound) {
                // Binds with the play intent; onServiceConnected then refreshes the seek bar. When
                // already bound, the bar is refreshed right here.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on the first call, restores the
     * saved scroll position, and then serves a pending autoplay or refresh request. Returns early
     * while the view does not exist.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        // Bind the List to an adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as context, click listener and context menu
            // listener, plus the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119313));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore our previous list state
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused here is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Start playing the requested track
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when playback was not started, so it is not retried
                // later.
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Start playing first track
                    playTrack(0);
                }
            }
            else {
                // With neither request pending there is nothing to reset.
                return;
            }

            refreshPending = false;
        }
    }

    private void resetSeekBar()
    {
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void restoreListPosition()
    {
        // getPreferences is the activity's own file, where saveListState writes listIndex; 0
        // scrolls to the top when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead.
            if (listIndex == (-1)) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread, so the position is stored
                    // before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that the device has telephony; each failure
     * shows its own toast. On success SetRingtoneService receives the item, the playlist folder
     * and the type and does the work.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Streams cannot be downloaded at all
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio119313.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // They cannot set a ringtone without telephony support
                        Toast.makeText(Audio119313.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service is started, not bound; it reports back through the
                        // broadcasts SetRingtoneReceiver listens for.
                        Intent setRingtoneIntent = new Intent(Audio119313.this, SetRingtoneService.class);

                        // Tell the service what to get and what to set it to
                        setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Audio119313.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio119313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Fail if storage is not ready
            Toast.makeText(Audio119313.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager takes the list from its static slot, so the playlist is stored there before the
     * save intent, which names only the file, is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ElraRia.Audio119313.PlaylistManager.action.SAVE", null, Audio119313.this, Audio119313_PlaylistManager.class);

        saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio119313_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looks the view up on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service, this playlist and the indicator, then persists it so
     * getRepeatMode returns it later; a toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Make sure the playlist takes the mode also
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicators
        updateRepeatIndicator(repeatMode);

        // Make sure it persists after this session
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously; the menu and the indicator read the mode back
                // through getRepeatMode.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles this playlist, then the service's playlist unless hasSameOrder
     * reports it already matches ours, so a list that is the same object or already aligned is not
     * shuffled a second time. The mode is persisted and the indicator updated; turning shuffle off
     * does not reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Make sure the playlist takes the mode also
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // With no playlist of our own, the service's list is shuffled whenever shuffle is
            // turned on.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // Update the indicators
        updateShuffleIndicator(shuffleMode);

        // Make sure it persists after this session
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE: without it, it either explains first
     * (when the platform says a rationale is due) or prompts directly, using soundType as the
     * request code. With the grant already present, soundType 1, 2 or 3 maps to ringtone,
     * notification or alarm and the pending state is cleared.
     */
    private void setSoundWithPermission(int soundType, int itemIndex)
    {
        pendingPermissionRequest = soundType;
        pendingRingtoneIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // See whether they want to allow permission to save audio files
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio119313.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset state
                                pendingPermissionRequest = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Reset state
                        pendingPermissionRequest = -1;
                        pendingRingtoneIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                // The request code is the sound type itself; onRequestPermissionsResult takes the
                // track index from pendingRingtoneIndex.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else {
            // We have permission, perform the request
            switch (soundType) {
                // These codes are the ITEM_SET_* group ids passed on from onContextItemSelected.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset state
            pendingPermissionRequest = -1;
            pendingRingtoneIndex = -1;
        }
    }

    // To set a sound, we must be able to write system settings
    private void setWriteSettingsWithPermission(int soundType, int itemIndex)
    {
        // Stores the request so onActivityResult can resume it after the user returns from the
        // system screen.
        pendingPermissionRequest = soundType;
        pendingRingtoneIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the system settings screen where they can allow
                        // the app to write system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Opens the write-settings screen for this package's URI; the result
                        // returns to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset state
                        pendingPermissionRequest = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Reset state
                pendingPermissionRequest = -1;
                pendingRingtoneIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share clickListener, which tells them apart by `which`; a back press or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Clears the fetch state, then posts to the main thread to close the progress dialog, fill the
     * info fields and open the info dialog. For a live stream with metadata the title becomes the
     * item title, a blank line and the current song, and the stream block lists status, listeners,
     * peak, maximum and bitrate; otherwise only the item title is used. Artist, album and year are
     * cleared on every path here.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult downloadResult)
    {
        // Clear the task
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    // DownloadResult.empty() is compared by reference, so only that exact object
                    // selects the plain branch.
                    if ((downloadResult != null) && (downloadResult != DownloadResult.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // Composite title
                        if (downloadResult.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + downloadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast details
                        trackInfoShoutcast = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, downloadResult.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which copies these fields into
                    // the views.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message)
    {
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

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            // An indeterminate ProgressBar replaces the item's icon while the manager works; when
            // the item does not exist yet, the request is remembered in refreshAnimating.
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshAnimating = false;
        }
        else {
            // Start once the menu item is available
            refreshAnimating = true;
        }
    }

    /**
     * Clearing the action view restores the normal icon, and the flag is cleared too so a later
     * menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshAnimating = false;
    }

    private void startStatusBlink()
    {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopStatusBlink()
    {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            // Stop the blinker and make sure it's really visible
            statusBlinker.stop();
            // Forces the view visible, since the blinker may have stopped on an invisible tick.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service is on a different playlist by isSamePlaylist it is left untouched;
        // otherwise the new list takes over the service's playback state and, unless the service's
        // list matches the `playlist` field (already the new list at both call sites), its current
        // index is found again in the new list. A service with no list receives the new one
        // directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist stays with the service unchanged and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the new list holds the item
                    // being played at that index. Otherwise that item is looked up in the new
                    // list, first as an item and then by uri. Example: the service is at index 4,
                    // but the playing track sits at 6 in the new list, so the new list's index
                    // becomes 6.
                    if ((index == -1) || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list's rows then reflect the live state of the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, which then takes the new one as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the effective modes, preferences first, and redraws both indicators.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing state counts only for this playlist, so another playlist's playback shows the
        // play button here. After this exactly one of play and pause is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText even if the view cannot be found, so later comparisons still
     * see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // OFF and unknown modes use the plain repeat icon in inactiveColor; ONE_TRACK uses the
            // repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio119313.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service is on this playlist it sizes the
     * bar to the track, shows position and total time, starts the 1000 ms progressUpdater if
     * playing and installs a listener that seeks on drag; otherwise it disables the bar, zeroes
     * both times and shows the no_track title.
     */
    private void updateSeekBar()
    {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);

        progressBar = seekBar;
        if (progressBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);

                // Without a track the bar is enabled but left at 0, and the times keep their
                // previous text.
                if (audioService.hasTrack()) {
                    // Make sure the seekbar is the correct length
                    progressBar.setMax(audioService.getDuration());

                    // Set the track name the first time or if it is not set
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when none is set yet or the
                        // placeholder shows, so text from broadcasts such as an error is not
                        // overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show where we are in the audio track
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != (-1)) {
                        progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // Show the total time
                    int duration = audioService.getDuration();
                    // A -1 from getDuration shows 0:00 as the total.
                    timeText = (duration != (-1)) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // Mirror changes in the audio service
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; setProgress calls from code also reach this
                        // listener, with fromUser false. The time text follows the thumb even when
                        // the service is on another playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reset things
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopStatusBlink();

                // The rows are redrawn so they drop any playing mark when the service is not on
                // this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only recolours it; the other cases reset
                // it to the shuffle icon.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // See which mode we are in
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int modeItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                {
                    MenuItem subItem = subMenu.findItem(modeItemId);
                    if (subItem != null) {
                        subItem.setChecked(true);
                    }
                }
            }
        }

        // See which mode we are in for the repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default for any repeat mode not listed below.
                int modeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                {
                    MenuItem subItem = subMenu.findItem(modeItemId);
                    if (subItem != null) {
                        subItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items. Items not marked handled go on to the base class; that includes
     * the two shuffle items, which change the mode here and leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can scroll back
                // to it after PLAYLIST_EXPANDED.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The repeat items do nothing without a playlist and then go on to the base class.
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    String finalDescription = "";

                    // The share text comes from the service's now-playing text when it has a
                    // track, else from this playlist's current item through describeItem, else
                    // from a generic line built with ThemeResolver.getName.
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        String description = "";
                        // The no_track placeholder is not shared as a title, but the remote uri
                        // may still be appended.
                        if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, trackTitle);
                        }

                        // Augment with a link if it has one
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }

                        finalDescription = description;
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        finalDescription = describeItem(playlist.getCurrentItem());
                    }

                    // Fall back to generic text
                    if (finalDescription.length() == 0) {
                        finalDescription = getString(R.string.listening_to, ThemeResolver.getName(this, appThemeId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, finalDescription);
                    startActivity(shareIntent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop goes to the service through its own stop action; the item counts as handled
            // even when the service is unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem = null;

        // Entries are added only for a valid row; the item id is the row position and the group id
        // the action, which onContextItemSelected relies on.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // depend on the feature flags alone.
                menu.add(ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones need telephony support
            if (ringtoneAllowed && hasTelephony()) {
                // The ringtone entry also needs telephony, matching the check setAsSound makes for
                // ringtones.
                menu.add(ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(ITEM_SHARE_TRACK_INFO, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index; the group id is the action
        final int itemId = item.getItemId();

        // Entries with item id -1 are left to the base class.
        if (itemId != (-1)) {
            final int groupId = item.getGroupId();

            if (groupId == ITEM_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // showDialog(3) opens the progress dialog, and onPrepareDialog starts the
                        // fetch for pendingItem.
                        showDialog(3);
                    }
                }
                return true;
            }

            boolean reportEvent = false;

            switch (groupId) {
                case ITEM_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Each sound entry first needs the write-settings grant; without it the
                        // system settings detour runs and onActivityResult later resumes the same
                        // request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        }
                        else {
                            setWriteSettingsWithPermission(1, itemId);
                        }
                    }
                    break;

                case ITEM_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        }
                        else {
                            setWriteSettingsWithPermission(2, itemId);
                        }
                    }
                    break;

                case ITEM_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        }
                        else {
                            setWriteSettingsWithPermission(3, itemId);
                        }
                    }
                    break;

                case ITEM_SHARE_TRACK_INFO:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);
                                // describeItem wraps its result in the listening_to format, so the
                                // generic fallback applies only if that produces empty text.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ThemeResolver.getName(this, appThemeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case ITEM_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Download-and-play builds a chain of pending intents: a play intent for
                        // AudioService carrying the track index, player type, playlist id, manager
                        // prefix, title and a pending load intent, all wrapped in startIntent,
                        // which goes to the cache service with the download request.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct; PendingIntent identity ignores extras, so reusing a code
                            // for intents that differ only in extras would return the existing
                            // PendingIntent with its old extras.
                            int notificationId = IdGenerator.next();
                            Playlist nowPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // Set up an intent to play when the download is done
                            Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (nowPlaylist != null) {
                                playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", nowPlaylist.id);
                            }

                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119313_PlaylistManager.getIntentPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.ElraRia.extra.TITLE", trackTitle);
                            }

                            // Tell the service how to load the playlist if needed
                            Intent loadIntent = Audio119313_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent startIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

                            if (startIntent != null) {
                                // A bound cache service takes the request directly with
                                // startIntent; otherwise the same request goes to
                                // AudioCacheService as a DOWNLOAD intent with autoplay set and
                                // startIntent attached.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, startIntent);
                                }
                                else {
                                    Intent startCacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    startCacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(startCacheIntent);
                                }
                                reportEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case ITEM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download takes the same two routes, without autoplay.
                            if (cacheService == null) {
                                Intent startCacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startCacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(startCacheIntent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case ITEM_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play entries just play the row; they differ only in their group id.
                case ITEM_PLAY_ALWAYS:
                case ITEM_PLAY_ONCE:
                    playTrack(itemId);
                    reportEvent = true;
                    break;

                case ITEM_CANCEL_PLAY:
                    // Pause is sent only when the row is the current track of the service's
                    // playlist.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case ITEM_STOP_PLAY:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case ITEM_MARK_PLAYED:
                    if ((audioService != null) && (playlist != null)) {
                        boolean resetUi = false;

                        // If it is playing, reset the audio service to the beginning
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // For the track loaded in the service, playback seeks to 0 as well as
                            // the stored position being reset; for any other row only the cache
                            // service's stored position is reset, which needs it bound.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(itemId), 0);
                            }

                            resetUi = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(itemId), 0);
                            resetUi = true;
                        }

                        if (resetUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case ITEM_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The cached file is deleted by the bound service directly, or through
                            // a DELETE intent when it is not bound.
                            if (cacheService == null) {
                                Intent startCacheIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(startCacheIntent);
                            }
                            else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown group ids go to the base class without the analytics step.
                    return super.onContextItemSelected(item);
            }

            // Only download-and-play and the two play entries set reportEvent and evaluate the
            // analytics helpers.
            if (reportEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by setWriteSettingsWithPermission.
        // If the grant is now present, the stored request resumes through setSoundWithPermission,
        // which may still ask for storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            // Returned from the system settings screen
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingRingtoneIndex != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingRingtoneIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this playlist to the service and starts it on the playlist's current
                // index, or 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Start the service on the current track
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go through the service when it plays this playlist;
                    // otherwise they only move this playlist's current index and redraw the rows,
                    // without starting playback.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio119313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(Audio119313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Each tap toggles shuffle and shows a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    {
                        Playlist.RepeatMode repeatMode = getRepeatMode();

                        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the control bar, wires its buttons to onClick, sets up the list and restores saved
     * state, then obtains the playlist: from the manager when expandable, straight from resources
     * otherwise, or nothing new when the manager is already loading. Binding the services and
     * registering receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio119313_activity_title);

        // Set up the music controls
        {
            // The control bar is a ViewStub, so it must be inflated before the button lookups
            // below can find anything.
            ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.music_controls);
                // With View.NO_ID the inflated layout keeps its own root id.
                musicControls.setInflatedId(View.NO_ID);

                // A failed inflate hides the stub instead of leaving an empty gap.
                if (musicControls.inflate() == null) {
                    musicControls.setVisibility(View.GONE);
                }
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

        {
            ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        {
            ImageButton imageButton = (ImageButton)findViewById(R.id.next);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        // Set up indicators
        {
            ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        {
            ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        // The layout must contain R.id.recycler, since the calls below dereference it without a
        // check; setHasFixedSize tells RecyclerView that content changes do not change its own
        // size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appThemeId == -1) {
            appThemeId = ThemeResolver.resolve(this);
        }

        // Restore the track info state
        boolean trackInfoActive;
        // A non-null pendingItem means a fetch was under way before recreation, which counts as
        // track info being active for the loading decision below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored through setTrackTitle so statusText and the view agree.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshAnimating and needRefreshAction take effect when onCreateOptionsMenu builds
            // the menu.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        // See if we're launching into a specific track
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch did not ask for a specific track.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", (-1));
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        if (!Audio119313_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager; any other is built synchronously from
            // the four resource arrays and shown right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119313_track_types, R.array.Audio119313_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Don't use a cached playlist while track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? MAX_PLAYLIST_AGE_AUTOMATIC_MILLISECS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119313/playlist_56";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio119313_track_files, R.array.Audio119313_track_titles, R.array.Audio119313_track_descriptions, R.array.Audio119313_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else {
            // We may be rotating while it is loading
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are computed here; after
                // recreation they came from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119313_track_types, R.array.Audio119313_track_files);
            }

            // The spinner resumes if an expansion is still running.
            if (Audio119313_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set default initial colors
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, built once with its own content view and reused by
     * showDialog; dialog 3 is the indeterminate progress shown while info is fetched. Both the OK
     * button and a cancel of dialog 2 clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                {
                    // Get track info
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    // Cancel the task if they cancel this dialog
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the fetch and forgets the item, and removeDialog
                            // discards the dialog so the next request builds a fresh one. With no
                            // task running the dialog is simply cancelled.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share button
        if (shareMenuAllowed) {
            // When allowed, the share item is forced onto the toolbar with the share icon;
            // otherwise it is removed.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Set up refresh button
        if (needRefreshAction) {
            // The refresh item exists only for expandable playlists; if a spinner was requested
            // before the menu existed, it starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad into contentAdLayout again when the base activity signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not open dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Only the reference is cleared; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position and the playlist's state each time the screen leaves the
        // foreground.
        saveListState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingConfig = false;
    }

    /**
     * For id 2, copies the stored info fields into the dialog and hides the heading, divider and
     * text of each empty field. For id 3, starts fetching info for pendingItem: stream metadata
     * for a live stream whose URL has not failed before, tags from a packaged asset, or tags from
     * a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title string instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling before that would be limited by the height not yet
                            // measured.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams take their details from the stream's metadata; a URL that failed
                // before shows empty metadata at once instead of connecting again.
                if (item.type.isLiveStream()) {
                    // Streams get their info from the stream metadata
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        // Successful downloads reach showTrackInfo, which does its UI work through
                        // the handler.
                        Downloader streamTask = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult downloadResult)
                            {
                                showTrackInfo(item, downloadResult);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if ((code == Downloader.ERROR_CONNECTION) || (code == Downloader.ERROR_URL)) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;
                // Shared by the asset and remote tasks: it dismisses the progress dialog and fills
                // the info fields from the tags the task read.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo)
                    {
                        // Without tags (null) the artist, album and year are cleared.
                        infoTask = null;
                        pendingItem = null;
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

                // Packaged assets are read through a file descriptor; every other item is read by
                // uri through RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" and uri "track1.mp3" give "audio/track1.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                        // openFd needs the asset stored uncompressed in the package. Otherwise it
                        // throws, and the catch below shows the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // On failure the fetch state is cleared and info is shown from the item
                        // alone, through the same path as a live stream without metadata.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote files are read by RemoteInfoTask from the item's uri, and its result
                // arrives through infoListener.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{ item.uri });
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is dismissed
            // and a toast says so.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio119313.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and map to ringtone, notification and
     * alarm, with the track index from pendingRingtoneIndex. An empty grantResults array, as when
     * the prompt is interrupted, counts as denied. The pending state is reset after every result,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset state
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * On returning from the stopped state, an expandable playlist is rebuilt if the manager last
     * reported EXPANDED, or reloaded with the 24-hour limit if it reported SAVED; any other status
     * leaves it as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            // AdLoader.reset runs before the status check, and only for expandable playlists.
            AdLoader.reset();

            PlaylistStatus status = Audio119313_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_AUTOMATIC_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the unserved autoplay index, the pending info item, the
     * last failed URL, the info dialog state and texts, the refresh flags, expandability and the
     * title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // position is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Remember the scroll position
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each guarded so it
     * happens once per start. bindService connects asynchronously, so the seek bar update at the
     * end runs before onServiceConnected and shows the reset state until that callback refreshes
     * it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is pending, including one issued by
        // playTrack.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag; cacheBound becomes true only in
        // onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Set up to receive audio service messages
        if (audioServiceReceiver == null) {
            // Registered with the local broadcast manager, so only senders in this process reach
            // these receivers.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up to receive ring tone messages
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up to receive playlist manager messages
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119313.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the seekbar
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopStatusBlink();

        // Save an expandable playlist unless the manager is still working on it
        if (playlistExpandable && !Audio119313_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // Clear the cache task
        if (cacheSyncTask != null) {
            // cancel(true) makes the background walk stop at its next item, and a cancelled
            // AsyncTask gets onCancelled instead of onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        // Remove broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so the next onStart registers fresh ones.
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

        // The cached view references are dropped, and the setters look the views up again on next
        // use.
        titleView = null;
        progressBar = null;

        // Kill the animation
        stopRefreshAnimation();
    }
}
