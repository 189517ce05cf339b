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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio119269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen is reachable
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate resolves it through ThemeResolver, and the share actions
     * use it to name the app when no track text is available.
     */
    int themeId = -1;
    /**
     * The sound-type menu group (1 ringtone, 2 notification, 3 alarm) kept across the permission
     * round trips so the right action can resume; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending sound action applies to, paired with pendingRequestCode; both are
     * reset to -1 together once the request is answered, declined or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Raw AsyncTask that reconciles cache records with the playlist; the activity field must be
     * assigned before execute, as the cache connection does, and the task returns a Boolean
     * telling onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119269 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        /**
         * Runs off the UI thread; it reads the activity's playlist and services once at the start,
         * so later changes to those fields do not affect a run already in progress.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true on any record change so the list is redrawn once at the end instead of
            // per item.
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a bound cache service there are no records to check, so nothing is done and
            // false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per run; queued downloads below start only when this allows it.
                boolean canDownloadData = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // If audio source is playing, only sync with that
                    // playlist.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    // isPlaying means the service holds this same playlist, not that audio is
                    // currently sounding; the current item is taken from the service only in that
                    // case.
                    AudioItem audioItem;
                    if (isPlaying) {
                        audioItem = audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist an empty item is compared
                        // instead, so isCurrentItem ends false for every row and the playing-state
                        // branch below never runs.
                        audioItem = AudioItem.empty();
                    }

                    String url;
                    boolean isCurrentItem;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    int count = playlist.size();
                    // isCancelled is checked on each step so the cancel(true) issued in onStop
                    // ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;
                            // Marks the row the service is positioned on; combined with isPlaying
                            // it decides which row may keep a live playing status.
                            isCurrentItem = item.matches(audioItem);

                            // Check state of items on list against cache
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                // Only items with a downloaded record are checked, so rows the
                                // cache has never seen are skipped apart from the playing-status
                                // step further down.
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A track flagged for caching loses the flag when its file name is
                                // empty or its file is missing.
                                if (cacheItem.cached) {
                                    // Item should be in cache, make sure it is.
                                    if (activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        // Clears the cached flag for a record whose file name is
                                        // null or empty or whose file no longer exists at the
                                        // service's item path.
                                        activity.audioCacheService.setItemCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is downloaded but not flagged: flag it if the file
                                    // can still be used, otherwise reset its status.
                                    if (activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        // A DOWNLOADED record with no usable file drops back to
                                        // NONE; with a usable file it is flagged cached, and
                                        // either way the list needs a redraw.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    dataChanged = true;
                                }

                                // The state is read from the record fetched above, before any of
                                // the updates made in this pass.
                                cacheState = cacheItem.state;
                                // A QUEUED record starts downloading only when the network allows
                                // it, the item is remote, and it is not a live stream, since a
                                // stream has no finite file to fetch.
                                if (canDownloadData && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Oops, looks like we quit without updating the status.
                                    if (!isPlaying || !isCurrentItem) {
                                        // Example: the service holds this playlist on track 2, so
                                        // track 5 still marked STREAMING from an earlier session
                                        // becomes STOPPED, while track 2 is left for the step
                                        // below.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current row's status is rewritten from the live service on every
                            // pass, ending as STREAMING, PLAYING or PAUSED; a stopped service
                            // leaves it as it was. dataChanged is set even when the status was
                            // already correct, so the list is redrawn whenever the current track
                            // is playing or paused.
                            if (isPlaying && isCurrentItem) {
                                // Make sure current playing item still has correct status
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // No audio service, only check the cache state of the items
                    String url;
                    // Without a playback service only the cached flag and file presence are
                    // reconciled; queued downloads are not started and stale playing statuses are
                    // not reset in this branch.
                    CacheItem cacheItem;
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            url = item.uri;

                            // Check state of items on list against cache
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // Item should be in cache, make sure it is.
                                    if (activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is downloaded but not flagged: flag it if the file
                                    // can still be used, otherwise reset its status.
                                    if (activity.audioCacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return dataChanged;
        }

        /**
         * Runs on the UI thread; the adapter is notified only if the task was not cancelled,
         * something changed, and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created in onCreate; saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Read by CacheSyncTask, the service receivers and several handlers to reach the
     * PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Holds the refresh action only while needRefreshAction is true; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;

    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Tint for the main controls; applyThemeColors replaces this initial value unless the toolbar
     * theme attribute fails to resolve and no color is passed in.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text dialog 2 shows; they are filled before showDialog(2) and
     * saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured on save and reapplied when the
     * description is shown again.
     */
    int trackInfoScrollY;
    /**
     * Last text given to the track title view; kept even when the view is missing, so it survives
     * recreation and can be compared with the no_track string.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is wanted before the menu item exists; onCreateOptionsMenu starts
     * the spinner once the item is created.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears the flag.
     */
    private boolean refreshPending;

    private Playlist playlist;
    /**
     * Created on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Item whose info dialog 3 is being fetched; cleared when the result arrives or the dialog is
     * cancelled, and saved in instance state so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The fetch task for pendingItem, kept so cancelling dialog 3 or destroying the activity can
     * stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stream URL that failed with a URL or connection error; live-stream info is not fetched
     * again for it. volatile so a write from any thread is seen by isNewUrl.
     */
    volatile String lastBadUrl;
    boolean showingTrackInfo;
    /**
     * Set when a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onServiceConnected and the unbind in onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Prevents a second bindService call while a bind is still waiting for its connection; onStop
     * resets it with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Receives the playback service, aligns its playlist with this screen's, and runs any pending
     * autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service from the binder's serviceRef; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed at once so the controls reflect what the service is
            // already doing.
            updateSeekBarState();

            // A service paused on this playlist makes the elapsed time blink as soon as the screen
            // connects.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            // Only a service holding a non-empty list is compared; an empty or missing list is
            // replaced by this screen's playlist.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // When both refer to the same playlist the service's object is adopted, so
                        // the screen and service share one current index and state and the adapter
                        // is pointed at it. A service holding a different non-empty playlist is
                        // left untouched.
                        playlist = serviceList;
                        // The start offset and autoplay are reset so handing over or adopting a
                        // list does not itself resume playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent plays once; clearing autoPlayTrack and
                // refreshPending keeps a later connection from playing it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn after any playlist adoption; the modes come from the saved
            // preferences first and from the playlist or service only if those are unavailable.
            updateShuffleIndicator(Audio119269.this.getShuffleMode());
            updateRepeatIndicator(Audio119269.this.getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays as it was.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * True between the cache service's connection and its unbind in onStop or a disconnect.
     */
    private boolean cacheBound;

    /**
     * Receives the cache service, points it at the shared cache data file, folds in the
     * per-activity file, then starts a fresh sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119269_cache.dat");
            // A new task is created on every connection because an AsyncTask instance can run only
            // once; the field lets onStop cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119269.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping playlistLoader on disconnect lets it be rebuilt against the next connection.
            playlistLoader = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private boolean blinkVisible = false;
    /**
     * Blinker drives this runnable to toggle the elapsed-time view while playback is paused; each
     * run flips blinkVisible, so the view alternates between visible and invisible.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Toolbar swatch color last applied to the music controls background.
     */
    private int toolbarColor;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Row requested through the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
     * cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the seek bar and elapsed time from the service, then reposts itself after 1000 ms
     * only while the service is playing, so the loop stops by itself once playback stops or
     * seekBar is cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                String currentTimeStr;
                int currentTime = audioService.getPosition();
                // A position of -1 shows "0:00"; the -1 still goes to setProgress, which the
                // SeekBar clamps into its range.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    currentTimeStr = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(currentTime);
                    currentTimeStr = "0:00";
                }
                setCurrentTimeText(currentTimeStr);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text: title, then artist, album and year in parentheses when present, then
     * the URI for remote items. Example: title "Song", artist "A", no album, year "2001" gives
     * "Song (A, 2001)"; a remote item adds a space and its URI. With no title only the URI is
     * used, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Row taps go straight to playTrack; a negative position such as RecyclerView's no-position
     * value is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        this.logPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu using the group id as the action code and the item id as the row, which
     * onContextItemSelected reads back. Group 6 (info) is added only for a non-null item and group
     * 1 (ringtone) only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio119269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent activity class names from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio119269.navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than
     * maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.ElraRia.Audio119269.PlaylistManager.action.LOAD",
                null, this, Audio119269_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119269_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
     * When writing is now allowed and a sound action is pending, it continues with the storage
     * permission step; otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service as
     * action intents; previous and next go to the service only when it holds this playlist and
     * otherwise just move the local index and redraw the list.
     */
    @Override
    public void onClick(View View) {
        if (View != null) {
            int id = View.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the service plays from
                    // this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    logPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist row and the group id the action, as set up in
     * onCreateItemContextMenu. An item id of -1 goes to the superclass; every other group except
     * the default case returns true even if nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int rowId = contextMenuItem.getItemId();
        if (rowId != -1) {
            int mode = contextMenuItem.getGroupId();
            Intent intent = null;

            switch (mode) {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled == false) {
                        return true;
                    }
                    // When system settings can already be written it goes straight to the storage
                    // permission step; otherwise the write-settings permission is asked first and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        requestSavePermission(1, rowId);
                    } else {
                        requestWriteSettingsPermission(1, rowId);
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled == false) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestSavePermission(2, rowId);
                    } else {
                        requestWriteSettingsPermission(2, rowId);
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled == false) {
                        return true;
                    }
                    if (canWriteSettings()) {
                        requestSavePermission(3, rowId);
                    } else {
                        requestWriteSettingsPermission(3, rowId);
                    }
                    break;
                case 4:
                    // Share audio
                    if (shareMenuEnabled == false) {
                        return true;
                    }
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // Sharing uses the same text as the share action; if it is somehow empty,
                        // the app name from the theme is used instead.
                        final AudioItem audioItem = playlist.getItem(rowId);

                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String status = buildNowPlayingText(audioItem);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                case 6:
                    // Show item info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowId);
                        if (audioItem != null) {
                            // The chosen item is stored before showing progress dialog 3, because
                            // onPrepareDialog reads pendingItem to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download file and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowId);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Group 11 downloads a remote non-stream track and has the
                                    // cache service fire a PendingIntent that plays it afterwards.
                                    // IdGenerator supplies distinct request codes so each
                                    // PendingIntent is kept separate rather than matched to an
                                    // earlier one.
                                    int resultCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String description = audioItem.title;

                                    Intent retval = new Intent("com.ElraRia.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    retval.putExtra("com.ElraRia.extra.TRACK_INDEX", rowId);
                                    retval.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                                    // The playlist id, manager prefix and a playlist-load
                                    // PendingIntent are attached so the play request can find or
                                    // reload the playlist when it is finally sent.
                                    if (currentPlaylist != null) {
                                        retval.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    retval.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio119269_PlaylistManager.getActionPrefix());
                                    if (description != null && !description.isEmpty()) {
                                        retval.putExtra("com.ElraRia.extra.TITLE", description);
                                    }

                                    Intent playlistLoadIntent = Audio119269_PlaylistManager.createLoadIntent(
                                            this, "Audio119269_playlist.json");
                                    retval.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, resultCode, retval, 0);

                                    if (autoPlayIntent != null) {
                                        // Without a bound cache service the download is requested
                                        // through an intent to AudioCacheService; with one bound
                                        // the call is made directly.
                                        if (audioCacheService == null) {
                                            intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                            intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(intent);
                                        } else {
                                            audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                                        }

                                        this.logPlaybackEvent();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download file
                    if (playlist != null) {
                        // Group 12 only downloads the file, with autoplay off, and skips local
                        // items and live streams.
                        AudioItem audioItem = playlist.getItem(rowId);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        // Group 13 cancels a download, and only when the cache service is bound.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(rowId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    // Play track
                    playTrack(rowId);
                    this.logPlaybackEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 18:
                    // Clear cached file(s)
                    if (audioService != null && playlist != null) {
                        // Group 18 resets the saved position to 0. For the current row of the
                        // playlist the service holds, the service also seeks to 0 and autoplay is
                        // turned off; the list is redrawn only when something was reset.
                        boolean updateData = false;

                        Playlist currentPlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(rowId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(rowId), 0);
                            }

                            updateData = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(rowId), 0);
                            updateData = true;
                        }

                        if (updateData) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Switch labels match by value, so groups 19, 16 and 17 below this default are
                // still reached.
                default:
                    // Unknown context menu
                    return super.onContextItemSelected(contextMenuItem);
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        // Group 19 deletes the cached file, by intent when the cache service is
                        // not bound and directly when it is.
                        AudioItem audioItem = playlist.getItem(rowId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 16:
                    // Context menu Pause
                    if (audioService != null && playlist != null) {
                        // Group 16 pauses only when the row is the current index of the playlist
                        // the service holds; group 17 does the same for stop.
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            if (playlist.isCurrentIndex(rowId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    // Context menu Stop
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            if (playlist.isCurrentIndex(rowId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
            }

            return true;
        } else {
            return super.onContextItemSelected(contextMenuItem);
        }
    }

    /**
     * Sets up views and controls, restores saved state, and picks how the playlist is obtained:
     * left to a manager that is already busy, loaded from its saved file when expandable, or built
     * from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio119269_activity_title);

        // The music controls live behind a ViewStub that is inflated here so the button lookups
        // below can find them.
        ViewStub widgetViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (widgetViewStub != null) {
            widgetViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout.
            widgetViewStub.setInflatedId(View.NO_ID);
            View view = widgetViewStub.inflate();
            if (view == null) {
                // The stub is hidden when inflation gives no view.
                widgetViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip a full layout
        // pass.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks an unresolved theme.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }

        boolean wasShowingDescription = false;

        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was in progress; wasShowingDescription then
            // makes the playlist load below accept a file of any age.
            if (this.pendingItem != null) {
                wasShowingDescription = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is pushed to the view at once so it does not flash empty.
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // refreshPending starts cleared on every creation.
        refreshPending = false;
        // When the manager is already loading or expanding, no new request is sent; flags are set
        // only on a fresh start, and the spinner shows only while expanding.
        if (Audio119269_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119269_track_types,
                        R.array.Audio119269_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Audio119269_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119269_track_types,
                    R.array.Audio119269_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: with no info dialog showing and none being fetched the saved file may
                // be up to 86400000 ms (24 hours) old; otherwise 0 is passed.
                this.loadPlaylistFromFile(!this.showingTrackInfo && !wasShowingDescription ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays with the
                // saved modes, and refreshList installs it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119269/playlist_0";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio119269_track_files,
                        R.array.Audio119269_track_titles,
                        R.array.Audio119269_track_descriptions,
                        R.array.Audio119269_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) Audio119269.this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog shown while
     * info is fetched; onPrepareDialog fills or starts each one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog and onSaveInstanceState look
                // up its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface v, int id) {
                                    // Both OK and cancel clear showingTrackInfo, so a later save
                                    // does not restore a closed dialog.
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel (DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling dialog 3 stops the fetch and removes the dialog
                                    // so the next showDialog(3) builds a fresh one; nothing is
                                    // removed when no task is pending.
                                    if (pendingTask != null) {
                                        pendingTask.cancel(true);
                                        pendingTask = null;
                                        pendingItem = null;
                                        removeDialog(3);
                                    }
                                }
                        }
                    );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Shows the share item as an action when allowed and keeps the refresh item only for
     * expandable playlists. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)Audio119269.this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any running info fetch so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave isAction false, so after changing the mode they are still passed to the
     * superclass; repeat items act only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isAction = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isAction = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isAction = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isAction = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isAction = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isAction = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                this.logPlaybackEvent();
                getActivityTitleForAnalytics();
                isAction = true;
                break;
            case R.id.share:
                String status = "";

                // When the service has a track, its now-playing text is used unless it is empty or
                // the no_track text, followed by the URI for remote items; otherwise the
                // playlist's current item is described with buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {

                        status = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            status = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // The app name from the theme is the final fallback for the share text.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);

                isAction = true;
                break;
        }

        if (isAction) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are stored each time the screen loses focus.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 the saved info fields are shown, and each empty field hides its heading, line
     * and text together. For dialog 3 the fetch for pendingItem is started: stream metadata for
     * live streams, asset tags for bundled files, remote tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        String description = this.trackInfoDescription;
                        textView.setText(description);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the view has laid
                            // out the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only if its URI differs from lastBadUrl. A null
                    // URI also counts as not new, and both cases show the dialog with an empty
                    // result.
                    if (isNewUrl(item.uri)) {
                        // A new stream URL is fetched with Downloader; its result goes to
                        // showTrackInfo, which reposts the dialog work to the handler.
                        this.pendingItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                Audio119269.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                    // A failed URL is remembered so isNewUrl turns it away next
                                    // time.
                                    lastBadUrl = url;
                                }
                            }
                        };

                        Downloader downloadTask = new Downloader(callback);

                        pendingTask = downloadTask;
                        downloadTask.execute(item.uri);
                    } else {
                        // A URL that matches lastBadUrl, or a null URL, shows the dialog at once
                        // with an empty result, so only the title and description appear.
                        Audio119269.this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Dialog 3 goes before dialog 2 shows. Without tags (null) the
                            // artist, album and year are cleared.
                            pendingTask = null;
                            // Clearing pendingItem here keeps onSaveInstanceState from restarting
                            // a fetch that has finished.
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

                    // Assets are read through an AssetFileDescriptor; other items go to
                    // RemoteInfoTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask localTask = new AssetInfoTask(callback);
                        pendingTask = localTask;

                        try {
                            String afd = item.uri;
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                                afd = this.playlist.folder + "/" + afd;
                            }

                            localTask.execute(getAssets().openFd(afd));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog still opens with just the file name.
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String filename = item.uri;
                                        String title = item.title;
                                        // Example: URI "a.mp3" with title "Intro" gives "a.mp3
                                        // Intro"; without a title only "a.mp3" is shown.
                                        trackInfoTitle = title != null && !title.isEmpty() ? filename + " " + title : filename;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else { // pendingItem == null
                // With no item to fetch, dialog 3 is removed on a later handler turn, after
                // onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes; repeat defaults to
     * the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                       ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm groups; alarm maps to sound type 4
     * in setItemAsSound. The pending code and row are cleared afterwards for every request code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, ads are reset and the list is expanded again if the
        // manager last expanded it, or reloaded if it last saved it; any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119269_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves first; the keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is not written.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scroller = this.trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    this.trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers. Each receiver is created only
     * when its field is null and the field is cleared on unregister in onStop, so a repeated
     * onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type is reread on each start in case the preference changed.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound again whenever it is not bound; each connection starts a
            // new sync task.
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119269.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Drawn now from whatever service state is known; the connection callback redraws it again
        // once the service arrives.
        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Audio119269_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after restart; with seekBar
        // null, progressRunnable stops doing work and does not repost.
        trackTitleView = null;
        seekBar = null;
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        stopRefreshAnimation();
    }

    /**
     * A primaryColor of -1 means no swatch color, leaving the controls' background as it was; the
     * secondary color is passed on to applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the refresh item does not exist yet, progressWhenReady records the request so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean needLater = true;

        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            needLater = false;
        }

        this.progressWhenReady = needLater;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.progressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state and current index in this activity's own preferences, which are separate from
     * the getPrefs file. commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The saved preference wins; because the lookup defaults to OFF, the playlist or service is
     * consulted only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = this.getSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (this.audioService != null) {
                retval = this.audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = this.getSavedShuffleMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (this.audioService != null) {
                retval = this.audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // valueOf expects a stored name written by setShuffleMode, and the default gives
            // SEQUENTIAL when nothing is stored.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * The playlist is handed to the manager through its static holder before the save intent is
     * sent; the manager confirms with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119269.PlaylistManager.action.SAVE", null, this, Audio119269_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119269_playlist.json");
        Audio119269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reuses one Toast and only updates its text; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives until a view
     * exists.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Example: with secondaryColor -1, the primary color comes from the toolbar theme's primary
     * text color; with any other value, that value becomes the primary color. The secondary color
     * is derived from the theme's secondary text color and the primary, and is used only for the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                secondaryColor = primaryColor;
            }
        } else {
            this.primaryColor = secondaryColor;
        }
        this.secondaryColor = this.primaryColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        TextView timeTextView = (TextView)this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeTextView = (TextView)this.findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Looks up the seek bar again on every call. When the service holds this playlist it sets
     * range, position and times, starts the progress loop if playing, and installs a seek
     * listener; otherwise it disables everything and shows the no_track title.
     */
    private void updateSeekBarState() {
        final Audio119269 audio119269Activity = this;
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The duration becomes the seek bar's maximum, so positions and durations
                    // share the same units.
                    this.seekBar.setMax(audioService.getDuration());

                    // The service title replaces the current one only when there is no title view
                    // yet, no title, or the no_track text, so error text set by the receiver is
                    // not overwritten.
                    if (this.trackTitleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {

                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    String currentTimeStr;
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        currentTimeStr = TimeFormatter.format(currentTime);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeStr = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeStr);

                    int totalTime = audioService.getDuration();
                    String totalTimeStr;
                    if (totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeStr = "0:00";
                    }
                    this.setTotalTimeText(totalTimeStr);

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (audio119269Activity.isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            audio119269Activity.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and leaves the time visible.
                startBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the pending action, then asks for external storage write permission, showing a
     * rationale dialog first when Android suggests one. If the permission is already held it
     * applies the sound at once, mapping group 3 to sound type 4.
     */
    private void requestSavePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes button clicked
                                    ActivityCompat.requestPermissions(Audio119269.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // No button clicked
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
                    });
            } else {

                // The answer arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;

                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;

                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to confirm, then opens the system screen for modifying settings; the result
     * returns to onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's entry.
                            intent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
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
            });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Returns "audio_event", built from the lower-cased type name.
     */
    private final static String logPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sound types 1, 2 and 4 map to ringtone, notification and alarm names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks external storage, the playlist, the index and the item type before sending the item,
     * playlist folder and sound type to SetRingtoneService; each failed check shows a toast
     * instead. The service reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no fixed file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones can only be set on devices with a phone
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null result, or the very object DownloadResult.empty() returns, yields just the
     * title and no stream section. Otherwise a non-empty summary follows the title after two line
     * separators, and the stream lines list status, listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // Example: title "Radio" with song title "Tune" gives "Radio", two line separators, then
        // "Tune"; an empty song title leaves just "Radio".
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // A non-zero status shows as online; each stream field goes on its own line, with the
            // current and unique listener counts sharing one line.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Can be called from a download callback, so the pending fields are cleared right away and the
     * dialog work is posted to the handler created with the activity.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Example: lastBadUrl "X" with url "X" gives false, a different url gives true, and a null url
     * always gives false.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /*
        Android permission.* API
     */

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play or pause is visible; pause shows only when playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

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

    /**
     * Stops the blinker and makes the elapsed time visible, provided both exist.
     */
    private void startBlink() {
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * and saves the mode. The service's list is shuffled on its own only when it is not in the
     * same order as the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist savedList = null;
        if (audioService != null) {
            savedList = audioService.getPlaylist();
        }
        if (savedList != null) {
            savedList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !savedList.hasSameOrder(playlist)) {
                    savedList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the secondary tint; SHUFFLE keeps the current icon
     * in the primary tint. The default label routes any other value to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;

            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service and the local playlist, then the indicator, then preferences,
     * so every getRepeatMode lookup agrees.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the repeat icon in the primary tint; the final setColorFilter
     * sets the tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int drawableId = R.drawable.ic_repeat_black_24dp;
            int color;

            switch (mode) {
                default:
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
            }

            imageView.setImageDrawable(getResources().getDrawable(drawableId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences file shared for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. A service holding a different
     * playlist is left alone, while one holding the same playlist under another object keeps its
     * position in the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist savedList = audioService.getPlaylist();

            if (savedList != null) {
                // When the service's list matches the screen's current playlist, the index is not
                // remapped and the playback state is simply copied over.
                if (!savedList.matches(playlist)) {
                    if (!savedList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pos = savedList.getCurrentIndex();
                    // If the new list does not hold the service's current item at the saved index,
                    // the current item is searched in the new list instead. With no current item,
                    // pos stays -1 and the index is left as is.
                    if (pos == -1 || !newPlaylist.isValidIndex(pos) || !AudioItem.areSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        // Example: the service sits on index 3 but the new list holds that item at
                        // index 5, so pos becomes 5; when the item cannot be found by identity or
                        // URI, pos is -1 and the new list keeps its own index.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            pos = newPlaylist.indexOf(audioItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The service's state is copied so the new list shows the right playing status on
                // its rows.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the ringtone service's results; neither action currently changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts; every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) return;
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets the bar and time and clears the title to empty, unless the
                    // title already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the new title before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing redraws the seek bar, which also restarts the progress loop.
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    // Paused shows the play button and starts the elapsed time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the row status indicators update.
                final RecyclerView.Adapter adapter = Audio119269.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached, which is not the
                // case after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; when the service is stopped and a real
                // title is showing, the title is cleared instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {

                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);

                return;
            }

            if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

                return;
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion from resources, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is judged against the old playlist before it is replaced: true when the
                // service has no playlist or already holds the one this screen showed.
                boolean needPlay = Audio119269.this.audioService != null
                        && (Audio119269.this.audioService.getPlaylist() == null
                        || Audio119269.this.audioService.getPlaylist().isSamePlaylist(Audio119269.this.playlist));

                Playlist.RepeatMode mode = Audio119269.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio119269.this.getShuffleMode();

                Playlist newPlaylist = Audio119269_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio119269.this.playlist = newPlaylist;
                    // The saved modes are reapplied because the loaded playlist carries its own.
                    Audio119269.this.playlist.repeatMode = mode;
                    Audio119269.this.playlist.shuffleMode = shuffleMode;

                    Audio119269.this.syncServicePlaylist(Audio119269.this.playlist);

                    Audio119269.this.refreshList();

                    Audio119269.this.updateShuffleIndicator(Audio119269.this.getShuffleMode());
                    Audio119269.this.updateRepeatIndicator(Audio119269.this.getRepeatMode());

                    // After a load the playlist is written back so the saved file stays current.
                    Audio119269.this.savePlaylist();

                    if (needPlay) {
                        Audio119269.this.audioService.setPlaylist(Audio119269.this.playlist);
                        Audio119269.this.audioService.startPosition = 0;
                    }

                    Audio119269.this.updateSeekBarState();
                    if (Audio119269.this.audioService != null && Audio119269.this.isCurrentPlaylistPlaying()) {
                        if (Audio119269.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                Audio119269.this.expandPlaylist();
            } else if ("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = Audio119269.this.audioService != null
                        && (Audio119269.this.audioService.getPlaylist() == null
                        || Audio119269.this.audioService.getPlaylist().isSamePlaylist(Audio119269.this.playlist));

                Playlist.RepeatMode mode = Audio119269.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio119269.this.getShuffleMode();

                Playlist newPlaylist = Audio119269_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio119269.this.playlist = newPlaylist;
                    Audio119269.this.playlist.repeatMode = mode;
                    Audio119269.this.playlist.shuffleMode = shuffleMode;

                    Audio119269.this.syncServicePlaylist(Audio119269.this.playlist);

                    Audio119269.this.refreshList();

                    Audio119269.this.updateShuffleIndicator(Audio119269.this.getShuffleMode());
                    Audio119269.this.updateRepeatIndicator(Audio119269.this.getRepeatMode());

                    if (needPlay) {
                        Audio119269.this.audioService.setPlaylist(Audio119269.this.playlist);
                        Audio119269.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                Audio119269.this.stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing here so far
            } else if ("com.ElraRia.Audio119269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error
                String statusStr = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Installs an adapter on first use or swaps the playlist into the existing one, scrolls back
     * to the saved row, then handles any pending autoplay. Example: autoPlayTrack 2 with the
     * service paused on this same playlist plays nothing, yet autoPlayTrack is still cleared.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio119269));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // A requested track plays only when the service is stopped, or paused on a
                // different playlist, so playback already under way on this list is not
                // interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!refreshPending) {
                // With neither autoplay nor a pending refresh there is nothing more to do, and
                // refreshPending stays false.
                return;
            } else {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Sets the current index, then plays only when the adapter yields an item and a service is
     * bound. The recyclerView must already exist, as onCreate ensures.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, Audio119269.this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next update.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When the service is not bound yet, the same play intent is used to bind, and the
                // connection callback then refreshes the controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Gives the manager a playlist built with only id, source, modes and owner set, plus the
     * resource array ids to expand, and asks it to save afterwards. The result returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, either of which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119269.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio119269_PlaylistManager.class);

        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        p.id = "Audio119269/playlist_0";
        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.shuffleMode = getShuffleMode();
        p.repeatMode = getRepeatMode();
        p.ownerClassName = getClass().getName();

        Audio119269_PlaylistManager.setCurrentPlaylist(p.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119269_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119269_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119269_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119269_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119269_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshAnimation();
    }
}
