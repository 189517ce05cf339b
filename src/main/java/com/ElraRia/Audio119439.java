/*
 * Runs a playlist screen: a RecyclerView of audio tracks with a control bar for play, pause,
 * previous, next, shuffle, repeat and seeking, plus per-row actions for track info, sharing,
 * downloading and setting a track as ringtone, notification or alarm sound. Playback belongs to a
 * bound AudioService and downloads to a bound AudioCacheService. The activity drives them with
 * intents or direct calls and learns of changes through local broadcasts handled by its inner
 * receivers. The playlist is either built straight from resource arrays or requested from a
 * playlist manager service, whose reply arrives as a loaded, not-loaded or expanded broadcast. The
 * playlist field, both service references and several flags are shared by the receivers, service
 * connections, background cache task and UI callbacks; onStart binds and registers what onStop
 * unbinds and unregisters, and shuffle and repeat modes live in shared preferences and are pushed
 * onto both the activity's and the service's playlist.
 */
package com.ElraRia;

import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;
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
 * The activity is its own click, item-click and context-menu listener, so the control bar and the
 * adapter rows all route back into onClick, onItemClick and onCreateItemContextMenu here. Most
 * state lives in fields read from several callbacks. The central rule is that audioService and
 * audioCacheService may be null at any moment until their connections report in, which is why
 * nearly every use of them is guarded.
 */
