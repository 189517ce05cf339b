/*
 * Drives an audio player screen that lists one playlist's tracks in a RecyclerView and controls
 * playback by sending intents to a bound AudioService. onCreate builds the playlist straight from
 * resource arrays, or asks Audio119436_PlaylistManager to load or expand it. The manager replies
 * with local broadcasts, which PlaylistManagerReceiver turns into the playlist field. onStart
 * binds the player and cache services and registers three receivers; onStop saves, unbinds and
 * unregisters them in the same order. The playlist, audioService and cacheService fields are
 * shared by the click handlers, the service callbacks, the receivers and the background
 * CacheSyncTask. Most playback actions do nothing until the service connection has filled
 * audioService.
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
 * Audio player screen that lists the tracks of a playlist and controls
 * playback through the {@link AudioService}.
 */
public class Audio119436 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Codes for the three sound-setting actions. Each is stored in pendingRequestCode and also
     * used as the runtime-permission request code, so onRequestPermissionsResult can map it back
     * to a RingtoneManager type.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    /**
     * Ids for the managed dialogs. Showing GETTING_TRACK_INFO_DIALOG makes onPrepareDialog start
     * the metadata fetch, and the fetch's callbacks replace it with TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. Its result comes back through
     * onActivityResult, not onRequestPermissionsResult.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, stored even before the title view exists. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;
    /**
     * Toolbar swatch colour last applied to the music controls background by onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * -1 means not yet resolved; onCreate then takes it from ThemeResolver.
     */
    int appThemeId = -1;
    /**
     * Sound action and playlist index waiting on a permission, or -1 for none.
     * setSoundWithPermission and requestWriteSettings set them; denial, cancel and completion
     * reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint colours for the player controls until applyToolbarColor replaces them: white with alpha
     * 0xdf. Active goes on play, pause, skip and time text; inactive goes on shuffle and repeat
     * while those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Registered in onStart and nulled after unregistering in onStop, so the null checks in
     * onStart keep a receiver from being registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root of the inflated track-info layout. onCreateDialog creates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track-info dialog. They survive recreation through the
     * instance state bundle, so a re-shown dialog gets the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
     * parcelable, so a recreated activity knows a fetch was under way. trackInfoTask is kept so
     * the progress dialog's cancel and onDestroy can cancel it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL for which no metadata download is started again; see isNewUrl. It is
     * volatile, so a write from a worker thread is visible on the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm entries,
     * and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share context entry; showShareAction decides whether the toolbar
     * share action is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Whether the track arrays must be expanded by the playlist manager rather than built locally.
     * onCreate, onRestart and onStop take their load or save path from it, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once both playlist and service exist. onServiceConnected and
     * refreshList consume it and reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state; onPause resets it.
     */
    private boolean retainingInstance;
    private boolean cacheBound;
    /**
     * Visibility phase for the blinking time display; each blinker tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, so posts run on the UI thread. Worker callbacks use it to touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, or null before the menu exists or after it is removed. refreshPending
     * remembers a spinner request made while the item was null, and needRefreshAction decides
     * whether the menu keeps the item.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Playlist being shown. It may be swapped for the service's copy on connect or for the
     * manager's copy on a load or expand broadcast.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is played once when
     * both the playlist and the service are present, then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * playerBinding is set before bindService, so an onStart that comes while a bind is still
     * pending does not bind again.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, and its value is what
            // audioService becomes; the code below still checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Runs after audioService is set, because updatePlayerControls reads position,
            // duration and title from it.
            updatePlayerControls();

            // Update the pause/play icons
            if (audioService != null && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {

                // When the service is paused on this playlist, the elapsed-time display starts
                // blinking at once instead of waiting for the next state broadcast.
                if (blinker != null)
                    blinker.start();
            }

            // If we have a playlist and the audio service doesn't, give it
            // to the audio service.  If both have the same playlist, use the
            // service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or null service playlist goes to the else branch, which hands ours
                // over. A different, non-empty one changes nothing here, and the service keeps its
                // list until a track is played from this screen.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means its current index and playback state
                        // are the ones the rows show. Otherwise two copies of the same list would
                        // drift apart.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the same object so row highlights follow the
                        // service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins over the generic request, and each flag is cleared once
                // used. Because this sits inside the playlist-and-service check, a request made
                // before the playlist exists waits for refreshList instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode can fall back to the service's modes, so the
            // indicators are redrawn now that it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService and playerBinding keep their values.
            playerBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it selects "audio_cache.dat", merges
     * and deletes "Audio119436_cache.dat", then starts a CacheSyncTask. Both calls run before
     * execute, so the sync works on the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to a service explicitly by name, so we know
            // that it's going to be an AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119436_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService from the activity on its
            // worker thread.
            cacheSyncTask.activity = Audio119436.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and playlistLoader are cleared; cacheService keeps its last reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };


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
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * while keeping the current shuffle and repeat modes. LOADED also saves it back, NOT_LOADED
     * falls back to expanding, and an ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. For example, if the service holds an older copy of
                // this same list, the result is true and the new copy is handed over below.
                boolean resumePlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap because getShuffleMode and getRepeatMode can fall
                // back to the playlist field. They are then written into the new list, so a reload
                // does not change the user's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Static handoff filled by the manager. When it is null, nothing on screen
                // changes.
                Playlist loadedPlaylist = Audio119436_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state into the new list and gives the
                    // list to the service, so the highlighted row stays right after a reload.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted list back through the manager's SAVE action to
                    // Audio119436_playlist.json.
                    savePlaylistToManager();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    // Update the pause/play icons
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be used, so the arrays are expanded from scratch; that ends
                // in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as the LOADED branch, except that nothing is saved here:
                // expandPlaylist asks the manager to save after expanding.
                boolean resumePlayback = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119436_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist was handed over, so the spinner always stops when
                // expansion ends.
                stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ElraRia.Audio119436.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has a reaction; other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the service's broadcasts to update the seek bar, time text, title and play/pause
     * buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service holds another playlist, so another
            // screen's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, or valueOf
                // fails.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // updatePlayerControls reloads duration and position and restarts the
                    // one-second progress ticks.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // A new track is being prepared, so the title comes from the service and
                    // progress goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Shows the play button and starts flashing the elapsed time; Playing,
                    // Preparing and Stopped call resetBlink, which stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // onStop drops the cached seek bar, so it may need to be looked up again
                        // here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        String trackTitle = statusText;
                        // The title is blanked unless it already shows the no_track string.
                        // Example: a statusText of "Song A" becomes "", while "no track" stays.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows carry per-track state icons, so every state change redraws them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlayerControls takes from the service's getDuration.
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title shows anything other than no_track, so a
                // stopped player does not bring a track name back.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // A non-null error message takes the place of the title; a missing one changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private static String getEventName() {
        // Lowercasing "Audio" gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119436_activity_title);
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
        // Parent screen class names come from the activity_000_classes resource array.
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
        // Back from the system write-settings screen. If writing is now allowed and an action is
        // pending, it goes on to the storage permission step; otherwise the pending action is
        // dropped. Every result also reaches super.
        if (requestCode == RC_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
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
     * Second permission gate for setting a sound: external storage write. The action is recorded
     * first because the permission answer arrives later in onRequestPermissionsResult, which needs
     * the item index.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A code other than the three sound codes only clears the pending fields.
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_REQUEST:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
            return;
        }

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // showChoiceDialog passes one listener for both buttons, so the switch on which tells
            // them apart.
            showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending code is the request code, so the answer is
                                    // routed to the matching sound type.
                                    ActivityCompat.requestPermissions(Audio119436.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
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

        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent serviceIntent;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so it starts on this
                // screen's list even if the service held another one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // If the service is not on this list, only the local current index moves and the rows
            // redraw; no playback starts.
            if (isCurrentPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode savedMode = getRepeatMode();
            // Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for each.
            switch (savedMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case INFO_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch. If it is null there, the dialog is removed
                        // and a toast says the info is unavailable.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case RINGTONE_MENU_ID:
                // Two gates in turn: the system write-settings right, needed from Android M on,
                // then storage permission in setSoundWithPermission. The write-settings screen's
                // result resumes the chain in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SET_RINGTONE_REQUEST, itemId);
                    }
                }
                break;

            case NOTIFICATION_MENU_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;

            case ALARM_MENU_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_REQUEST, itemId);
                    } else {
                        requestWriteSettings(SET_ALARM_REQUEST, itemId);
                    }
                }
                break;

            case SHARE_MENU_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // buildNowPlayingText gives title, album, artist and year, and the URI
                            // for remote items. The theme name is used only when that text is
                            // empty.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, appThemeId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case DOWNLOAD_AND_PLAY_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be downloaded and
                    // played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent here gets a fresh request code from IdGenerator.
                        // With flag 0, Android hands back an existing PendingIntent whose intent
                        // and code match, and that one keeps its old extras.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // This play intent is what the cache service fires once the download
                        // finishes. It names the track index and playlist id, and nests a
                        // PendingIntent that asks the manager to load Audio119436_playlist.json.
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119436_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio119436_PlaylistManager.createLoadIntent(this,
                                "Audio119436_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestId, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                serviceIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_TRACK_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The same choice as above: a start intent when the cache service is
                        // unbound, a direct call when it is bound, in both cases without autoplay.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                // Cancelling needs the bound cache service; while it is unbound this menu entry
                // does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_TRACK_MENU_ID:
            case PLAY_NOW_MENU_ID:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_TRACK_MENU_ID:
                // Pause and stop act only when the chosen row is the service's current track on
                // this same playlist; for any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case STOP_TRACK_MENU_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case RESET_POSITION_MENU_ID:
                // For the playing track, the player seeks to 0 and the stored position is cleared.
                // For another track only the stored position is cleared, which needs the cache
                // service. Rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case DELETE_DOWNLOADED_TRACK_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Same choice as the download branch: a DELETE intent when the cache
                        // service is unbound, a direct call when it is bound.
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                    int position) {
        // Entries are only built for a valid position. Each entry uses the position as its item
        // id, and the ringtone entry also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119436_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme id
        if (appThemeId == -1)
            appThemeId = ThemeResolver.resolve(this);

        // Restore instance state
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the info dialog was showing or a fetch was under way;
            // it picks the load age below.
            trackInfoPending = showingTrackInfo;
            // Key must match the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get start intent
        Intent intent = getIntent();
        // Read only when there is no saved state, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Set up the playlist
        if (!Audio119436_PlaylistManager.isLoadingOrExpanding(this)) {
            // No playlist is saved to manager
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119436_track_types,
                    R.array.Audio119436_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 1 * 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A fixed playlist is built from the four resource arrays, with the id
                // "Audio119436/playlist_96", the saved modes and this class as owner, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119436/playlist_96";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio119436_track_files,
                        R.array.Audio119436_track_titles,
                        R.array.Audio119436_track_descriptions,
                        R.array.Audio119436_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the restored expandable flag is kept; on a fresh start it is worked
            // out again from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119436_track_types,
                        R.array.Audio119436_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while another request is still expanding. It starts once the menu
            // exists if refreshItem is still null.
            if (Audio119436_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded at creation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means the colours come from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A new view is inflated whenever the dialog is created, and onPrepareDialog fills
                // this view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later instance save does
                                // not reopen the dialog.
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog creates it again and onPrepareDialog starts a new
                        // fetch. If no task exists, only the dialog closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate menu resources.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share icon
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the Share icon
            menu.removeItem(R.id.share);
        }

        // Refresh icon
        if (needRefreshAction) {
            // A spinner requested before the menu existed is started now that the refresh item can
            // hold it.
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent serviceIntent = null;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Get the string to share
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playerAudioItem = audioService.getCurrentItem();
                    if (playerAudioItem != null && playerAudioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += playerAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                            ThemeResolver.getName(this, appThemeId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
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
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback summary each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View view, line;
        final ScrollView scrollView;

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider line and text together when the
                // value is non-empty, and hides all three otherwise. Album, year, shoutcast and
                // description repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog's layout has measured
                            // the text; before that there is no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Copied to a final local so the callbacks keep this item even after trackInfoItem is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadUrl is not downloaded again; the dialog then shows
                    // only the item's title and description.
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // A successful download hands the metadata to showTrackInfo, which
                                // posts the dialog swap to the UI thread.
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                    lastBadUrl = url;
                                }
                            }
                        };

                        trackInfoTask = new Downloader(callback);
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A URL equal to lastBadUrl, or a null one, skips the download and shows
                        // the item's own title and description.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoListener playlistCallback =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo playlistInfo) {
                                    // With tags, the dialog shows album, artist and year from the
                                    // file plus the item's title and description, and shoutcast
                                    // stays empty. Without tags it falls back to showTrackInfo
                                    // with an empty result.
                                    if (playlistInfo != null) {
                                        lastBadUrl = null;
                                        trackInfoItem = null;
                                        trackInfoScrollY = 0;
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = playlistInfo.album;
                                        trackInfoArtist = playlistInfo.artist;
                                        trackInfoYear = playlistInfo.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    } else {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        cancel();
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                }

                                public void cancel() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            };

                    // Asset items are read through a file descriptor from the APK's assets. Other
                    // items have their URI fetched by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(playlistCallback);
                        trackInfoTask = assetInfoTask;
                        AssetFileDescriptor assetFileDescriptor;
                        try {
                            String assetFileName = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // A playlist folder is put in front of the asset name. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves "a.mp3".
                            if (folderName != null && !"".equals(folderName))
                                assetFileName = folderName + "/" + assetFileName;
                            assetFileDescriptor = getAssets().openFd(assetFileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // An asset that cannot be opened leaves no task running, and the
                            // fallback dialog is posted to the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(playlistCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, removing the dialog and the toast are posted, so they run
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio119436.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens; an unmatched repeat mode checks "off".
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuId;
                switch (currentRepeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions, int[] grantResults) {

        // The length of the array is zero when permission is denied.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset pending state
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio119436_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1 * 24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being kept through a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is under way; onCreate reads its presence as "fetch pending".
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows. Otherwise the
        // key is left out and onCreate reads it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        // Get the current player type from the shared prefs
        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
            // finishes the setup.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119436.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio119436_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToManager();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are looked up again next time, because the layout may be rebuilt before the
        // next onStart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady (int baseColor, int contentColorOverride) {
        // -1 means there is no swatch colour; then only the control tints are refreshed.
        if (baseColor != -1) {
            swatchColor = baseColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(contentColorOverride);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(int color) {
        // With -1, the active colour is the toolbar theme's primary text colour; if that theme
        // cannot be resolved, the old value stays. The inactive colour is the theme's secondary
        // text colour for that active colour, or the active colour itself.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch to the active tint when a mode is on.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Reconciles cache records with this playlist in the background. A record counts as having its
     * file when the file exists, and PLAYING or STREAMING states left on tracks
     * that are not current are reset. Returns true when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the activity's fields from its worker
         * thread.
         */
        Audio119436 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean modified = false;

            if (playlist != null && activity.cacheService != null) {
                // Queued downloads are only started when NetworkState currently allows downloads.
                boolean autoCache = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // current is true when the service holds this list. Otherwise the loop
                    // compares each item with AudioItem.empty() instead of the service's track.
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = current
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;

                        boolean currentItemInCurrentPlaylist =
                                audioItem.matches(currentItem);

                        // Two file checks: a record marked cached whose file is gone loses the
                        // cached flag, and a DOWNLOADED record becomes cached if its file exists
                        // or NONE if it does not.
                        if (activity.cacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean cachedDataAvailable =
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!cachedDataAvailable) {
                                    activity.cacheService.setItemCached(url, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                boolean cachedDataAvailable =
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                if (cachedDataAvailable) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Uses the state as read into cacheItem before the updates above.
                            CacheItem.CacheState origCacheState = cacheItem.state;
                            if (autoCache && origCacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (origCacheState == CacheItem.CacheState.PLAYING ||
                                    origCacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on a track other than the service's
                                // current one is stale and becomes STOPPED.
                                if (!(current && currentItemInCurrentPlaylist)) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live player state. Example: a paused local file is set to PAUSED. This
                        // runs for the current track even if it was never downloaded.
                        if (current && currentItemInCurrentPlaylist) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play states are left
                    // alone.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        if (activity.cacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean cachedDataAvailable =
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!cachedDataAvailable) {
                                    activity.cacheService.setItemCached(url, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                boolean cachedDataAvailable =
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                if (cachedDataAvailable) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows redraw only if the task was not cancelled and some record changed.
            boolean modified = ((Boolean)result).booleanValue();
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False for a null or empty file name, or while the cache service is unbound; otherwise it
        // checks the path the service gives for the name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // Below Android M, apps need no special grant to write system settings, so true is
        // returned.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean isPhoneDevice() {
        // A device whose phone type is PHONE_TYPE_NONE is not a phone. When no TelephonyManager is
        // returned, the device is treated as a phone.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener okDialogClickListener,
                                  DialogInterface.OnCancelListener cancelDialogListener) {
        // Yes and No share one listener, so callers switch on the button id; a dismiss goes to the
        // cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okDialogClickListener)
                .setNegativeButton(android.R.string.no, okDialogClickListener)
                .setOnCancelListener(cancelDialogListener)
                .create()
                .show();
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // Records the action first, so onActivityResult can continue it after the user returns
        // from the system screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package com.ElraRia.
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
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

    private void syncWithService(Playlist playlist) {
        // Hands the given playlist to the service while keeping the service's current track. If
        // the service holds a different list, nothing is handed over. If it holds an equal one,
        // only the playback state is copied. A null service list just receives the new list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    // A list that is not the same playlist returns here, so the service keeps
                    // playing its own list.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the new list holds the item the
                    // service is actually on at that index. Otherwise that item is searched for in the new list, first
                    // by identity and then by URI, which matches a reloaded list whose items are
                    // new objects with the same URIs.
                    if (currentIndex == -1 || !playlist.isValidIndex(currentIndex) || !AudioItem.areSame(
                            playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service is on item X at index 3 and the new list has X
                            // at index 5, so the index becomes 5. If X is not found, the URI is
                            // tried; failing that, the list's own index is kept.
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                // The row state icons follow the service's state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void savePlaylistToManager() {
        // Saves the current playlist to Audio119436_playlist.json. The static handoff is filled
        // before the SAVE intent goes out.
        Intent serviceIntent = new Intent("com.ElraRia.Audio119436.PlaylistManager.action.SAVE",
                null, this, Audio119436_PlaylistManager.class);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119436_playlist.json");
        Audio119436_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text instead of queueing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE for this screen.
        return this.getSharedPreferences(
                "com.ElraRia.AudioActivity",
                MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // The default is SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        SharedPreferences prefs = getAppPreferences();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist's mode, then the service's, then SEQUENTIAL are used only when
        // getSavedShuffleMode returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
            shuffleMode = (playlist != null)
                    ? playlist.shuffleMode
                    : (audioService != null)
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the button with the active colour; SEQUENTIAL and other modes show the
        // shuffle icon with the inactive tint.
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int newColor = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    ib.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                                String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
            repeatMode = (playlist != null)
                    ? playlist.repeatMode
                    : (audioService != null)
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // The default is OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
        SharedPreferences prefs = getAppPreferences();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
        // active tint. OFF shows the plain icon with the inactive tint.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int newColor = inactiveColor;
            switch (repeatMode) {
                default:
                case OFF:
                    view.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
            }
            view.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void startRefreshAnimation() {
        // The spinner is a ProgressBar set as the refresh item's action view. Without the item,
        // the request is kept in refreshPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    private void refreshList() {
        // The adapter is created once; later calls only swap its playlist. Then the saved scroll
        // position is restored and any pending auto-play is served.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio119436));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as stopped, or paused on another list. Example: a service paused on
                // this same list is left alone, and autoPlayTrack is cleared anyway.
                if (audioService.isStopped() || audioService.isPaused() && !current)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !current)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // "listIndex" comes from this activity's own preferences; saveListPosition writes it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, is stored
            // as 0. The playlist's state name and current index are saved with it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayerControls() {
        // Looked up each time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service holds this playlist, the controls are filled from the player. Otherwise
        // they are reset to zero times, the no_track title and hidden blinking, and the rows
        // redraw.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                int position;

                seekBar.setMax(duration);

                // The service's title is taken only when no title view is cached or the title is
                // empty or no_track, so an error message already shown is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                // A duration of -1 is shown as "0:00".
                setTotalTime(duration != -1
                        ? TimeFormatter.format(duration)
                        : "0:00");

                // Starts the one-second progress loop that progressUpdater keeps going while
                // playback lasts.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only if it still holds this list,
                    // while the time text always follows the thumb.
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lazily looked-up views. onStop nulls trackTitleView and seekBar, and playTrack nulls
     * trackTitleView, so the next use finds them again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the text is saved and can be re-applied after
        // recreation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void playTrack(int index) {
        // The local current index is set first. The service is only told to play when the adapter
        // has an item at that index and audioService is set. If the connection has dropped, the
        // same play intent is used to bind again; otherwise the controls are refreshed.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null)
                ? (AudioItem) playlistAdapter.getItem(index)
                : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // Forces the next setTrackTitle to look the view up again.
                trackTitleView = null;

                if (!playerBound) {
                    playerBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows the pause button only when playback is on and the service holds this list; exactly
        // one of the two buttons is visible.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing. The loop stops once playback
     * stops, when seekBar is null after onStop, or when audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void resetBlink() {
        // Stops the blinking and leaves the time visible; nothing is done while the time view has
        // not been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays. A playlist built
        // without those arrays is stored first, carrying the id, current modes and owner class.
        // SAVE_AFTER_EXPANDING makes the manager save the result, which arrives as
        // PLAYLIST_EXPANDED.
        Intent serviceIntent = new Intent("com.ElraRia.Audio119436.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119436_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio119436/playlist_96";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119436_PlaylistManager.setLoadedPlaylist(builder.build());

        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119436_track_files);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119436_track_titles);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119436_track_descriptions);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119436_track_types);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119436_playlist.json");
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager for Audio119436_playlist.json no older than the given age. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.ElraRia.Audio119436.PlaylistManager.action.LOAD",
                null, this, Audio119436_PlaylistManager.class);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119436_playlist.json");
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Context-menu group ids read in onContextItemSelected. The item id of each entry is the
     * playlist position. onCreateItemContextMenu here adds groups 6, 1, 2, 3 and 4.
     */
    static final int INFO_MENU_ID = 6;
    static final int RINGTONE_MENU_ID = 1;
    static final int NOTIFICATION_MENU_ID = 2;
    static final int ALARM_MENU_ID = 3;
    static final int SHARE_MENU_ID = 4;
    static final int DOWNLOAD_AND_PLAY_MENU_ID = 11;
    static final int DOWNLOAD_TRACK_MENU_ID = 12;
    static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    static final int PLAY_TRACK_MENU_ID = 14;
    static final int PLAY_NOW_MENU_ID = 15;
    static final int PAUSE_TRACK_MENU_ID = 16;
    static final int STOP_TRACK_MENU_ID = 17;
    static final int RESET_POSITION_MENU_ID = 18;
    static final int DELETE_DOWNLOADED_TRACK_MENU_ID = 19;

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (album, artist, year)" with only the non-empty parts, adds the URI for
        // remote items, and wraps the result in the listening_to string. Example: title "Song", no
        // album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title the URI is
        // used, and with neither an empty string.
        String nowPlayingText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

            nowPlayingText = audioItem.title;
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += audioItem.album;
                    if (hasArtist)
                        nowPlayingText += ", " + audioItem.artist;
                    if (hasYear)
                        nowPlayingText += ", " + audioItem.year;
                } else if (hasArtist) {
                    nowPlayingText += audioItem.artist;
                    if (hasYear)
                        nowPlayingText += ", " + audioItem.year;
                } else if (hasYear) {
                    nowPlayingText += audioItem.year;
                }
                nowPlayingText += ")";
            }
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlayingText = audioItem.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        int id = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setAsSound(int index, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // for ringtones a phone device. Each failure shows its own toast; if all pass,
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String description = "";
                    String shoutcast = "";

                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // A null result or the object DownloadResult.empty() returns counts as no
                    // metadata.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        description = (result.getSongTitle().length() > 0)
                                ? (item.title + newLine + newLine + result.getSongTitle())
                                : item.title;
                        // A non-zero status means online, zero offline; each statistic goes on its
                        // own line with the platform line separator.
                        shoutcast = getString(
                                result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        description = item.title;
                    }

                    trackInfoTitle = description;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }
}
