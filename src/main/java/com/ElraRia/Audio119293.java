/*
 * Drives an audio playlist screen. It obtains a track list, shows it in a RecyclerView, and turns
 * taps and menu choices into requests to a bound AudioService, mostly as service intents built
 * from the service's own action strings. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop unbinds and unregisters whichever of these are
 * active. Loading and expanding the playlist happen in Audio119293_PlaylistManager, which passes
 * lists both ways through its static current-playlist slot and reports back by broadcast;
 * PlaylistManagerReceiver installs the result here and merges it into the service. After the cache
 * service connects, CacheSyncTask reconciles each track's cache record with files on disk and with
 * what the service is playing. Shuffle and repeat choices persist in shared preferences, and track
 * context-menu entries lead through the write-settings and storage permission steps to
 * SetRingtoneService.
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

public class Audio119293 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about reachability, passing the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * While it is still -1, onCreate resolves it through ThemeResolver.resolve. It then names the
     * theme whose display name fills share text when no track text is available.
     */
    int themeId = -1;  // -1 to use default
    /**
     * Holds the last palette colour from onToolbarSwatchReady and is applied as the music
     * controls' background; it is left unchanged when the swatch reports -1.
     */
    private int toolbarColor;

    /**
     * Keeps a pending set-as-sound request while the user is away on the settings screen or in a
     * permission dialog. The code is 1, 2 or 3 (ringtone, notification, alarm), the same numbers
     * used as context-menu groups and as permission request codes, and the index is the playlist
     * position. A value of -1 in either field means nothing is pending. Every decline, cancel or
     * completed request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * True from audioCacheConnection's onServiceConnected until the unbind in onStop or an
     * unexpected disconnect; onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * applyThemeColors overwrites both colours, from onCreate and from onToolbarSwatchReady.
     * activeColor tints the transport buttons, the time and title texts and the enabled
     * indicators; inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested turns true as soon as a bind is
     * issued, so onStart does not issue a second bind while the first connection is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * This screen's own track list. It is replaced by the service's list when onServiceConnected
     * finds they are the same playlist, and by the manager's list when a load or expansion
     * finishes. Most handlers check it for null because none of those may have happened yet.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistLoader playlistLoader;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; startRefreshAnimation can show the spinner only while this is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed. onCreateOptionsMenu starts
     * the spinner at that point, and stopRefreshAnimation clears the flag. It is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate derives it from
     * playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. Expandable playlists
     * are loaded, saved and refreshed through the playlist manager; the others are built straight
     * from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection that has a playlist plays
     * track 0. Each path that acts on it sets it back to false, and autoPlayTrack takes priority
     * over it.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;

    /**
     * Feature switches read when building the track context menu, when handling its items and when
     * building the options menu; each entry or action is offered only while its switch is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Contents of track info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
     * the dialog's views, and onSaveInstanceState and onCreate carry them across recreation so a
     * rotated dialog shows the same text.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched for progress dialog 3. It is saved as a parcelable, so
     * after recreation onCreate treats the info dialog as showing and onPrepareDialog can start
     * the fetch again.
     */
    AudioItem pendingAudioItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. It is cancelled with interruption
     * when the progress dialog is cancelled or the activity is destroyed, and showTrackInfo clears
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL that isNewUrl treats as already tried, so it is not fetched again. volatile
     * makes each read see the latest write from any thread. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadUrl;

    /**
     * The running cache reconciliation. audioCacheConnection starts it, and onStop cancels it so
     * it stops between tracks once the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * background callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    // Auto Play
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it records the service, refreshes the playback
     * controls, reconciles the screen's playlist with the service's, and then carries out any
     * pending auto-play. On an unexpected disconnect only the bound flag drops; the audioService
     * reference stays.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when connection with service established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the binder's serviceRef; the null checks below allow
            // for a connection that yields no service object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar, times and buttons reflect
            // the service's state at connect time.
            updatePlaybackUi();

            // A service that is already paused on this playlist keeps the time display steady
            // instead of blinking.
            if ((null != audioService) && isCurrentPlaylistPlaying()) {
                final AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (null != blinker) {
                        blinker.stop();
                    }
                }
            }

            if ((null != playlist) && (null != audioService)) {
                // Match playlist with what the service is playing
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks takes this screen's playlist, from start position 0 and
                // without auto-play.
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist; // Use the service playlist

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play index from the launch intent wins over playlistRefreshPending. Both
                // are cleared after use, so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrackAt(0);

                    playlistRefreshPending = false;
                }
            }

            // The indicators are redrawn from saved preferences first, falling back to the
            // playlist's or the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when connection with service lost unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value; code that sends commands checks that field for
            // null, not serviceBound.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file, folds the
     * per-activity cache file into it, and then starts a CacheSyncTask. Losing the connection
     * drops the bound flag and playlistLoader.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Called when connection with service established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Both file calls finish before the sync task starts, so the task reads cache items
            // after the file switch and the merge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119293_cache.dat");
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground and onPostExecute read
            // every field through it.
            cacheTask.owner = Audio119293.this;
            cacheTask.execute();
        }

        // Called when connection with service lost unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playlistLoader is dropped along with the connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time view on each tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // titleBlinkVisible starts false. After blinker.start, the first tick hides the
                // current time and flips the flag, the second tick shows it, and so on until
                // blinker.stop.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Lower-casing the literal gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row taps go straight to playTrackAt; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the track context menu. The group id encodes the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info), and the item id carries the playlist position, which
     * onContextItemSelected reads back. A position outside the playlist produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        boolean validTrack = false;

        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                validTrack = true;
            }
        }

        if (!validTrack) {
            return;
        }

        AudioItem track = playlist.getItem(position);

        if (null != track) {
            menu.setHeaderTitle(track.title);

            // Only a non-null track gets the info entry. A null item falls back to the generic
            // header but still lists the other entries.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is only available for phones
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119293_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached, passing the literal
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. The list scroll state
     * instead uses getPreferences, whose file is tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Modes are resolved in this order: saved preference, then this screen's playlist, then the
     * service, then OFF. loadSavedRepeatMode defaults to OFF whenever preferences exist, so the
     * later fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        mode = loadSavedRepeatMode();

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Uses the same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     * The saved value defaults to SEQUENTIAL, so it wins whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        mode = loadSavedShuffleMode();

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (null != sharedPreferences) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (null != sharedPreferences) {
            // The shuffle mode is stored under "PLAYLIST_MODE"; valueOf throws
            // IllegalArgumentException for a stored name that is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row that saveListState recorded, or to row 0 when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (null != sharedPreferences) {
            int index = sharedPreferences.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (null != layoutManager) {
            // NO_POSITION is stored as 0, so the saved index is 0 or more.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (null != sharedPreferences) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();

                if (null != editor) {
                    editor.putInt("listIndex", index);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning, so the index is stored before
                    // the screen pauses or the playlist is rebuilt.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with this screen's playlist in the background.
     * doInBackground returns Boolean true when it changed any record, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119293 owner;

        @Override
        protected final Object doInBackground(final Object[] arg0) {
            // These fields are read once at the start; a playlist or service swapped in while the
            // task runs is not seen by this pass.
            Playlist currentPlaylist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;

            if ((null != currentPlaylist) && (null != owner.audioCacheService)) {
                // Queued downloads are restarted only when NetworkState allows downloading at the
                // moment the pass starts.
                final boolean mobileConnected = NetworkState.isDownloadAllowed();

                if (null != audioService) {
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty(), and playingMatchingPlaylist keeps every track of this
                    // list out of the playing branches below.
                    boolean playingMatchingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = (playingMatchingPlaylist) ? audioService.getCurrentItem() :
                            AudioItem.empty();

                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // pass at the next track rather than partway through an update.
                    for (int i = 0, count = currentPlaylist.size(); (i < count) && !isCancelled(); ++i) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (null == track) {
                            continue;
                        }

                        final String url = track.uri;
                        boolean trackMatches = track.matches(currentTrack);

                        // Only tracks that the cache service reports as downloaded have their file
                        // and state checked; the playing-state update further down applies to
                        // every track.
                        if (owner.audioCacheService.isItemDownloaded(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);

                            // A local-file flag survives only while the file still exists. A
                            // DOWNLOADED entry without the flag gains it under the same condition
                            // and otherwise drops back to NONE.
                            if (item.cached) {
                                if (!owner.isCachedFilePresent(item.fileName)) {
                                    owner.audioCacheService.setItemCached(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (owner.isCachedFilePresent(item.fileName)) {
                                    owner.audioCacheService.setItemCached(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;

                            // A QUEUED track is handed to downloadFile only if it is downloadable
                            // and not a live stream; live streams stay queued.
                            if (mobileConnected && (state == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!playingMatchingPlaylist || !trackMatches) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The track the service is on gets STREAMING or PLAYING while it plays,
                        // and PAUSED while it is paused; a stopped service leaves that track's
                        // status as found.
                        if (playingMatchingPlaylist && trackMatches) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run. A cached flag whose
                    // file is gone is cleared, and a DOWNLOADED record gains the flag if its file
                    // exists or drops to NONE if it does not.
                    for (int i = 0, count = currentPlaylist.size(); (i < count) && !isCancelled(); ++i) {
                        AudioItem track = currentPlaylist.getItem(i);

                        if (null == track) {
                            continue;
                        }

                        final String url = track.uri;

                        if (!owner.audioCacheService.isItemDownloaded(url)) {
                            continue;
                        }

                        CacheItem item = owner.audioCacheService.getItem(url);

                        if (item.cached) {
                            if (owner.isCachedFilePresent(item.fileName)) {
                                continue;
                            }

                            owner.audioCacheService.setItemCached(url, false);
                        } else {
                            if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            if (owner.isCachedFilePresent(item.fileName)) {
                                owner.audioCacheService.setItemCached(url, true);
                            } else {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute unboxes it with a cast.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objectResult) {
            // The do/while(false) block lets each failed check leave with break, so a cancelled
            // task, an unchanged cache or a missing list view each skip the redraw.
            boolean result = (Boolean) objectResult;

            do {
                if (isCancelled()) {
                    break;
                }

                if (!result) {
                    break;
                }

                if (null == owner.playlistView) {
                    break;
                }

                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } while (false);
        }
    }

    /**
     * Before Android M no runtime grant is checked here, so the result is true; M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean success = true;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean success = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyManager && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            success = false; // Wifi only NOT phone
        }

        return success;
    }

    /**
     * True when the service holds the same playlist as this screen, whether that playlist is
     * playing, paused or stopped; false when either side is null. Broadcast handling and the
     * transport buttons use it to decide whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;

        do {
            if (null == audioService) {
                break;
            } else {
                if (null == playlist) {
                    break;
                }
            }

            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        } while (false);

        return playing;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * configured expander's playlist goes into the manager's static slot before the service
     * starts, so the manager finds the id, modes and owner class there. A PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast later stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119293.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119293_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio119293/playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio119293_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119293_track_files);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119293_track_titles);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119293_track_descriptions);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119293_track_types);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119293_playlist.json");
        // The manager is told to save the expanded list to the same JSON file that
        // loadPlaylistIfStale and savePlaylist use.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list view at the current playlist, creating the adapter on first use, then
     * restores the saved scroll. Pending auto-play starts only if the service is stopped, or
     * paused on another playlist. A service that is playing anything, or is paused on this
     * playlist, is not interrupted, and the pending request is dropped either way.
     */
    private void refreshPlaylistView() {
        if (null == playlistView) {
            return;
        }

        if (null == playlistView.getAdapter()) {
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio119293));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Needs both a playlist and a connected service. Otherwise the pending auto-play waits for
        // onServiceConnected, which checks autoPlayTrack and playlistRefreshPending again.
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                boolean playingMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingMatchingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
                boolean playingMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingMatchingPlaylist)) {
                    playTrackAt(0);
                }

                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Request 50 is the return from the system write-settings screen that
     * requestWriteSettingsAndSetSound opened. If the grant is now present, the stored request
     * continues into the storage-permission step; otherwise it is discarded. Every code also
     * reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode,
                                 final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (-1 != permissionRequestCode) {
                        if (-1 != permissionTrackIndex) {
                            setSoundWithPermission(permissionRequestCode,
                                    permissionTrackIndex);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the playlist position that onCreateItemContextMenu set, and the group id
        // selects the action; an id of -1 is passed to the superclass.
        final int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int menuGroup = menuItem.getGroupId();

        switch (menuGroup) {
            // Groups 1 to 3 first need the write-settings grant. Without it, the request is stored
            // and the user is sent to the system screen, and onActivityResult resumes the request.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSetSound(1, position);
                    }
                }

                break;
            }

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSetSound(2, position);
                    }
                }

                break;
            }

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSetSound(3, position);
                    }
                }

                break;
            }

            // Shares the chosen track as one line of plain text. A missing playlist or item shows
            // an error toast, and nothing is sent.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (null != playlist) {
                        AudioItem track = playlist.getItem(position);

                        if (null != track) {
                            String s = describeTrack(track);

                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (null != sendIntent) {
                        startActivity(sendIntent);
                    }
                }

                break;
            }

            // Stores the track and shows progress dialog 3; onPrepareDialog starts the fetch
            // because it reads pendingAudioItem.
            case 6: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);

                    if (null != track) {
                        pendingAudioItem = track;
                        showDialog(3);
                    }
                }

                break;
            }

            // Downloads the track and then plays it. The play intent the service should receive
            // once the file is ready is built here and handed over as a PendingIntent. Live
            // streams and tracks that are not downloadable are skipped.
            case 11: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);

                    if ((null != track) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntent.getService returns an existing PendingIntent for an equal
                        // intent with the same code, so distinct codes keep one request's extras
                        // from being reused by another.
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist) {
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119293_PlaylistManager.getPackagePrefix());
                        if ((null != title) && !title.isEmpty()) {
                            intent.putExtra("com.ElraRia.extra.TITLE", title);
                        }

                        // The nested load intent lets the service reload this screen's saved
                        // playlist file when it starts the track.
                        Intent loadIntent = Audio119293_PlaylistManager.createLoadIntent(this,
                                "Audio119293_playlist.json");

                        intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, 0);

                        if (null != pendingIntent) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise it is started by a DOWNLOAD intent, which creates the
                            // service if needed and carries the same auto-play PendingIntent.
                            if (null != audioCacheService) {
                                audioCacheService.downloadWithOptions(track.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        track.uri);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Downloads without auto-play, again only for downloadable tracks that are not live
            // streams.
            case 12: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);

                    if ((null != track) && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ElraRia.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service; without one the menu choice has no effect.
            case 13: {
                if ((null != playlist) && (null != audioCacheService)) {
                    AudioItem track = playlist.getItem(position);

                    if (null != track) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                break;
            }

            // Both groups play the chosen track the same way a row tap does.
            case 14:
            case 15: {
                playTrackAt(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this playlist and the position is
            // valid. The intent carries no index, so the service pauses or stops whatever it is
            // on.
            case 16: {
                if ((null != audioService) && (null != playlist)) {
                    boolean playingMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (!playingMatchingPlaylist || !playlist.isValidIndex(position)) {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            case 17: {
                if ((null != audioService) && (null != playlist)) {
                    boolean playingMatchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (!playingMatchingPlaylist || !playlist.isValidIndex(position)) {
                        break;
                    }

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }

            // Rewinds a track's saved position to 0. If the service holds this playlist, its
            // player also seeks to 0; otherwise only the cache record is reset, which needs a
            // bound cache service. The list is redrawn only when something was reset.
            case 18: {
                if ((null != audioService) && (null != playlist)) {
                    boolean positionReset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (null != audioCacheService) {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        }

                        positionReset = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy directly when the cache service is bound, or otherwise
            // through a DELETE intent to the same service.
            case 19: {
                if (null != playlist) {
                    AudioItem track = playlist.getItem(position);

                    if (null != track) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ElraRia.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Groups not handled here go to the superclass, whose result is returned; every
            // handled group returns true.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onClick(final View view) {
        if (null == view) {
            return;
        }

        final int id = view.getId();

        // Play hands the service this screen's playlist and asks for its current index, or 0 when
        // there is no playlist. The service therefore switches to this list even if it was playing
        // another one.
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist. Otherwise they
            // just move this screen's current index and redraw the list, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving
            // the new mode and showing a toast each time.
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

    /**
     * Sets up the views and listeners, restores saved state, reads auto-play from the launch
     * intent, and starts or resumes obtaining the playlist. Binding and receiver registration wait
     * for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119293_activity_title);
        // The control bar is a ViewStub inflated here; if inflate returns null, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (null != musicControlsStub) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep the id given in its own XML.
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();

            if (null == v) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found, so only missing ones are looked up; each button
        // that exists gets this activity as its click listener.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != button) {
            button.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change. The layout manager is kept for saving and restoring the scroll
        // position.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean savedShowingTrackInfo = false;

        // Restores the fields that onSaveInstanceState wrote, under the same keys. A saved pending
        // track makes the dialog count as showing even if the flag was false.
        if (null != savedInstanceState) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = savedShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (null != pendingAudioItem) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A saved status text goes back onto the title view right away, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh start, so recreating the screen after a rotation does
        // not replay the requested track.
        if (null != intent && savedInstanceState == null) {
            // Auto Play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each creation, so no request left from an earlier instance can trigger
        // playback.
        playlistRefreshPending = false;

        // When the manager is idle, an expandable playlist is requested from the manager, and the
        // playlist field stays null until PLAYLIST_LOADED arrives. A playlist that is not
        // expandable is built here from the resource arrays and shown at once.
        if (!Audio119293_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119293_track_types,
                    R.array.Audio119293_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // With a track info dialog showing or pending, the maximum age is 0; otherwise it
                // is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxPlaylistAge = ((trackInfoShowing || savedShowingTrackInfo)) ?
                        0 : (24 * 60 * 60 * 1000);

                loadPlaylistIfStale(maxPlaylistAge);
            } else { // Cannot expand automatically
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119293/playlist_30";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio119293_track_files,
                        R.array.Audio119293_track_titles,
                        R.array.Audio119293_track_descriptions,
                        R.array.Audio119293_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy. On a fresh start, expandability is worked out again because no
            // saved state carries it, and the spinner resumes while the manager is expanding.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119293_track_types,
                        R.array.Audio119293_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio119293_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null )displayRotation = display.getRotation();

        // -1 tells applyThemeColors to take its colours from the toolbar theme rather than from a
        // palette.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details; dialog 3 is the indeterminate progress shown while those
     * details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView; onPrepareDialog fills it, and
                // onSaveInstanceState reads the scroll offset from it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int whichButton) {
                        // Closing the dialog with OK or by cancelling clears trackInfoShowing, so
                        // a later save records it as closed.
                        trackInfoShowing = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it fresh. If no task is running, the listener does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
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

    /**
     * Builds the options menu. Share is shown as an always-visible action when enabled, and the
     * refresh item is kept only when refreshNeeded is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean success = true;
        do {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            if (shareActionEnabled) {
                MenuItem item = menu.findItem(R.id.share);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (null != item) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            if (refreshNeeded) {
                refreshMenuItem = menu.findItem(R.id.refresh);

                // A spinner requested before this menu existed starts now that refreshMenuItem is
                // set.
                if (progressPending) {
                    startRefreshAnimation();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            success = super.onCreateOptionsMenu(menu);
        } while (false);

        return success;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any track info fetch and drops the service reference before the superclass tears
     * down the activity.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; any item that leaves handled false falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Handle item selection
        do {
            final int menuItemId = item.getItemId();

            switch (menuItemId) {
                case R.id.share: {
                    String s = "";

                    // When the service has a track, the share text comes from its now-playing
                    // text, unless that is the no_track placeholder; for a live stream the
                    // stream's URI is added after a space. Without a service track, the playlist's
                    // current item is described instead.
                    if ((null != audioService) && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        if ((null != nowPlaying) && (nowPlaying.length() > 0)) {
                            if (!nowPlaying.equals(getString(R.string.no_track))) {
                                s = getString(R.string.listening_to, nowPlaying);
                            }
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if ((null != currentItem) && currentItem.type.isLiveStream()) {
                            if (s.length() > 0) {
                                s += " ";
                            }

                            s += currentItem.uri;
                        }
                    } else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                        s = describeTrack(playlist.getCurrentItem());
                    }

                    // Empty text falls back to "listening to" with the theme's name, so the share
                    // sheet receives text in every case.
                    if (s.length() == 0) {
                        s = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                    startActivity(sendIntent);

                    handled = true;
                    break;
                }

                case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();

                    handled = true;
                    break;
                }

                // The repeat items need a playlist; without one they are left unhandled and passed
                // to the superclass.
                case R.id.repeat_mode_all: {
                    if (null != playlist) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }

                    break;
                }

                case R.id.repeat_mode_off: {
                    if (null != playlist) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }

                    break;
                }

                case R.id.repeat_mode_single: {
                    if (null != playlist) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }

                    break;
                }

                // The shuffle items change the mode but leave handled false, so the superclass
                // also receives them.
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
                    if (null != audioService) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(intent);
                    }

                    handled = true;
                    break;
                }

                // The scroll position is saved before the playlist is rebuilt, so it can be
                // restored when the new list is shown.
                case R.id.refresh: {
                    saveListState();

                    expandPlaylist();

                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                default: {
                    break;
                }
            }
        } while (false);

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored track fields. For dialog 3 it starts the fetch that suits the
     * pending track's kind, or posts an error task when there is no pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its field is non-empty; otherwise all three are hidden. A
        // missing title shows track_has_no_title instead.
        if (id == 2) {
            if (trackInfoShowing && (null != trackInfoView)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (null != titleTextView) {
                    String title = ((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    titleTextView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != artistHeadingView) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (null != artistLineView) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (null != artistTextView) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeadingView) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (null != artistLineView) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (null != artistTextView) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != albumHeadingView) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (null != albumLineView) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (null != albumTextView) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeadingView) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (null != albumLineView) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (null != albumTextView) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != yearHeadingView) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (null != yearLineView) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (null != yearTextView) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeadingView) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (null != yearLineView) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (null != yearTextView) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != shoutCastHeadingView) {
                        shoutCastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutCastLineView) {
                        shoutCastLineView.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutCastTextView) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutCastHeadingView) {
                        shoutCastHeadingView.setVisibility(View.GONE);
                    }

                    if (null != shoutCastLineView) {
                        shoutCastLineView.setVisibility(View.GONE);
                    }

                    if (null != shoutCastTextView) {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if (null != descriptionHeadingView) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionLineView) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (null != descriptionTextView) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollView) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the description text, which the restored offset needs in order to
                            // take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeadingView) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (null != descriptionLineView) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (null != descriptionTextView) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (null != pendingAudioItem) {
                AudioItem track = pendingAudioItem;

                // Live streams fetch server status through Downloader, whose listener passes the
                // result on for display.
                if (track.type.isLiveStream()) {
                    // A URL equal to lastBadUrl is not fetched again; the dialog opens with an
                    // empty result.
                    if (!isNewUrl(track.uri)) {
                        showTrackInfo(track, DownloadResult.empty());
                    } else {
                        pendingAudioItem = track;

                        Audio119293_DownloadListener callback = new Audio119293_DownloadListener(this, track);
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{track.uri});
                    }
                } else {
                    pendingAudioItem = track;

                    Audio119293_TrackInfoListener assetInfoCallback = new Audio119293_TrackInfoListener(this, track);

                    // A local asset is opened under the playlist folder when one is set: folder
                    // "sounds" and uri "a.mp3" give "sounds/a.mp3". Its descriptor goes to
                    // AssetInfoTask.
                    if (track.isAsset()) { // Local asset
                        AssetInfoTask task = new AssetInfoTask(assetInfoCallback);
                        trackInfoTask = task;

                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((null != folder) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            if (null != mainHandler) {
                                mainHandler.post(new Audio119293_ShowTrackInfoTask(this, track));
                            }
                        }
                    } else { // Remote file
                        // Tracks that are not local assets are read from their URI by
                        // RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(assetInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                // When dialog 3 opens without a pending track, Audio119293_TrackInfoErrorTask is
                // posted instead of starting a fetch.
                if (null != mainHandler) {
                    mainHandler.post(new Audio119293_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the current modes. Any
     * mode other than SEQUENTIAL checks shuffle-on, and an unknown repeat mode falls back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean success = true;

        do {
            final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            SubMenu subMenu = (null != shuffleModeItem) ? shuffleModeItem.getSubMenu() : null;
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (null != subMenu) {
                int menuItemId = R.id.shuffle_mode_off;

                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_on;
                }

                final MenuItem item = subMenu.findItem(menuItemId);

                if (null != item) {
                    item.setChecked(true);
                }
            }

            final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            subMenu = (null != repeatModeItem) ? repeatModeItem.getSubMenu() : null;
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            if (null != subMenu) {
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem item = subMenu.findItem(menuItemId);

                if (null != item) {
                    item.setChecked(true);
                }
            }

            success = super.onPrepareOptionsMenu(menu);
        } while (false);

        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, returning to the screen re-expands a playlist whose manager
        // status is EXPANDED, and reloads a SAVED one if it is older than a day.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119293_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale((24 * 60 * 60 * 1000));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores, so the keys here and there must stay identical. The scroll
     * offset is read from the live dialog only while it is showing; otherwise TrackInfoScrollY is
     * not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds on every start where no bind is active or pending; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.ElraRia.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only while their fields are null. onStop unregisters them and
        // sets the fields back to null, so each start registers a fresh set.
        if (null == audioServiceReceiver) {
            // Register to receive messages.  We register for Intent broadcasts from the
            // Audio Playback Service
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter);
            }
        }

        if (null == setRingtoneReceiver) {
            // Register to receive messages.  We register for Intent broadcasts from the
            // SetRingtoneService
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver,
                    filter);
            }
        }

        if (null == playlistManagerReceiver) {
            // Register to receive messages.  We register for Intent broadcasts from the
            // playlist manager
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119293.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    filter);
            }
        }

        // Refreshes the controls at once. If the service has not connected yet, this shows the
        // stopped state until onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist when the manager is neither saving nor expanding, then releases
     * what onStart acquired: the sync task, both bindings and the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves on stop when the list is expandable and isSavingOrExpanding reports false.
        if (playlistExpandable && !Audio119293_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task ends its loop at the next track check and stops its redraw.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            blinker.stop();
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int themeOverlay) {
        // -1 means no palette colour; the background is left as it is, but the colours are still
        // applied again with the new overlay.
        if (-1 != paletteColor) {
            toolbarColor = paletteColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeOverlay);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service holds
     * this playlist, the controls are enabled and filled; otherwise they are reset to zero, the
     * title shows no_track and the time display blinks.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if ((null != audioService) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar uses the service's duration and position directly as its
                    // maximum and progress, so seeking and the time labels share one unit with
                    // TimeFormatter.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is refreshed from the service when the title view was dropped (by
                    // onStop or playTrackAt), when no text has been recorded yet, or when the
                    // placeholder is showing.
                    if ((null == trackTitleView) || (null == statusText) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }

                    int currentTime = audioService.getPosition();
                    String timeText = "0:00";

                    // A position of -1 means unknown and shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeText);

                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // scheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Attach a listener that attempts to update the UI when the user slides the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, int offset, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the drag either way.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(offset);
                                }

                                setCurrentTimeText(TimeFormatter.format(offset));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for non-null text that differs from lastBadUrl; null never counts as new.
     */
    private boolean isNewUrl(final String url) {
        return ((null != url) && !url.equals(lastBadUrl));
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists; while
     * the cache service is unbound, every file reads as missing.
     */
    private boolean isCachedFilePresent(final String path) {
        return (null != audioCacheService) && (null != path) && (path.length() > 0)
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than maxAge
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent(
                "com.ElraRia.Audio119293.PlaylistManager.action.LOAD", null,
                this, Audio119293_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119293_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Remembers the request, then asks the user to grant write-settings. Yes opens the system
     * screen for this app's package with request code 50; No, any other button, or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsAndSetSound(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int choice) {
                        do {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                    intent.setData(Uri.parse("package:com.ElraRia"));
                                    startActivityForResult(intent, 50);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }

                                default: {
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        } while (false);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * The playlist is passed through the manager's static slot before the save intent starts the
     * manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119293.PlaylistManager.action.SAVE", null,
                this, Audio119293_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119293_playlist.json");

        Audio119293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(final String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and saves the mode,
     * so getRepeatMode returns it next time. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();

        if (null != sharedPreferences) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Second permission step. Without storage permission it asks the system, first showing a
     * rationale dialog when the platform says one is due. The request code doubles as the sound
     * type, so onRequestPermissionsResult can finish the job. With permission already granted, it
     * sets the sound now and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int choice) {
                                do {
                                    switch (choice) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Audio119293.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;
                                        }

                                        case DialogInterface.BUTTON_NEGATIVE: {
                                            permissionRequestCode = -1;
                                            permissionTrackIndex = -1;
                                            break;
                                        }

                                        default: {
                                            permissionRequestCode = -1;
                                            permissionTrackIndex = -1;
                                            break;
                                        }
                                    }
                                } while (false);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else { // Already have permission
            switch (requestCode) {
                default: {
                    break;
                }

                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Sets the mode on both the screen's playlist and the service's playlist, and saves it.
     * Switching to SHUFFLE shuffles the screen's list. The service's list is shuffled only when
     * hasSameOrder says its order differs from the screen's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        if (null != playlist) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;

                if (null != playlist) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getPrefs();

        if (null != sharedPreferences) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Called by the fetch callbacks when the info is ready; the UI work is posted to the main
     * thread. The title gains the song line after a blank line: "Late Show" and "Song A" give
     * "Late Show", two line separators, then "Song A". Live-stream results add a five-line status
     * block.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (null != mainHandler) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if ((null != result) && (result != DownloadResult.empty())) {
                        final String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title +
                                    lineSeparator + lineSeparator +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A non-zero status shows the online text; zero shows the offline text.
                        int resourceId = result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        String shoutcast = getString(resourceId) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
     * several toasts.
     */
    private void showToast(final String message) {
        do {
            if ((null == message) || (message.length() <= 0)) {
                break;
            }

            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null == toast) {
                break;
            }

            toast.setText(message);
            toast.show();
        } while (false);
    }

    /**
     * Yes and No share one listener, which tells them apart by the button value it receives.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * When paletteColor is -1, the active colour is the toolbar theme's primary text colour;
     * otherwise it is the palette colour. The inactive colour is the theme's secondary text colour
     * derived from the active one, or the active colour itself when no toolbar theme is set.
     */
    private void applyThemeColors(int paletteColor) {
        ImageView image = null;
        int themeOverlay = 0;

        if (paletteColor == -1) {
            themeOverlay = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (0 != themeOverlay) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeOverlay));
            }
        } else {
            activeColor = paletteColor;
        }

        inactiveColor = activeColor; // fallback

        themeOverlay = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (0 != themeOverlay) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeOverlay), activeColor);
        }

        image = (ImageView) findViewById(R.id.play);

        if (null != image) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (null != image) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (null != textView) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (null != textView) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (null != image) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (null != image) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (null != image) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != image) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (null != textView) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTotalTimeText(final String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the track is valid
     * and not a live stream, and, for ringtones, that this is a phone device. The first failure
     * shows a toast and stops. SetRingtoneService does the work and reports back through
     * broadcasts.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        do {
            if (!isExternalStorageMounted()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }

            AudioItem track = null;

            if (null != playlist) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;
            }

            if (null == track) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                break;
            }

            if (track.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }

            if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                break;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } while (false);

    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int resourceId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resourceId);
    }

    /**
     * Builds the "listening to" text: the title, then any of album, artist and year in
     * parentheses, then the URI for live streams. Title "Intro", album "Live Set" and artist
     * "Band" give "Intro (Live Set, Band)". A track with no title uses its URI alone and skips the
     * rest; a null track leaves the title empty inside the string.
     */
    private String describeTrack(final AudioItem track) {
        String title = "";

        do {
            if (null == track) {
                break;
            }

            title = track.title;

            if ((null == title) || (title.length() <= 0)) {
                title = "";
                String url = track.uri;

                if ((null == url) || (url.length() <= 0)) {
                    break;
                } else {
                    title = track.uri;
                }

                break;
            }

            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean haveAlbum = ((null != album) && (album.length() > 0));
            boolean haveArtist = ((null != artist) && (artist.length() > 0));
            boolean haveYear = ((null != year) && (year.length() > 0));

            if (haveAlbum || haveArtist || haveYear) {
                title += " (";

                if (haveAlbum) {
                    title += album;

                    if (haveArtist) {
                        title += ", " + artist;
                    }

                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;

                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }

                title += ")";
            }

            if (track.type.isLiveStream()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += track.uri;
            }
        } while (false);

        return getString(R.string.listening_to, title);
    }

    /**
     * Selects the index in the screen's playlist, then plays it through the service if the adapter
     * has an item there and the service is connected; otherwise only the selection changes.
     */
    private void playTrackAt(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = (null != adapter) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((null != track) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the title view makes updatePlaybackUi take the title from the service.
            trackTitleView = null;

            // Without a live binding, it binds with the same play intent so that
            // onServiceConnected refreshes the controls.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Blinking starts only after setCurrentTimeText has found currentTimeView; the view is made
     * visible so each cycle starts from shown.
     */
    private void startTitleBlink() {
        if (null != blinker) {
            if (null != currentTimeView) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Moves the seek bar and the current time once a second while the service is playing, and
     * stops scheduling itself once the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    final int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Adds a message to the message queue to be processed on the UI thread
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist; in
     * every other case play is shown.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean currentTrackPlaying = (playing && isCurrentPlaylistPlaying());

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (currentTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (currentTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive colour. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != image) {
            int color = inactiveColor;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != button) {
            int color = inactiveColor;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = inactiveColor;
                    break;

                // SHUFFLE keeps whatever icon is already set and changes only the tint.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Puts a ProgressBar in place of the refresh icon. Before the menu exists it only sets
     * progressPending, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;

        if (null != refreshMenuItem) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            waitForMenu = false;
        }

        progressPending = waitForMenu;
    }

    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Receives AudioService broadcasts and updates the controls; each broadcast is ignored unless
     * the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            do {
                if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                    intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state string. After any state change
                    // the list is redrawn, because the rows show each track's state.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the position, shows play and starts blinking. A real
                        // title is cleared to empty, while the no_track placeholder stays.
                        case Stopped: {
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();

                            if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        // Preparing shows the service's title and the pause button, and blinks the
                        // zero time until playback begins.
                        case Preparing: {
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            startTitleBlink();

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }

                        // Playing refreshes everything, which also restarts the progress updater.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            break;
                        }

                        // Paused shows the play button and stops the blinker.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (null != blinker) {
                                blinker.stop();
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }

                    break;
                } else {
                    // Position updates need the seek bar that updatePlaybackUi found; until then
                    // they are ignored.
                    if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                        if (null != seekBar) {
                            final int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);

                            seekBar.setProgress(position);
                            String timeString = TimeFormatter.format(position);
                            setCurrentTimeText(timeString);
                        }
                    } else {
                        // An empty title shows the no_track placeholder. A title that arrives
                        // while the service is stopped and a real title is showing is replaced by
                        // empty text.
                        if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String title = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

                            if ((null == title) || (title.length() == 0)) {
                                title = getString(R.string.no_track);
                            } else {
                                if ((null != audioService) && (audioService.getState() ==
                                        AudioService.PlaybackState.Stopped)) {
                                    if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
                                        title = "";
                                    }
                                }
                            }

                            setTrackTitle(title);
                            break;
                        } else {
                            // TRACK_CHANGED needs no action here; an error message, when present,
                            // replaces the title.
                            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
                                if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                                    String title = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");

                                    if (null != title) {
                                        setTrackTitle(title);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } while (false);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    break;
                } else {
                    if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
                        break;
                    }
                }
            } while (false);
        }
    }

    /**
     * Handles the playlist manager's results. A load or expansion installs the new list, a failed
     * load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            do {
                if ("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Whether the service should receive the new list is decided before playlist
                    // is replaced: it does when the service holds the old list or has none.
                    // Without a service nothing is handed over.
                    boolean playingMatchingPlaylist = false;

                    if (null != audioService) {
                        Playlist nowPlayingPlaylist = audioService.getPlaylist();

                        if (null != nowPlayingPlaylist) {
                            playingMatchingPlaylist = nowPlayingPlaylist.isSamePlaylist(playlist);
                        } else {
                            playingMatchingPlaylist = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // The manager leaves its result in the static slot; if the slot is null, the
                    // broadcast changes nothing.
                    Playlist loadedPlaylist = Audio119293_PlaylistManager.getCurrentPlaylist();

                    if (null != loadedPlaylist) {
                        playlist = loadedPlaylist;
                        // The loaded list takes the saved modes rather than the ones stored in the
                        // file.
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        mergeIntoService(playlist);
                        refreshPlaylistView();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        // The loaded list is saved back through the manager right after
                        // installation.
                        savePlaylist();

                        if ((null != audioService) && playingMatchingPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }

                        updatePlaybackUi();

                        if ((null != audioService) && isCurrentPlaylistPlaying()) {
                            final AudioService.PlaybackState state = audioService.getState();

                            if (state == AudioService.PlaybackState.Paused) {
                                if (null != blinker) {
                                    blinker.stop();
                                }
                            }
                        }
                    }

                    break;
                }

                // When the manager did not load a saved list, the list is expanded from resources
                // instead.
                if ("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                    break;
                }

                // Follows the same install steps as a load, except that the expanded list is not
                // saved here and the spinner stops even when the slot is empty.
                if ("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean playingMatchingPlaylist = false;

                    if (null != audioService) {
                        Playlist nowPlayingPlaylist = audioService.getPlaylist();

                        if (null != nowPlayingPlaylist) {
                            playingMatchingPlaylist = nowPlayingPlaylist.isSamePlaylist(playlist);
                        } else {
                            playingMatchingPlaylist = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist expandedPlaylist = Audio119293_PlaylistManager.getCurrentPlaylist();

                    if (null != expandedPlaylist) {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        mergeIntoService(playlist);
                        refreshPlaylistView();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if ((null != audioService) && playingMatchingPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    stopRefreshAnimation();
                    break;
                }

                if ("com.ElraRia.Audio119293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    break;
                }

                // Only an ERROR broadcast with a STATUS extra reaches the status switch; valueOf
                // throws for an unknown status.
                if (!"com.ElraRia.Audio119293.PlaylistManager.broadcast.ERROR".equals(action)) {
                    break;
                }

                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");

                if (null == status) {
                    break;
                }

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                }
            } while (false);
        }

        /**
         * Installs a newly loaded or expanded playlist in the service without losing the service's
         * place. Both callers set the playlist field to newPlaylist first, so the matches check
         * compares the service's list with the new one. A service list that is neither the same
         * nor matching is left in place, and the method returns without handing anything over.
         */
        private void mergeIntoService(final Playlist newPlaylist) {
            do {
                if (null == audioService) {
                    break;
                }

                if (null == newPlaylist) {
                    break;
                }

                Playlist currentPlaylist = audioService.getPlaylist();

                if (null != currentPlaylist) {

                    if (!currentPlaylist.matches(playlist)) {
                        if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // Keep the track the service is on selected in the new playlist
                        int currentServiceIndex = currentPlaylist.getCurrentIndex();

                        // The service's stored index is kept only while the new list still holds
                        // the item the service is playing at that index. Otherwise the item is
                        // looked up in the new list, first as an item and then by URL. For example,
                        // if the service says index 3 but is playing a track at index 7 of the new
                        // list, 7 is selected. If neither lookup finds it, -1 leaves the new list's
                        // current index as it was.
                        if ((-1 == currentServiceIndex) ||
                                !newPlaylist.isValidIndex(currentServiceIndex) ||
                                !AudioItem.areSame(
                                        newPlaylist.getItem(currentServiceIndex),
                                        audioService.getCurrentItem())) {
                            AudioItem currentTrack = audioService.getCurrentItem();
                            currentServiceIndex = -1;

                            if (null != currentTrack) {
                                currentServiceIndex = newPlaylist.indexOf(currentTrack);

                                if (-1 == currentServiceIndex) {
                                    currentServiceIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                }
                            }
                        }

                        if (newPlaylist.isValidIndex(currentServiceIndex)) {
                            newPlaylist.setCurrentIndex(currentServiceIndex);
                        }
                    }

                    // The new list takes the service's playback state, so the rows and controls
                    // show the state the service is in.
                    newPlaylist.playbackState = audioService.getState();
                }

                // Reached when the service had no playlist, the same one, or a matching one.
                // startPosition is reset to 0 here, as at every other hand-over in this class.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            } while (false);
        }
    }
}