public class Audio119439 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Preference key for the first fully visible row, kept in this activity's own preferences from
     * getPreferences rather than the shared ones returned by getPrefs.
     */
    private static final String RECYCLER_VIEW_STATE = "listIndex";
    /**
     * Instance-state key for the item whose info was being fetched when the activity was torn
     * down; its presence on restore can make onCreate load the playlist with a max age of zero.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Instance-state key under which lastBadUrl, the stream whose info download last failed,
     * survives recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Combined by getAnalyticsEventName into one event name: "Audio" is lower-cased to "audio" and
     * the suffix gives "audio_event".
     */
    protected static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    protected static final String ANALYTICS_EVENT_SUFFIX = "_event";

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so
     * service events only reach the UI while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            int intExtra;

            // Only handle events related to the current playlist
            if (!isPlayingCurrentPlaylist()) return;

            // The state arrives as an enum constant name; valueOf turns it back and throws if the
            // extra is missing or names no PlaybackState constant.
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stringExtra);

                // Now update the UI based on the state
                switch (newState) {
                    // A new track is being prepared: the title comes from the service, blinking
                    // stops and the position is reset to zero, since the previous track's time no
                    // longer applies.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Pause is shown from the moment preparation starts, before any audio is
                        // heard.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws the whole bar, which also schedules the one-second
                    // progressUpdater, and ends any blinking left over from a pause.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    // Paused keeps the play button and makes the current-time label flash through
                    // the blinker until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // onStop sets seekBar to null, so a Stopped event arriving afterwards looks
                    // the bar up again before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it holds something other than the
                        // no-track placeholder, so a placeholder already on screen stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter rebinds them against the new
                // playback state; recyclerView is set in onCreate, before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the bar's progress and the formatted time; without
                // a seek bar the whole event is dropped, label included.
                if (seekBar != null) {
                    intExtra = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormatter.format(intExtra));
                }

            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track placeholder. A non-empty text while
                // the service is stopped is blanked, except when the placeholder is already shown,
                // in which case the received text replaces it.
                stringExtra = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                }
                setTrackTitle(stringExtra);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; an error broadcast without a message
                // changes nothing.
                stringExtra = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
    /**
     * Handles replies from the playlist manager service started by loadPlaylist, expandPlaylist
     * and savePlaylist. The playlist never travels in the broadcast; it is read from the manager's
     * static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            PlaylistStatus status;

            if ("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced, because isSamePlaylist afterwards
                // would compare against the new object. It is also true when the service has no
                // playlist yet, so a freshly bound, empty service adopts the loaded list.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read first so the loaded playlist takes the user's present
                // shuffle and repeat choices instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static field rather than in the
                // intent.
                Playlist p = Audio119439_PlaylistManager.getCurrentPlaylist();

                // A broadcast with no published playlist leaves the screen as it was.
                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service, carrying over the playing index and state
                    // when the service plays the same playlist, then rebinds the rows to it.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back with the current modes applied, through the same
                    // static handoff.
                    savePlaylist();

                    // playingCurrent already implies a non-null service; the service's
                    // startPosition is reset to zero along with the new list.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // After a reload, a paused service would otherwise show a steady time label,
                    // so the blinker is restarted.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is rebuilt from the resource arrays; the
                // manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded list, minus savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio119439_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is removed whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119439.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; only a failed expansion needs handling here,
                // by removing the spinner expandPlaylist showed.
                stringExtra = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with what the service is playing. It is created and executed each time the cache service
     * connects and cancelled in onStop. The activity field must be set before execute because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119439 activity;
        @Override
        protected final Object doInBackground (Object[] params) {
            // The playlist and service are read once at the start, so a later swap of those fields
            // does not affect a pass already running.
            Playlist p = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            // Without a bound cache service there is nothing to reconcile and the pass reports no
            // change.
            if (p != null && activity.audioCacheService != null) {
                boolean startDownloads = false;
                int count = 0;
                int i;
                AudioItem audioItem = null;
                String fromUri = null;
                CacheItem cacheItem = null;
                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                AudioItem currentItem = AudioItem.empty();

                // The download check is taken once per pass, not per item.
                startDownloads = NetworkState.isDownloadAllowed();
                // With a service the pass also rewrites playing, streaming and paused states and
                // starts queued downloads; without one, the else branch below only checks files.
                if (audioService != null) {
                    boolean isCurrentPlaylist = p.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = p.size();
                    // Cancellation is checked per item, so a cancelled pass stops between items
                    // and leaves the rest untouched.
                    for (i = 0; i < count && !isCancelled(); i = i + 1) {
                        audioItem = p.getItem(i);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            // Only items that have a downloaded record in the cache are compared
                            // with the disk.
                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    // A record flagged downloaded loses the flag when its file is
                                    // gone.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not flagged as cached is settled either
                                    // way: the flag is set when its file exists, or the state
                                    // drops back to NONE when it does not. Both outcomes mark the
                                    // pass as changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemCached(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state used for the next checks is taken from the record
                                // fetched above.
                                cacheState = cacheItem.state;
                                // Queued items start downloading only when the network check
                                // allows it and the item is downloadable and not a live stream; a
                                // queued live stream stays queued.
                                if (startDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track, or whose playlist the service is
                                    // not playing, is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service even when it has no
                            // downloaded record: playing while streaming gives STREAMING, playing
                            // otherwise gives PLAYING, paused gives PAUSED, and any other state
                            // leaves the record alone. Each such write marks the pass as changed,
                            // so rows are redrawn after every pass while a track plays or is
                            // paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: stale cached flags are cleared
                    // and DOWNLOADED records are flagged or reset, with no status rewrites and no
                    // queued downloads.
                    count = p.size();
                    for (i = 0; i < count && !isCancelled(); i = i + 1) {
                        audioItem = p.getItem(i);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (p != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Returned as a boxed Boolean through the raw AsyncTask signature; onPostExecute casts
            // it back.
            return changed;
        }
        @Override
        final protected void onCancelled() {}
        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A pass cancelled by onStop skips the redraw; otherwise the adapter is refreshed only
            // when some record changed.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
    /**
     * Background colour for the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * The list this screen shows. It may be swapped for the service's copy of the same playlist on
     * connect, or for a newly loaded one, so the code compares playlists with isSamePlaylist
     * rather than by reference.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private CacheSyncTask cacheTask;
    /**
     * Texts shown by the track info dialog; they are saved in onSaveInstanceState and read back in
     * onCreate, so a dialog open across recreation shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown, cleared once a
     * result is shown, and saved with the instance state.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled by cancelling the progress dialog and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose info download last failed; volatile makes a write from any thread visible
     * to the UI thread that checks it.
     */
    volatile String lastBadUrl;
    /**
     * Last text passed to setTrackTitle, kept even when the view is absent, compared against the
     * no-track placeholder and saved with the instance state.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist the manager can expand; decides in
     * onCreate, onRestart and onStop whether the playlist goes through the manager at all.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors may replace these starting values once the theme or
     * swatch colours are known.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * Request code and row index of a pending set-sound request, kept across the asynchronous
     * permission flows; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Theme resource resolved once in onCreate, -1 until then; passed to ThemeResolver.getName for
     * the fallback share text.
     */
    int themeId = -1;
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tells onStop whether cacheConnection must be unbound and onStart whether to bind it.
     */
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker gives the time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so its posts run there; background callbacks
     * use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is up; saved so the dialog can be restored after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in the info dialog, captured on save and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Row to play once both the playlist and the service are ready, read from the launch intent;
     * -1 means none. Whichever of refreshAdapter or onServiceConnected runs with both available
     * first consumes it.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Connection to the playback service; bound in onStart and in playTrackAt, unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object is taken from the binder's reference; the result is checked for
            // null before each use below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Give the service our playlist if it has none, otherwise adopt its copy of the same playlist.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist receives this one, with autoplay off so
                // nothing starts on its own.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // For the same playlist the activity switches to the service's object, so both
                    // share one instance and its current index, and the rows are rebound to it.
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Relies on recyclerView from onCreate, which runs before onStart binds the
                    // service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(p);
                }
                // A track requested by the launch intent is played now that the service is here,
                // and the request is cleared so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service; each connect starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is selected before mergeAndDeleteCache is handed the per-activity
            // file name, and both happen before the sync pass reads any record.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119439_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119439.this;
            // execute runs doInBackground off the main thread and onPostExecute back on it.
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected (ComponentName arg0) {
            // Cleared so the next onStart binds the cache service again.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, which makes the time
     * flash while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue: updates bar and label from the service position, then
     * reschedules itself one second later only while the service plays, so it stops by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00"; the bar is still handed -1, which a
                    // ProgressBar clamps to its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * False with no cache service or a null or empty name; otherwise true only when a file exists
     * at the path the service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping its current track and state when
    // the service already plays the same playlist.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no playlist, the
        // new one is handed over directly with no index or state carried.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                // When the service's playlist matches the one this activity held, the index search
                // is skipped and only the playback state is copied. A service playing some other
                // playlist keeps it untouched.
                if (!p.matches(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the new list holds the item
                    // being played at that index. Otherwise the item is looked up in the new list, first as an
                    // item and then by uri. For example, if the playing item now sits at row 7 of
                    // the new list, its current index becomes 7.
                    int oldCurrentTrack = p.getCurrentIndex();
                    if (oldCurrentTrack == -1 ||
                            !newPlaylist.isValidIndex(oldCurrentTrack) || !AudioItem.areSame(newPlaylist.getItem(oldCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldCurrentTrack = newPlaylist.indexOf(currentItem);
                            if (oldCurrentTrack == -1) {
                                oldCurrentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldCurrentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldCurrentTrack)) {
                        newPlaylist.setCurrentIndex(oldCurrentTrack);
                    }
                }
                // The new list takes the service's playback state, so rows and later saves reflect
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            // As with every hand-over in this activity, the service's startPosition is reset to
            // zero.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the label up on first use and skips the update when the layout has no such view.
     */
    private void setCurrentTimeText (String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText (String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Leaves the label visible after stopping, because the blinker may have stopped on its hidden
     * phase; nothing happens until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows pause only when asked to and the service plays this screen's playlist; otherwise play
     * is shown. For example, while the service plays another playlist, passing true still shows
     * the play button.
     */
    private void updatePlayPauseButtons (boolean visible) {
        boolean show = false;
        if (!(!visible || !isPlayingCurrentPlaylist())) {
            show = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps RingtoneManager's type constants (ringtone 1, notification 2, alarm 4) to a label for
     * messages; any other value throws.
     */
    private String getSoundTypeName (int j) {
        String s;
        switch (j) {
            case 1:
                s = getString(R.string.ringtone);
                break;
            case 2:
                s = getString(R.string.notification_sound);
                break;
            case 4:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(j)));
        }
        return s;
    }

    /**
     * Second step of setting a sound, after write-settings access: checks the storage permission
     * and, once granted, starts the job. The request code and row are stored first because the
     * reply can come back later through onRequestPermissionsResult or the rationale dialog.
     */
    private void setSoundWithPermission (int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the system suggests an explanation, so the dialog asks
            // first and only its positive button requests the permission; a negative click or a
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show why the app needs access to external storage.
                showPermissionRationale(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user wants to give your app what it asks for.
                                ActivityCompat.requestPermissions(Audio119439.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                // Just request permission -- don't explain further.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already granted: request codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types, and the pending request is cleared at once since no
            // reply will come.
            switch (requestCode) {
                case 1: // Ringtone
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }
    /**
     * Creates the adapter on first use and afterwards only points it at the current playlist, then
     * scrolls to the saved row. A pending autoplay runs only when the service is stopped, or
     * paused on a different playlist, so a track the user is playing is not interrupted. For
     * example, with autoPlayTrack 3 and a stopped service row 3 starts; autoPlayTrack is cleared
     * even when playback was skipped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as its click and context-menu listeners, plus the
            // row layout for this screen.
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio119439);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // The saved row is restored on every refresh, so a reloaded list reopens where the user
        // was.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * Preferences under one fixed name, holding the shuffle and repeat modes read by
     * getShuffleMode and getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first completely visible row together with the playlist's playback state and
     * current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = 0;
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully shown,
            // which is saved as 0.
            if (firstVisibleItem != RecyclerView.NO_POSITION) i = firstVisibleItem;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(RECYCLER_VIEW_STATE, i); // Save current position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        int i;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            i = settings.getInt(RECYCLER_VIEW_STATE, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Returns SEQUENTIAL when nothing is stored and null only when no preferences object is
     * available; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();
        String mode;

        if (preferences != null) {
            mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        return result;
    }

    /**
     * Sets the mode on the activity's playlist and reshuffles it, then on the service's playlist,
     * reshuffling that copy only when there is no activity playlist or its order differs from the
     * activity's. The mode is then persisted, the indicator redrawn, and a toast shown when a
     * message is given.
     */
    @SuppressLint("ApplySharedPref")
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit(); // Editor must apply synchronously
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Returns OFF when nothing is stored and null only when no preferences object is available; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();
        String mode;

        if (preferences != null) {
            mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        return result;
    }

    /**
     * The service gets the mode through its setter while the activity's playlist has the field set
     * directly; the mode is then saved, the indicator redrawn and an optional toast shown.
     */
    @SuppressLint("ApplySharedPref")
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit(); // Editor must apply synchronously
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The saved preference wins. loadSavedShuffleMode returns a value whenever preferences exist,
     * so the fallbacks to the playlist, then the service, then SEQUENTIAL apply only when they do
     * not.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null){
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same rule as getShuffleMode: the saved repeat mode wins, and the playlist, service and OFF
     * fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null){
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The intent carries only the file name, so the playlist reaches the manager through its
     * static current playlist, set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119439.PlaylistManager.action.SAVE", null, this, Audio119439_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119439_playlist.json");
        Audio119439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays named in the extras. A
     * placeholder playlist with the fixed id, current modes and owner class is published first as
     * the current playlist, and the manager is told to save the result to the same JSON file. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119439.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio119439_PlaylistManager.class);
        // The builder gets the same fixed playlist id that onCreate uses for a directly built
        // list.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id      = "Audio119439/playlist_102";
        pe.source          = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode     = getShuffleMode();
        pe.repeatMode      = getRepeatMode();
        pe.ownerClassName  = getClass().getName();

        Audio119439_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119439_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119439_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119439_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119439_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119439_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshProgress();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and for ringtones a device with telephony; each failure shows a toast and stops. The job
     * itself goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtone (int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields no item and the selected-item error toast.
                AudioItem itm = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (itm != null) {
                    if (itm.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone needs telephony; notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", itm);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A menuColor of -1 means no swatch colour, so the primary colour comes from the toolbar
     * theme's primary text colour, and stays unchanged if that theme attribute does not resolve.
     * The indicator colour starts equal to the primary colour and becomes the theme's secondary
     * text colour when the theme resolves. Transport buttons and labels get the primary tint, and
     * the shuffle and repeat indicators the indicator tint, which the indicator methods switch to
     * the primary tint for an active mode.
     */
    private void applyThemeColors(int menuColor) {
        // Without a color from the toolbar swatch, take it from the toolbar theme.
        if (menuColor == -1) {
            int i = ThemeUtils.resolveResourceId(this, com.ElraRia.R.attr.toolbar_theme);
            if (i != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            primaryColor = menuColor;
        }
        indicatorColor = primaryColor;
        int i = ThemeUtils.resolveResourceId(this, com.ElraRia.R.attr.toolbar_theme);
        if (i != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    i), primaryColor);
        }
        ImageView imageView = findViewById(com.ElraRia.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.ElraRia.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(com.ElraRia.R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        label = findViewById(com.ElraRia.R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        imageView = findViewById(com.ElraRia.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.ElraRia.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.ElraRia.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(com.ElraRia.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(com.ElraRia.R.id.time_total);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // Created lazily with empty text; the message is set on each call.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    /**
     * Active shuffle keeps the current drawable and only takes the primary tint; the sequential
     * and default cases restore the shuffle icon with the indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = findViewById(com.ElraRia.R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode)  {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the plain repeat icon with the indicator tint; one track swaps to the repeat-one
     * icon and all tracks keeps the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = findViewById(com.ElraRia.R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, com.ElraRia.R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(com.ElraRia.R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds under the
     * max-age extra; the outcome comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent("com.ElraRia.Audio119439.PlaylistManager.action.LOAD", null, this, Audio119439_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119439_playlist.json"); // get this one if it exists
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is not found, so saved state and the placeholder
     * checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Redraws the control bar from the service. When the service is missing or plays another
     * playlist, the bar is disabled and everything reset to zero and the placeholder. Otherwise
     * the bar is scaled to the track duration, position and times are filled in, progressUpdater
     * is scheduled while playing, and the drag listener is attached.
     */
    private void updatePlaybackUi() {
        boolean hide = false;

        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) hide = true;
            if (hide) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions reported by the
                    // service map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown or it is the
                    // placeholder, so a now-playing or error text already on screen is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText((totalDuration != -1) ? TimeFormatter.format( totalDuration) :
                            "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each redraw.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }

        }
    }

    /**
     * Returns true when no TelephonyManager is available, and otherwise only when the device
     * reports a phone type.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Don't set ringtone menu item if running on a Wifi only tablet
        return manager == null || manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The check most UI updates rely on: false when the service or the playlist is absent, or when
     * the service holds a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the row as current, then fetches the item through the adapter; without an adapter item
     * or a service nothing starts. The service gets this playlist and a play intent with the row
     * index, and the same intent is used to bind when the service is not bound; otherwise the bar
     * is redrawn at once. For example, tapping row 2 sends TRACK_INDEX 2.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        AudioItem audioItem = null;
        Intent intent;

        // The index is set first, so the playlist handed to the service already has that row
        // current.
        if (playlist != null) playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) audioItem = (AudioItem) adapter.getItem(index);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // The play action string and target class both come from the bound service object.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // While unbound, the play intent doubles as the bind intent.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Before API level 23 there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasSetSound = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasSetSound = Settings.System.canWrite(this);
        }
        return hasSetSound;
    }

    /**
     * First step when write-settings access is missing: stores the request, explains in a dialog,
     * and on yes opens the system screen for this package; the outcome arrives in onActivityResult
     * under REQUEST_CODE_FOR_SET_SOUND_PERMISSION.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        // Show why the app needs to modify system settings.
        showPermissionRationale(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {
            @Override
            public final void onClick (DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user wants to give your app what it asks for.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, REQUEST_CODE_FOR_SET_SOUND_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel (DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale (String explanation, DialogInterface.OnClickListener onYesClick, DialogInterface.OnCancelListener onCancel) {
        final Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation)
                .setPositiveButton(android.R.string.yes, onYesClick)
                .setNegativeButton(android.R.string.no, onYesClick)
                .setOnCancelListener(onCancel)
                .create();
        alertDialog.show();
    }

    /**
     * Called when a stream info download ends, or directly with an empty result. The fetch fields
     * are cleared at once, and the dialog work is posted to the main thread, where the progress
     * dialog is removed and the info dialog shown. With a non-empty result the title gains the
     * current song after a blank line, so "Radio" with song "Tune" gives "Radio", two line
     * separators, then "Tune", and the listener, peak, maximum and bitrate figures are joined one
     * per line.
     */
    private void showTrackInfo (final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    trackInfoTitle = "";
                    trackInfoShoutcast = "";
                    // The platform line separator joins every line of the texts built here.
                    String lineSeparator = System.getProperty("line.separator");
                    if (result != null && result != DownloadResult.empty()) {
                        String title = item.title;
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // A status of 0 is shown as offline, and any other value as online.
                        String status = getString((result.status != 0) ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        String shoutcastMetadata = status + lineSeparator + currentListeners + lineSeparator +
                                peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
                        trackInfoShoutcast = shoutcastMetadata;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }

    }

    /**
     * False for a null URL or one equal to the last failed URL; used to skip a download that
     * already failed.
     */
    private boolean isDifferentFromLastUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds share text for an item. With no title the URI is used; otherwise the title is
     * followed by whichever of album, artist and year exist, comma separated in parentheses, and
     * remote items append their URI. For example title "Song", album "A" and year "1999" without
     * artist give "Song (A, 1999)". The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) text += ", " + artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Shows an indeterminate ProgressBar in place of the refresh icon, or records the wish in
     * progressWhenReady when the menu has not been built yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else { // Postpone action until menu item is ready
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Called by the base activity to install the layout that holds the recycler, the controls stub
     * and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs when the system write-settings screen returns. If access is now granted and a request
     * is still pending, the flow continues to the storage permission step; otherwise the pending
     * request is dropped. Every request code is also passed to the base class.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FOR_SET_SOUND_PERMISSION) {
            if (canWriteSettings()) {
                // Both the request code and the row must still be set; a flow already cleared by a
                // cancel stops here.
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any playlist reaches refreshAdapter, and saved state is read
     * before deciding how old a cached playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View controlsView;
        ViewStub stub;
        int i;
        View.OnClickListener onClickListener;
        boolean savedTrackInfo = false;
        // LocalBroadcastManager keeps these broadcasts inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119439_activity_title);

        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            controlsView = stub.inflate();
            if (controlsView == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        onClickListener = this;
        i = R.id.prev;
        controlsView = findViewById(i);
        if (controlsView != null) {
            controlsView.setOnClickListener(onClickListener);
        }
        controlsView = findViewById(R.id.next);
        if (controlsView != null) {
            controlsView.setOnClickListener(onClickListener);
        }
        controlsView = findViewById(R.id.indicator_shuffle);
        if (controlsView != null) {
            controlsView.setOnClickListener(onClickListener);
        }
        controlsView = findViewById(R.id.indicator_repeat);
        if (controlsView != null) {
            controlsView.setOnClickListener(onClickListener);
        }
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) themeId = ThemeResolver.resolve(this);
        // Restores the track info dialog state, the last failed URL, the title and the refresh
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved fetch in progress means the info flow is resuming, which forces a fresh
            // playlist load below.
            if (trackInfoItem != null) savedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The autoplay row is read only on a fresh launch, so a recreated activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file, and any
        // other is built right here from the resource arrays and shown at once. While the manager
        // is busy only the flags are set, plus the spinner when it is expanding, since its
        // broadcast will deliver the list.
        if (!Audio119439_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119439_track_types, R.array.Audio119439_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of zero is passed while track info is shown or being fetched,
                // otherwise one day (86400000 ms).
                loadPlaylist(showingTrackInfo || savedTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist directly from the bundled resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio119439/playlist_102";
                // fromResources reads the file, title, description and type arrays for this
                // screen.
                pe = pe.fromResources(this,
                        R.array.Audio119439_track_files,
                        R.array.Audio119439_track_titles,
                        R.array.Audio119439_track_descriptions,
                        R.array.Audio119439_track_types);
                pe.source         = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode    = getShuffleMode();
                pe.repeatMode     = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                Playlist p = pe.build();
                playlist = p;
                // The directly built list is shown at once; no manager broadcast follows for it.
                refreshAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; only a fresh launch
            // computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119439_track_types, R.array.Audio119439_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119439_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is requested into the contentAdLayout container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.ElraRia.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current display rotation is recorded at creation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null){
            displayRotation = display.getRotation();
        }
        // Theme colours are applied now, before any toolbar swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs shown with showDialog; their content is filled in by onPrepareDialog
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets its item and
                // removes the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG_ID:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                // Either closing path clears showingTrackInfo, so state saving
                                // stops carrying the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or for the progress dialog starts the fetch
     * for trackInfoItem. Live streams use Downloader unless their URL failed before, assets are
     * read through a file descriptor, and anything else goes to RemoteInfoTask, each reporting
     * back through a listener that opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;
        // The info dialog is filled only while showingTrackInfo is set.
        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo) {
            if (trackInfoView != null) {
                text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the no-title string.
                    text.setText(((trackInfoTitle == null || trackInfoTitle.length() <= 0) == true ? getString(R.string.track_has_no_title) : trackInfoTitle));
                }
                // Each section follows one rule: heading, divider and text are shown together when
                // the text is non-empty and all hidden otherwise.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // saved offset can be reached.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // We were shown in response to a long click event.
            final AudioItem item = trackInfoItem;
            // Without an item, the progress dialog is removed with a toast.
            if (item != null) {
                // Live streams get server statistics from Downloader rather than file tags.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastUrl(item.uri)) {
                        trackInfoItem = item;

                        Downloader.DownloadListener dpl = new Downloader.DownloadListener() {
                            @Override
                            public final void onDownloaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                            @Override
                            public final void onError(String url, int code) {
                                // Remembered so the next request for this stream skips the
                                // download; it is also saved with the instance state. The
                                // info follows with onDownloaded(null).
                                lastBadUrl = item.uri;
                            }
                        };

                        // The task is kept in trackInfoTask so a cancel of the progress dialog or
                        // onDestroy can stop it.
                        Downloader task = new Downloader(dpl);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A URL that failed before is not downloaded again; the dialog opens with
                        // the item's own title and description.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Shared by the asset and remote readers; it closes the progress dialog and
                    // opens the info dialog with the tags found.
                    TrackInfoListener downloadProgressListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Without tags (null) the artist, album and year stay empty.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    if (item.isAsset()) { // Local file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(downloadProgressListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            // Asset paths are relative to the playlist folder when one is set;
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String fileName = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            // openFd works only for assets stored uncompressed; a failure lands in
                            // the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears, posted to
                            // the main thread with an empty result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their URI by RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(downloadProgressListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // a toast explains it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(Audio119439.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Dispatches the control bar. Play sends the current index, or 0 without a playlist. Previous
     * and next go to the service only while it plays this playlist; otherwise they just move this
     * list's current index and redraw the rows. The shuffle indicator toggles, and the repeat
     * indicator cycles off, one track, all tracks and back to off.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Playing from the bar makes this list the service's playlist, replacing any
                    // other it held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle leads back to
                // sequential.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the row position, which onContextItemSelected reads back: 1 ringtone, 2 notification, 3
     * alarm, 4 share and 6 track info. Nothing is added for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Offer the ringtone option only on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Decodes the group id as the action and the item id as the row. Some cases act at once,
     * others only build an intent that is started after the switch; unknown groups and an item id
     * of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no row, so the base class handles it.
        if (index != -1) {
            boolean result = false;
            Intent intent = null;

            switch (item.getGroupId()) {
                case 1: // Ringtone
                    // Write-settings access is checked first; only with it does the flow continue
                    // to the storage permission in setSoundWithPermission.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_FOR_RINGTONE_WRITE_INFORMATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE_WRITE_INFORMATION, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_WRITE_INFORMATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_WRITE_INFORMATION, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_FOR_ALARM_WRITE_INFORMATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM_WRITE_INFORMATION, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        String description = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // Share text comes from describeItem, with the theme name as a
                                // fallback when it is empty.
                                description = describeItem(audioItem);
                                if (description.length() == 0) description = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The share sheet opens only when an intent was built; every other path
                        // has shown its toast.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // trackInfoItem to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    // Fall through
                case 15: // Play
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop only apply to the row the service is on in this same
                    // playlist; otherwise no intent is built and nothing is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    break;
                case 18: // Rewind to start
                    // Rewinding the playing row seeks the service to zero and resets the cached
                    // position; any other row only has its cached position reset, and only with a
                    // cache service. Rows are redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        result = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(index), 0);
                            }
                            result = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(index), 0);
                            result = true;
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Without a bound cache service a delete intent is built and started
                            // after the switch.
                            if (audioCacheService == null) {
                                intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Live streams and non-downloadable items are ignored. Without a bound
                        // cache service the download is requested through an intent with autoplay
                        // off.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Separate request codes come from IdGenerator because
                                // PendingIntents that differ only in extras count as the same one;
                                // one code wraps the playlist load intent and the other the play
                                // intent.
                                int code = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // The play intent carries the track index, playlist id, the
                                // manager's preferences name, the title when present and a pending
                                // load intent, and is itself wrapped in a PendingIntent handed to
                                // the downloader.
                                Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio119439_PlaylistManager.getPreferencesName());
                                // The title extra is added only when non-empty.
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio119439_PlaylistManager.createLoadIntent(this, "Audio119439_playlist.json");
                                playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
                                // Without a PendingIntent nothing is downloaded and a toast
                                // reports that the service cannot start.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        // The pending play intent travels with the download,
                                        // either in a direct call or inside a start intent with
                                        // AUTOPLAY true.
                                        audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups skip the shared intent start below.
                    return super.onContextItemSelected(item);
            }

            // Intents built by the pause, stop, delete and download cases are started here, once.
            if (intent != null) startService(intent);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A primary swatch of -1 leaves the control bar colour alone; the menu swatch is passed on,
     * where -1 means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int primarySwatch, int menuSwatch) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(menuSwatch);
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar or removes it, and keeps the
     * refresh item only when needRefreshAction is set, showing a spinner that was requested before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.ElraRia.R.menu.audio_list_options_menu, menu);
        // The share item is shown as an always-visible toolbar action with the share icon.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(com.ElraRia.R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(com.ElraRia.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ElraRia.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ElraRia.R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ElraRia.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ticks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share describes what the service plays, or this list's current item, falling back to the
     * theme name. Refresh saves the list position before expanding again. The shuffle entries
     * leave result false so the base class also sees them, and the repeat entries count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // With a track loaded, the text is the service's now-playing text unless it is the
                // placeholder, followed by the URI for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the list's current item is described, when there is
                    // one.
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                String description = nowPlaying;
                if (description.length() == 0) description = getString(R.string.listening_to,
                        ThemeResolver.getName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so restoreListPosition returns to it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                String analyticsEventName = getAnalyticsEventName();
                String activityTitleForAnalytics = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                // This entry only reports by toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                result = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                result = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null){
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the playback service once, guarded by bindRequested, and the cache service, registers
     * the three local receivers with their actions, then draws the bar from whatever state is
     * already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, which onStop
        // restores, so repeated starts register each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119439.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Drawn with what is known now; the service connection redraws again when it arrives.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playback state on every pause so they survive the screen
        // closing.
        saveListPosition();
        retainingInstance = false;
    }
    /**
     * On return from the background an expandable playlist is refreshed according to the manager's
     * status: expanded again if it was expanded, reloaded with a one-day max age if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus playlistStatus =
                    Audio119439_PlaylistManager.getStatus(this);

            // Any other status leaves the current list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the cache pass, unbinds both
     * services, unregisters the receivers and drops the cached views so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so the two writes
        // do not overlap.
        if (playlistExpandable && !Audio119439_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled before the cache service is unbound, since the pass reads
        // that service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These view fields are dropped so the next start finds fresh views.
        trackTitleView = null;
        seekBar = null;

        // Make sure refresh button doesn't still have a progress wheel
        hideRefreshProgress();
    }
    /**
     * Cancels any info fetch and drops the service reference and the blinker before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // With the reference gone, later callbacks see no service.
        audioService = null;
        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Saves the info dialog content and its scroll offset, the fetch in progress, the last failed
     * URL, the refresh flags and the title; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while one is pending; onCreate uses its presence to resume
        // the info flow.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }
    /**
     * Replies to the storage permission request. Codes 1 to 3 start the job for the stored row
     * when granted, and a refusal does nothing more. The pending request is cleared in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE_WRITE_INFORMATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_FOR_NOTIFICATION_WRITE_INFORMATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_FOR_ALARM_WRITE_INFORMATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }


    /**
     * Requests the content ad again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.ElraRia.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3, which
     * also match the ringtone, notification and alarm cases in setSoundWithPermission.
     */
    private final static int REQUEST_CODE_FOR_SET_SOUND_PERMISSION = 50;
    private final static int PERMISSIONS_REQUEST_FOR_RINGTONE_WRITE_INFORMATION = 1;
    private final static int PERMISSIONS_REQUEST_FOR_NOTIFICATION_WRITE_INFORMATION = 2;
    private final static int PERMISSIONS_REQUEST_FOR_ALARM_WRITE_INFORMATION = 3;
    /**
     * Dialog ids are not permission codes, so sharing the value 3 with the alarm request code does
     * not clash.
     */
    private final static int GET_TRACK_INFO_DIALOG_ID = 3;
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private static final boolean RING_MENU_ENABLED = false;
}
