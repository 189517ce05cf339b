/*
 * Runs a screen that lists one fixed audio playlist, drives playback through a bound AudioService,
 * and offers per-track actions such as caching, sharing, track info and setting a track as
 * ringtone, notification or alarm sound. onStart binds the audio and cache services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them again. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded, expanded and saved
 * by Audio119448_PlaylistManager, whose results come back as broadcasts that replace the playlist
 * field and refresh the adapter. Playback commands go to the service as intents, while the
 * controls follow its state through broadcasts, a one-second progress poll and a blinking time
 * label while paused. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the local and the service playlist.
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

public class Audio119448 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*** SETTINGS  ************************************************************************/

    int themeId = -1;

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Sound group waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing waits. It is set together with pendingTrackIndex before any prompt, and both go back
     * to -1 when the prompt is refused, cancelled or answered.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting on the permission step; onActivityResult and
     * onRequestPermissionsResult read it when the user comes back from the prompt.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate; every receiver here is registered and unregistered through it, so the
     * service broadcasts they listen for stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /*** TRACK INFO  ***********************************************************************/

    // Task that gets the information shown in the track info dialog.
    TrackInfoTask infoTask;
    /**
     * Dialog id of the progress dialog shown while track info is fetched; the finished info
     * appears in dialog id 2. Showing this id is what starts the fetch, from onPrepareDialog.
     */
    private static final int ACTION_TRACK_INFO = 3;

    // URI of the last live stream whose status could not be read; it is not requested again.
    volatile String lastBadUrl;

    // The item whose track info is being fetched.
    AudioItem pendingItem;

    // Contents of the track info dialog.
    String trackInfoTitle, trackInfoShoutcast, trackInfoDescription;
    String trackInfoArtist, trackInfoAlbum, trackInfoYear;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState while that
     * dialog shows and applied again after recreation; each newly fetched track resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * True while dialog 2 should be visible; its OK button and cancel clear it. It is saved across
     * recreation and also changes the max age onCreate passes to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Inflated layout of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position; null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; used to
     * run dialog changes after the current callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // The auto play index, -1 for no auto play
    private int autoPlayIndex = -1;

    /**
     * Asks for track 0 to be played once both the service and the playlist are ready; onCreate
     * clears it and every auto play attempt clears it again.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /*** PLAYLIST  ***************************************************************************/

    private Playlist playlist;
    /**
     * Track list. The audio_main layout must contain R.id.recycler, because onCreate and several
     * handlers use this field without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved in onPause and before a refresh, and restored
     * after each adapter refresh.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;

    /**
     * True when the track arrays describe a playlist that Audio119448_PlaylistManager must expand.
     * It decides whether the playlist is loaded on create, saved on stop and reconsidered on
     * restart, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /*** STATE  ***************************************************************************/

    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then. Saved across recreation.
     */
    private boolean progressWhenReady;

    /*** SERVICE **************************************************************************/

    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared on unbind, so onStart does not send a second bind while
     * an earlier one has not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Bound audio service, null until onServiceConnected and cleared again in onDestroy; nearly
     * every control checks it before sending a command.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On connect the controls are refreshed first, the two playlists are reconciled next and auto
     * play runs last, so auto play works on the playlist the service will actually hold.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef; the null checks that follow cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused track of this playlist gets the blinking time, the same as the Paused
            // broadcast would give it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service already has a playlist and it is this playlist, use the
            // service's instance; otherwise give this playlist to the service.
            if (playlist != null && audioService != null) {
                // Example: the service already holds this playlist, so the activity switches to
                // the service's instance and the adapter shows it; if the service holds a null or
                // empty list, the activity's list is handed over; if it holds a different
                // non-empty list, neither side changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time the playlist is taken over or handed over here, the service's
                        // start position is set to 0 and its auto play turned off, as playTrackAt
                        // also does before sending a play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launch intent wins over the pending flag; both are cleared
                // once used, so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redraws the shuffle and repeat icons now that the service is known.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, which keeps onStop from unbinding this connection.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * Once connected, the cache service is switched to the shared cache file, the older
     * per-activity cache file is merged into it, and a CacheSyncTask starts to reconcile cache
     * entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119448_cache.dat");
            // A new task starts on every connect and onStop cancels it. The activity reference is
            // set before execute so doInBackground can read the playlist and both services.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119448.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /*** PLAYBACK CONTROLS  ***************************************************************/

    private boolean timeBlinkOn = false;

    // Blinks the current time while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each tick flips the time label between visible and invisible, with timeBlinkOn holding
        // the state for the next tick. Nothing happens until setCurrentTime has looked the label
        // up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying() is
     * true, so the loop ends by itself on pause or stop, and refreshPlaybackUi starts it again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Time label, found lazily by setCurrentTime; the blinker and stopTimeBlink do nothing with it
     * until then.
     */
    private TextView currentTimeView;

    /*** SYNC TASK ************************************************************************/

    private CacheSyncTask cacheTask;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /*** BUTTONS **************************************************************************/

    private TextView totalTimeView;
    /**
     * Title label, found lazily; onStop and playTrackAt set it to null so the next setTrackTitle
     * looks it up again.
     */
    private TextView trackTitleView;
    /**
     * refreshPlaybackUi looks the seek bar up again on every call and onStop drops it, so position
     * broadcasts arriving before the next refresh skip the bar.
     */
    private SeekBar seekBar;
    /**
     * Only one of the two buttons is visible at a time; updatePlayPauseButtons picks which.
     */
    private ImageButton playButton, pauseButton;

    /*** MENU STATE ***********************************************************************/

    private MenuItem refreshItem;
    /**
     * Tint for the main controls and text, replaced in applyToolbarColors.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive modes; applyToolbarColors sets
     * it to primaryColor and then to the toolbar theme's secondary text color when a theme is
     * found.
     */
    private int accentColor = 0xdfffffff;

    /*** NOTIFICATIONS ********************************************************************/

    private Toast toast = null;

    /*** NOW PLAYING **********************************************************************/

    // Menu configuration state
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each context menu entry is added only when its flag is set, and onContextItemSelected checks
     * the same flag again. All start true and none is reassigned in this class.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item appears in the options menu as an always-shown action or is
     * removed.
     */
    private boolean shareOptionEnabled = true;

    private static boolean sRestoreAllowed = true;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /*** IMPLEMENTED METHODS **************************************************************/

    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Populate context menu for selected item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry stores the track index as its item id and the action as its group id, which
        // is how onContextItemSelected recovers both: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share. An index outside the playlist adds no entries at all.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; see hasTelephonyRadio.
            if (ringtoneMenuEnabled && hasTelephonyRadio()) {
                menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called by the base class to set the layout; audio_main must hold the views onCreate looks
     * up, the music_controls stub, the recycler and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119448_activity_title);
    }

    /**
     * Item id is the track index from onCreateItemContextMenu and group id the action: 1 to 3 set
     * a sound, 4 shares, 6 shows info, 11 to 19 cache, play, pause, stop, reset the saved position
     * or delete. An id of -1 and unknown groups go to the superclass; handled groups return true
     * even when their checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean logEvent = false;
        Intent intent = null;
        switch (groupId) {
            // Setting a system sound needs WRITE_SETTINGS first. When it is missing, the settings
            // screen is offered and onActivityResult resumes with the stored group and index;
            // setTrackAsSound may then also ask for storage permission.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
            }
            break;
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
            }
            break;
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
            }
            break;
            // Shares text for the selected row, not for the track playing. When the built text is
            // empty the theme name fills the listening_to string instead.
            case 4: {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                    ThemeResolver.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Stores the item and shows dialog ACTION_TRACK_INFO; the fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case 6: {
                // TRACK INFO
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(ACTION_TRACK_INFO);
                    }
                }
            }
            break;
            // Only downloadable, non-live items can be cached. The play intent is wrapped in a
            // PendingIntent that goes with the download request, so it carries what playback needs
            // later: track index, player type 0, playlist id, manager prefix, title, and a
            // PendingIntent that loads the saved playlist file.
            case 11: {
                // CACHE AND PLAY
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, getService returns an existing PendingIntent whose intent
                        // matches apart from extras, and that one keeps its old extras, so a
                        // shared code would send the wrong track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio119448_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio119448_PlaylistManager.createLoadIntent(this, "Audio119448_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Playback starts through this intent once the download is done.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When the cache service is bound the download is queued on it directly;
                        // otherwise the same request goes out as an intent that starts the
                        // service, with AUTOPLAY true and the PendingIntent attached.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Download only, with AUTOPLAY false; through the bound service when there is one,
            // else by an intent that starts it.
            case 12: {
                // CACHE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                // CANCEL DOWNLOAD
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Both groups play the selected track through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(playlistIndex);
                logEvent = true;
            }
            break;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service holds; any other row is ignored.
            case 16: {
                // PAUSE
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                // STOP
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Sets the stored playback position of the row to 0. For the current track of the
            // service's playlist the service also seeks to 0. The list is redrawn only when a
            // position was actually reset, which needs the cache service or the current-track
            // case.
            case 18: {
                // CLEAR BOOKMARK
                if (audioService != null && playlist != null) {
                    boolean sync = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(playlistIndex), 0);
                        }
                        sync = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(playlistIndex), 0);
                        sync = true;
                    }
                    if (sync) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Removes the cached file; through the bound service when there is one, else by a
            // DELETE intent that starts it.
            case 19: {
                // DELETE
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Set only by the cache-and-play and play groups.
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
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

    /**
     * Request code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. The
     * grant is read again with canWriteSettings and resultCode is not used. On success the stored
     * request goes on through setTrackAsSound; without the grant it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from WRITE_SETTINGS activity...
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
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
     * Play hands the activity's playlist to the service and starts at its current index, or 0 with
     * no playlist. Previous and next go through the service only while it holds this playlist;
     * otherwise they just move the local current index and redraw the list without starting
     * playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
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
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // repeatMode enum cycle is OFF, ONE, ALL
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Sets up the controls and the list, restores saved state, then decides how the playlist is
     * obtained. Saved flags such as showingTrackInfo and a saved pendingItem are read before that
     * decision because they change the max age of the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119448_activity_title);

        // The controls come from a stub; if inflating it gives nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id
            .music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by updatePlayPauseButtons. Every lookup is
        // null-checked because the stub may not exist and then none of these views do.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id
                .play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id
                .pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id
            .prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id
            .next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id
            .indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id
            .indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unresolved; the resolved theme names the app in the share text fallbacks.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // Restores the track info dialog fields, the last failing stream URI, the title text and
        // the menu flags. A saved pendingItem means a fetch was running when the activity went
        // away, and gettingTrackInfo records that for the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent is read only on a fresh start, so a recreated activity does not auto
        // play again; AutoPlayTrack defaults to -1, meaning none.
        Intent launcherIntent = getIntent();
        if (launcherIntent != null && savedInstanceState == null) {
            autoPlayIndex = launcherIntent.getIntExtra("AutoPlayTrack", -1);
            launcherIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: with the manager idle and an expandable playlist, a fresh start asks for the
        // saved playlist if it is at most 86400000 ms (24 hours) old, and the result arrives as a
        // broadcast. A non-expandable playlist is built at once from the four resource arrays and
        // shown. While the manager is loading or expanding, nothing new is requested and only an
        // expansion restarts the spinner.
        autoPlayPending = false;
        if (!Audio119448_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio119448_track_types,
                R.array.Audio119448_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Don't reload playlist when restoring track info dialog.
                    maxAgeMillisecs = 0L;
                }
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                // The same id, source, modes and owner class are set in expandPlaylist, so both
                // paths describe the playlist with the same identity fields.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119448/playlist_118";
                builder = builder.fromResources(this,
                    R.array.Audio119448_track_files,
                    R.array.Audio119448_track_titles,
                    R.array.Audio119448_track_descriptions,
                    R.array.Audio119448_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Only modify if this is a fresh start, not if we are restoring.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119448_track_types,
                    R.array.Audio119448_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119448_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager)getSystemService(
            WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no title color yet, so the toolbar theme's text color is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog fills them on every
     * show. The progress dialog is removed after each fetch, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog can fill the same view on each show.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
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
        }
        case ACTION_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch task, forgets the item and removes the dialog so it is
            // built afresh next time.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(ACTION_TRACK_INFO);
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

    /**
     * Share becomes an always-visible action or is removed. The refresh item is kept only when the
     * playlist can be refreshed; its reference is stored so startRefreshAnimation can put a
     * spinner in it, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Go to current track only shows a toast. Refresh saves the list position first, because the
     * expansion ends in refreshAdapter, which restores that position. The shuffle items leave
     * handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        // With a track in the service, the text is its now-playing text (skipped when it equals
        // no_track) plus the URI of a remote item; otherwise it is built from the playlist's
        // current item. Example: now-playing text "Song" on a remote item gives
        // listening_to("Song"), a space and the URI. Empty text falls back to the theme name.
        case R.id.share: {
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    ThemeResolver.getName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }
        break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        }
        break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }
        break;
        // Stop counts as handled even without a service.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, and each optional section, artist, album,
     * year, stream status and description, shows its heading, divider and text only for a
     * non-empty value. Dialog ACTION_TRACK_INFO starts a fetch for pendingItem each time it is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Posted because the new description has not been laid out yet;
                            // ScrollView clamps scrollTo to the current content height, so
                            // scrolling now could stop short.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        // Live streams ask the stream server for its status, assets are read from the app's
        // packaged assets, and every other item is read remotely; each path ends in showTrackInfo
        // or in onTrackInfo below.
        case ACTION_TRACK_INFO: {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last status fetch gave nothing is not asked again.
                    // lastBadUrl holds only the most recent failing URI, so a second failing
                    // stream replaces the first and the first will be tried again.
                    if (isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // The failure then arrives as a null result.
                            }

                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // A null or empty result stores this URI as the last bad one; the
                                // dialog is shown either way.
                                if (result == null || result == DownloadResult.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        // infoTask keeps the running task so a cancel or onDestroy can stop it.
                        Downloader task = new Downloader(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // Don't make repeated requests to the same unresponsive server.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                // The listener fills the dialog from the tags read from the file; the stream
                // status section stays empty.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        // Dialog ACTION_TRACK_INFO goes before dialog 2 shows. Without tags (null) the artist, album and year
                        // are cleared.
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(ACTION_TRACK_INFO);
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
                // Asset paths are prefixed by the playlist folder when it is set. Example: folder
                // "audio" and URI "a.mp3" open "audio/a.mp3"; no folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try {
                        String fromUri = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder)
                            ? audioFolder + "/" + fromUri : fromUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is read from its URI.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the progress dialog is closed and a failure toast shown; the
            // post makes removeDialog run after this callback returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(ACTION_TRACK_INFO);
                        Toast.makeText(Audio119448.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem selectedItem = submenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound groups passed by setTrackAsSound, and the track index comes
        // from pendingTrackIndex. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

    /**
     * Only an expandable playlist is reconsidered on return from the stopped state: an EXPANDED
     * status runs the expansion again, a SAVED status reloads the saved file if it is at most 24
     * hours old, and any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119448_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while dialog 2 shows; otherwise no offset is saved and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with at most one request in flight, binds the cache service, and
     * registers receivers for playback updates, ringtone results and playlist manager results.
     * refreshPlaybackUi then runs with whatever the audioService field holds at that moment.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel in the binding intent.
            Intent intent = new Intent(
                "com.ElraRia.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE",
                0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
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
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services and unregisters the receivers. Lazily found views are
     * dropped so the next start looks them up again, and the blink and refresh spinner are
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119448_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no color: the music controls keep their background and only the text
     * and icon tints are refreshed.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(
                R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Example: titleColor -1 with a toolbar theme takes that theme's primary text color, and any
     * other titleColor is used as it is. The play, pause, previous and next icons and the labels
     * take primaryColor, while the shuffle and repeat indicators take accentColor.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = titleColor;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The theme's secondary text color is asked for with primaryColor passed in; without a
            // toolbar theme accentColor stays equal to primaryColor.
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id
            .play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id
            .pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id
            .track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id
            .time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id
            .prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id
            .next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id
            .indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id
            .indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id
            .time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Build the "listening to" text for a given audio item.
     * @param audioItem either the active item or a selected item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; only
        // album "B" gives "Song (B)". A remote item adds a space and its URI. Without a title the
        // URI alone is used, and with neither an empty title goes into listening_to.
        String title = "";
        if (audioItem != null) {
            String basicTitle = audioItem.title;
            if (basicTitle != null && basicTitle.length() > 0) {
                String artist = audioItem.artist;
                boolean haveArtist = artist != null && artist.length() > 0;

                String album = audioItem.album;
                boolean haveAlbum = album != null && album.length() > 0;

                String year = audioItem.year;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String detail = basicTitle + " (";
                    if (haveArtist) {
                        detail += artist;
                        if (haveAlbum) {
                            detail += ", " + album;
                        }
                        if (haveYear) {
                            detail += ", " + year;
                        }
                    } else if (haveAlbum) {
                        detail += album;
                        if (haveYear) {
                            detail += ", " + year;
                        }
                    } else if (haveYear) {
                        detail += year;
                    }
                    basicTitle = detail + ")";
                }
                if (audioItem.isRemote()) {
                    title = (basicTitle.length() > 0 ? basicTitle + " " : basicTitle) + audioItem.uri;
                } else {
                    title = basicTitle;
                }
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Return the display name of a ringtone type.
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, and the callers here pass only those three.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Set the track as ringtone (group 1), notification sound (group 2) or alarm sound (group 3),
     * asking for storage permission first when needed.
     */
    private void setTrackAsSound(final int group, final int index) {
        // Stored before any prompt. The rationale dialog uses pendingRequestCode as its request
        // code, and onRequestPermissionsResult reads pendingTrackIndex.
        pendingRequestCode = group;
        // Without storage permission the method returns after asking. The sound is then set from
        // onRequestPermissionsResult, with the group as request code, or after the rationale
        // dialog with pendingRequestCode as the code.
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio119448.this,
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
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    group);
                return;
            }
        }
        // With the permission held, group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM; other groups do nothing. The pending request is cleared afterwards.
        switch (group) {
            case 1: {
                setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so true is returned; from M on
     * the user's grant is read from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Check whether the device has a telephone radio. Ringtones are not offered without one.
     */
    private boolean hasTelephonyRadio() {
        // Without a TelephonyManager the device counts as having a radio; only PHONE_TYPE_NONE
        // counts as none. Example: a Wi-Fi-only tablet that reports PHONE_TYPE_NONE gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephonyRadio = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephonyRadio;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount reports MEDIA_MOUNTED_RO and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Set the track as ringtone, alarm or notification sound.
     */
    private void setTrackAsRingtone(int index, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, index valid, item not a live stream,
        // and for ringtones a phone radio; each failure shows its own toast. Only when all pass is
        // SetRingtoneService started with the item, the playlist folder and the type, and its
        // result comes back as a RINGTONE_SET or ERROR broadcast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephonyRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.
                unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by its which argument; back or a touch
     * outside goes to cancelHandler.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickHandler)
            .setNegativeButton(android.R.string.no, clickHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id
                .time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * One Toast is created on first use and then reused, so a new message replaces the shown text
     * instead of queueing another toast. Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Set the shuffle mode on this playlist and the service playlist and store it in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Example: switching to SHUFFLE shuffles the local playlist, and the service's playlist is
        // shuffled too only if its order differs from the local one or there is no local list, so
        // a service list already in the new order is not shuffled a second time. The mode is
        // committed under PLAYLIST_MODE, which getShuffleMode reads first.
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * SEQUENTIAL shows the shuffle icon tinted accentColor; SHUFFLE keeps the icon and tints it
     * primaryColor; any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id
            .indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A fixed file name, not tied to this class, holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia." +
            "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode from preferences, else from the playlist or the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // getSavedShuffleMode returns null only when the preferences are null, since a missing key
        // reads as SEQUENTIAL's name, so the saved choice normally wins over the playlist and the
        // service.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode
                : (audioService != null ? audioService.getShuffleMode() :
                    Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then commits it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OFF shows the repeat icon tinted accentColor, ONE_TRACK the repeat-one icon tinted
     * primaryColor, and ALL_TRACKS the repeat icon with primaryColor as its final tint; any other
     * value is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id
            .indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Get the repeat mode from preferences, else from the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the stored mode is used whenever preferences exist, and a missing key
        // reads as OFF.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored string goes back to an enum through valueOf, so a string that is not a RepeatMode
     * name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /*
     * Restore the first visible item index saved in onPause.
     */
    private void restoreListPosition() {
        // Uses this activity's own preferences file from getPreferences, separate from getPrefs;
        // with nothing saved the list scrolls to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /*
     * Save the first fully displayed position in the track list.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, with NO_POSITION, as for an empty list, stored as 0,
        // plus the playlist's playback state name and current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null) {
                    editor.putInt("listIndex", index);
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
     * Finds the label on first use; calls made before the controls exist change nothing.
     */
    private void setCurrentTime(String timeCurrent) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id
                .time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCurrent);
        }
    }

    /**
     * Play the specified track.
     * @param index the 0-based track index.
     */
    private void playTrackAt(int index) {
        // The local current index is set first, so the list marks the choice even when playback
        // cannot start. Playback needs both an adapter item at that index and a known service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService
                .getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            // If the service is known but not bound, binding with the same intent reconnects, and
            // onServiceConnected refreshes the controls, so the refresh below is skipped.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText keeps the text even when the view does not exist yet, and onSaveInstanceState
     * saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id
                .track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist; the receiver updates the adapter when it is done.
     */
    private void expandPlaylist() {
        // The playlist built here carries id, source, modes and owner class to the manager through
        // setCurrentPlaylist before the EXPAND request goes out. The request names the four
        // resource arrays and asks the manager to save after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        Intent intent = new Intent(
            "com.ElraRia.Audio119448.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio119448_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio119448/playlist_118";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119448_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio119448_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio119448_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio119448_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio119448_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119448_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /*
     * Create the adapter for the playlist, or give the playlist to the existing adapter,
     * then start any pending auto play.
     */
    private void refreshAdapter() {
        // After the data is set the saved row is restored. Example: with autoPlayIndex 2 and the
        // service stopped, track 2 plays; paused on a different playlist it also plays; paused on
        // this playlist or playing, nothing starts. The index is cleared either way. Without a
        // known service nothing is cleared, so onServiceConnected can run the auto play later.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio119448));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isMatchingSelection = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatchingSelection)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isMatchingSelection = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatchingSelection)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /*
     * Set up the track info dialog fields from the item and the stream status.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // Example: a result with song title "Live Set" for item "Radio" gives a title of "Radio",
        // two line separators and "Live Set", plus a status block of online or offline (status 0
        // is offline), current and unique listeners, peak, maximum and bitrate. A null or empty
        // result keeps only the item title and no status. Artist, album and year are cleared in
        // every case.
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                .append(getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /*
     * Give a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // A service holding a playlist of another identity is left untouched. When it holds
        // another copy of this playlist, the new copy's current index is moved to the item the
        // service is playing. Example: service index 4, but that item now sits at 5; indexOf finds
        // 5, or indexOfUri if only the URI matches, and -1 leaves the new index alone. The
        // service's state is then copied and the new list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only while the new list holds the item actually
                    // playing at that index. Otherwise the item is searched for by equality, then
                    // by URI.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the modes getShuffleMode and getRepeatMode report.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Zeroes the seek bar and time label, looking the bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Get the Preferences shared preferences.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the playlist with the manager's current one while keeping
         * the stored shuffle and repeat modes. applyToService is worked out before the swap and is
         * false when there is no service or the service holds a playlist other than the old one;
         * then the service only sees the new list through applyPlaylistToService. NOT_LOADED
         * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToService = true;
            if ("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119448_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // Only the LOADED path saves here; the expansion request already asks the
                    // manager to save.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119448_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED is ignored.
            if (!"com.ElraRia.Audio119448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.ElraRia.Audio119448.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither broadcast needs handling here.
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about any other playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Preparing shows the new title and the pause button and zeroes the time; Stopped
            // resets the bar and blanks the title unless it already reads no_track; Playing
            // refreshes everything; Paused shows play and starts the blink. The list is redrawn
            // after every state.
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // An empty text becomes no_track. While the service is stopped and the title is not
            // no_track, any new text is blanked instead, so a stopped screen keeps an empty title.
            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes the title, to the error message; TRACK_CHANGED is ignored.
            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                && "com.ElraRia.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    /**
     * With the refresh item present a spinner replaces its icon; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist before the SAVE request with
     * the file name is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.ElraRia.Audio119448.PlaylistManager.action.SAVE",
            null, this, Audio119448_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119448_playlist.json");
        Audio119448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillisecs; the receiver
     * then gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.ElraRia.Audio119448.PlaylistManager.action.LOAD",
            null, this, Audio119448_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
            "Audio119448_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Removes the spinner and any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Update the playback controls from the current audio service state.
     */
    private void refreshPlaybackUi() {
        // Looks the seek bar up on every call because onStop drops it. Example: with the service
        // holding this playlist and playing, the maximum becomes the duration, progress and label
        // the position, the total label the duration, pause is shown and the one-second poll is
        // scheduled. Otherwise every control goes back to the idle no_track state.
        seekBar = (SeekBar) findViewById(R.id
            .seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title replaces the shown one only when nothing has been shown yet
                // or it reads no_track, so an error message set by the receiver stays in place.
                if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Dragging seeks only while the service holds
            // this playlist, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True when the service is known and holds a playlist with the same identity as this one;
     * controls and the playback receiver use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingThis;
    }

    /**
     * Ask the user to grant the WRITE_SETTINGS permission in the system settings.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the request, then offers the system screen where WRITE_SETTINGS is granted for
        // this package; request code 50 brings the user back to onActivityResult. No or cancel
        // forget the request.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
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
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);

    }

    /**
     * Starts the paused-time blink driven by timeBlinker's runnable.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops only once the time label is known, and leaves it visible so a stop during the hidden
     * half of a blink does not leave the time hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows. Both buttons are found lazily, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id
                .play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id
                .pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show the track info dialog for the item with the given stream status.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the task and the item at once so a cancel or onDestroy finds no fetch running,
        // then posts the switch to the main thread: the progress dialog is removed, the fields
        // filled by setTrackInfo and dialog 2 shown at scroll 0.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ACTION_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * A null URI counts as not different, so a live stream without a URI goes straight to the
     * empty-result path.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the service
     * is playing, off the main thread; onPostExecute redraws the list when anything changed. The
     * loops stop early once onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads the activity's fields through
         * it.
         */
        Audio119448 activity;

        /**
         * With a service: an entry marked cached whose file is gone loses the mark; a DOWNLOADED
         * entry without it gets the mark if its file exists or is reset to NONE; a QUEUED entry is
         * downloaded when the network allows; a PLAYING or STREAMING entry that is not the current
         * track becomes STOPPED; and the current track is marked STREAMING, PLAYING or PAUSED.
         * Without a service only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistsEqual = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist an empty item is used, so no item of
                    // this list matches it as current.
                    AudioItem currentItem = playlistsEqual ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.matches(currentItem);
                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An available entry whose file is gone is marked unavailable.
                            if (cacheItem.cached) {
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Example: with downloads allowed, a QUEUED, downloadable, non-live
                            // item goes to downloadFile; with them not allowed it stays queued.
                            if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!playlistsEqual || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Runs for the current track whether or not its cache entry counts as
                        // downloaded.
                        if (playlistsEqual && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.cachedFileExists(cacheItem.fileName)) {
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; a cancelled task or a missing list view
         * redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
