/*
 * Shows one audio playlist in a RecyclerView with playback controls, while playback runs in a
 * bound AudioService and download state lives in a bound AudioCacheService. The playlist is built
 * straight from resource arrays or, when expandable, loaded or expanded by a playlist-manager
 * service that returns it through a static holder and a local broadcast. onStart binds both
 * services and registers the receivers; onStop saves an expandable playlist, cancels the cache
 * sync task, unbinds and unregisters. Row context menus open track-info dialogs, sharing, cache
 * actions and ringtone, notification or alarm setting behind permission prompts.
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
 * Serves as the click listener for every control button and is handed three times to the
 * PlaylistAdapter built in refreshAdapter, which calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio119284 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle; showing
     * DIALOG_PROGRESS is what starts a metadata fetch, and that fetch ends by showing
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Used both as the storage permission request code and as the value stored in
     * permissionRequestCode; requestStorageAndSet and onRequestPermissionsResult each map codes 1,
     * 2 and 3 to the RingtoneManager ringtone, notification and alarm types.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Used as context-menu group ids, while each menu item's id carries the row position;
     * onContextItemSelected switches on the group id and reads the position from the item id.
     * onCreateItemContextMenu adds only the track-info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_SELECT_SINGLE = 14;
    private static final int CONTEXT_MENU_SELECT_CONT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;

    /**
     * Relative file names handed to other components: the playlist name goes to the playlist
     * manager for save, load and expand, and the cache name is merged into the cache service's
     * current file and then deleted once the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio119284_playlist.json";
    private static final String CACHE_FILENAME = "Audio119284_cache.dat";

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    /**
     * Tints for the controls; both start equal, and applyToolbarColors replaces them with swatch
     * or theme colors. The active tint marks shuffle or repeat as on, the inactive tint marks them
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a title may be replaced or cleared,
     * and it survives recreation through the saved state.
     */
    private String statusText;

    /**
     * The activity's playlist; it may be swapped for the service's instance when both describe the
     * same playlist, so the cursor and playback state are then shared with the service.
     */
    private Playlist playlist;

    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    /**
     * Null when the refresh item was removed from the menu or the menu has not been created yet;
     * showRefreshProgress and hideRefreshProgress swap its action view for a spinner and back.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressActive records a spinner request made while no refresh menu item existed, so
     * onCreateOptionsMenu can show it later; needRefresh decides whether the refresh item stays in
     * the menu at all. Both survive recreation.
     */
    private boolean progressActive;
    private boolean needRefresh;

    /**
     * serviceBound is set by the playback connection callback, while bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while the first bind is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is up; onPrepareDialog fills that dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Row to auto-play, taken from the launching intent's AutoPlayTrack extra on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshAdapter first has both a playlist and
     * a service consumes it and resets it to -1, so it plays at most once. autoPlayPending asks
     * for track 0 instead.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Switches for the context-menu sound and share entries and for showing share as an
     * always-visible toolbar action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand; it
     * decides load-versus-build in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    private PlaylistLoader playlistLoader;

    // Toast
    private Toast toast = null;

    /**
     * Created in onCreate; all three receivers are registered on it, so they only get broadcasts
     * sent through the local manager inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Found in onCreate and used by many handlers without a null check, so the layout must contain
     * the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily by their setters; onStop drops titleView and seekBar so the next
     * lookup fetches them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the pause blink; each Blinker tick shows the time when it is true and hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so it posts to that thread; showTrackInfo and
     * the progress-dialog paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    // Toggles the current time view while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up a tick changes nothing, not even the phase.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each receiver exists only between onStart and onStop; a null field means that receiver is
     * not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started when the cache service connects, then cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binders in the two connection callbacks and only replaced by a later
     * connection, so many paths check these references for null instead of the bound flags.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * -1 until onCreate resolves it; used to look up the app name for the fallback share text.
     */
    int themeId = -1;

    /**
     * permissionRequestCode is the pending ringtone request code and permissionRequestType holds
     * the row position of the chosen track, as passed in by onContextItemSelected. Both are -1
     * when nothing is pending and are cleared on every exit from the permission flow.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Maps a RingtoneManager type to its label for the failure toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * First stage when the app cannot write system settings: stores the request and asks the user,
     * and a yes opens the system screen for this package with request code 50. onActivityResult
     * picks up that code and, if writing is now allowed, resumes with requestStorageAndSet using
     * the stored values.
     */
    private void requestWriteSettings(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        String reason = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                reason,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // A no, or any other button, drops the pending request so a later
                            // onActivityResult cannot replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Dismissing the dialog without a button also drops the pending request.
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Second stage, entered once system settings may be written: the track is set only when
     * external-storage write permission is held. Without it the user sees a rationale dialog or
     * the system prompt, and onRequestPermissionsResult completes the request; with it the
     * ringtone service starts at once. The type argument is the row position.
     */
    private void requestStorageAndSet(final int requestCode, final int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system reports that one is due;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String reason = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        reason,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the request code from the field rather than the
                                        // argument; it still holds the same value, because only
                                        // the no and cancel paths clear it.
                                        ActivityCompat.requestPermissions(Audio119284.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio119284.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the request code picks the RingtoneManager type, and type
            // is passed on as the position. Example: the ringtone entry on row 4 gives
            // requestStorageAndSet(1, 4), which calls startRingtoneService(4, TYPE_RINGTONE).
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    startRingtoneService(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    startRingtoneService(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    startRingtoneService(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback will follow.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Connection to the playback service; on connect it refreshes the controls, reconciles the
     * activity's playlist with the one the service holds, runs any pending auto-play and updates
     * the mode icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder hands out a reference to the service; the result is null-checked below
            // before the service is used.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it judges the state against the
            // activity's own playlist.
            updatePlaybackUi();
            // A paused service playing this playlist restarts the blinking time display that the
            // paused state uses.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds nothing yet, so it takes this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist already in the service: the activity adopts the service's
                    // instance, so its current index and playback state are what the rows show,
                    // and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs here when the service connects after the playlist exists; an
                // explicit track takes priority over the pending request for track 0, and both are
                // cleared so refreshAdapter will not repeat them. Unlike refreshAdapter, this path
                // does not check whether something is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved modes, falling back to the playlist or service values as
            // getShuffleMode and getRepeatMode describe.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected it prepares the cache files and starts a
     * CacheSyncTask that reconciles the cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Sets the active cache file first, then merges this activity's own cache file into it
            // and deletes that file, so records from CACHE_FILENAME end up in the active file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
            // A fresh task on each connect, because an AsyncTask instance can run only once; the
            // activity reference is set before execute so doInBackground can read its fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119284.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Clearing playlistLoader on disconnect drops the loader tied to the lost connection.
            playlistLoader = null;
        }
    };

    /**
     * The playlist travels through the manager's static holder, not the intent, so
     * setCurrentPlaylist must be called before startService; the intent carries only the file
     * name. The manager reports completion with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119284.PlaylistManager.action.SAVE", null,
                Audio119284.this, Audio119284_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Playlist curPlaylist = playlist;
        Audio119284_PlaylistManager.setCurrentPlaylist(curPlaylist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to read the saved playlist; maxAgeMS is passed through as the
     * allowed age of that file, and callers use 86400000 ms (24 hours) or 0. The manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMS) {
        Intent intent = new Intent("com.ElraRia.Audio119284.PlaylistManager.action.LOAD", null,
                Audio119284.this, Audio119284_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Looks up the time view once and caches it; without the view the text is dropped.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stops any blinking and leaves the current-time view visible, so a blink stopped in its
     * hidden phase does not leave the time blank.
     */
    private void startTitleBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to the playback service's local broadcasts by updating the controls, seek bar, times,
     * title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another playlist's playback never changes this screen.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the state extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    }
                    // Preparing a new track: the title comes from the service, the pause button
                    // shows, and progress is reset to zero until position updates arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the blinking time display.
                    case Paused: {
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        // The no_track placeholder, or no text at all, is left as it is; any other
                        // title is cleared once playback stops.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the current track's row shows the
                // new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is a position in milliseconds, the same unit as the seek bar range set
                // from the service's duration, so it is used as progress directly.
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty one is blanked while
                // the service is stopped and the title already shows something other than the
                // placeholder, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {

                // An error replaces the title only when the broadcast carries a message.
                String msg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; both branches do nothing, so
     * the outcome of SetRingtoneService leaves this screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with what the playback service is doing. It returns true when it changed any
     * record, and onPostExecute then redraws the list. It reads the activity's fields from the
     * worker thread through the activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio119284 activity;

        @Override
        protected Object doInBackground(final Object[] params) {

            // Snapshots of the two fields, so the loop keeps working with the same objects even if
            // the fields change meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean found = false;
            if (playlist != null && activity.audioCacheService != null) {
                // With haveInternet set to true, every cached record has its file checked on disk;
                // autoCache allows queued items to start downloading.
                boolean haveInternet = true;
                boolean autoCache = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // activeItem is AudioItem.empty() when the service plays another playlist, so
                    // no row matches and every playing or streaming mark in this list is cleared
                    // below.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem activeItem = playlistIsPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Cancellation is checked before each item; onStop cancels the task.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isActiveItem = item.matches(activeItem);
                            if (activity.audioCacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record flagged cached whose file name is empty or whose file
                                // is gone loses the flag; a found file leaves the record
                                // untouched.
                                if (cacheItem.cached) {
                                    boolean validFile = false;
                                    if (haveInternet) {
                                        if (activity.audioCacheService != null) {
                                            String localPath = cacheItem.fileName;
                                            if (localPath != null && localPath.length() > 0) {
                                                String absolutePath = activity.audioCacheService.getItemPath(localPath);
                                                File file = new File(absolutePath);
                                                if (file.exists()) {
                                                    validFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!validFile) {
                                        activity.audioCacheService.setItemCached(itemUri, false);
                                        found = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not yet flagged cached is flagged when
                                    // its file exists and reset to NONE when it does not; either
                                    // way it counts as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFile = false;
                                        if (haveInternet) {
                                            if (activity.audioCacheService != null) {
                                                String localPath = cacheItem.fileName;
                                                if (localPath != null && localPath.length() > 0) {
                                                    String absolutePath =
                                                            activity.audioCacheService.getItemPath(localPath);
                                                    File file = new File(absolutePath);
                                                    if (file.exists()) {
                                                        validFile = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (validFile) {
                                            activity.audioCacheService.setItemCached(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        found = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while downloading is
                                // allowed, and only when they are downloadable and not live
                                // streams.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark is stale when this playlist is
                                    // not in the service or the row is not the active item; it
                                    // becomes STOPPED.
                                    if (!playlistIsPlaying || !isActiveItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                }
                            }
                            // This runs whether or not the item has a cache record: the active
                            // item is marked STREAMING or PLAYING while the service plays and
                            // PAUSED while it is paused; any other service state leaves the record
                            // alone.
                            if (playlistIsPlaying && isActiveItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(itemUri, cacheState);
                                    found = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks of the loop above run; no
                    // playback states are set and nothing is auto-downloaded.
                    boolean haveCache;
                    int n = playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    haveCache = false;
                                    if (haveInternet) {
                                        if (activity.audioCacheService != null) {
                                            String localPath = cacheItem.fileName;
                                            if (localPath != null && localPath.length() > 0) {
                                                String absolutePath =
                                                        activity.audioCacheService.getItemPath(localPath);
                                                File file = new File(absolutePath);
                                                if (file.exists()) {
                                                    haveCache = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!haveCache) {
                                        activity.audioCacheService.setItemCached(itemUri, false);
                                        found = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        haveCache = false;
                                        if (haveInternet) {
                                            if (activity.audioCacheService != null) {
                                                String localPath = cacheItem.fileName;
                                                if (localPath != null && localPath.length() > 0) {
                                                    String absolutePath =
                                                            activity.audioCacheService.getItemPath(localPath);
                                                    File file = new File(absolutePath);
                                                    if (file.exists()) {
                                                        haveCache = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (haveCache) {
                                            activity.audioCacheService.setItemCached(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed to Boolean, which onPostExecute casts back.
            return found;
        }

        @Override
        protected void onPostExecute(final Object result) {
            final Boolean found = (Boolean)result;
            // A cancelled task leaves the list as it is.
            if (!isCancelled() && found) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Creates the adapter on first use and repoints it on later calls, restores the saved scroll
     * position, then serves any pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on another playlist, so it never interrupts this playlist. Example: a
     * service paused on this playlist with autoPlayTrack 3 clears autoPlayTrack without playing.
     */
    private void refreshAdapter() {

        // Returns before the auto-play fields are touched, so a pending auto-play stays pending.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio119284));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * playlist carrying id, saved modes and owner class goes through the static holder first; the
     * arrays go by resource id, and the manager is told to save after expanding. A spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119284.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119284/playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio119284_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119284_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119284_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119284_track_descriptions);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119284_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Holds the saved shuffle and repeat modes under the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ElraRia.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so the result is null only when prefs is null; valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same as the repeat mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Saved preference first, then the activity playlist, then the service, then OFF; whenever the
     * preferences object exists the first source answers.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        Intent intent;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the activity's playlist to the service and asks for the
                // playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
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
            // With this playlist in the service, previous goes to the service; otherwise only the
            // playlist cursor moves and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            // Same split as previous; the cursor moves with the MANUAL advance reason.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            // The button flips between SEQUENTIAL and SHUFFLE, judged by the saved mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) return;
        playTrack(pos);
        final String event = getAnalyticsEvent();
        final String title = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu with the action as group id and the row position as item id. Invalid
     * positions get no menu; a null item still gets the sound and share entries, only without the
     * track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * State of a track-info lookup: pendingItem is the item being fetched and survives recreation
     * as GettingTrackInfo, trackInfoTask is the running task, and lastBadUrl is a stream URI whose
     * metadata fetch failed, so it is not fetched again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on one thread is seen by the next hasNewUrl read on another.
     */
    volatile String lastBadUrl;

    /**
     * Contents of the track-info dialog, filled by the lookups, read in onPrepareDialog and saved
     * across recreation; empty ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Builds share text as title, then an artist, album and year suffix in parentheses, then the
     * URI for remote items, wrapped in the listening_to string. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". A missing title falls back to the URI alone
     * without a suffix; a null item formats an empty text.
     */
    private String describeItem(final AudioItem item) {
        String desc = "";
        if (item != null) {
            desc = item.title;
            if (desc == null || desc.length() <= 0) {
                desc = "";
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            } else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (!hasArtist && !hasAlbum && !hasYear) {
                } else {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // The URI is appended only when the item is remote, separated by one space.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    private void setTrackTitle(final String title) {
        // Stored before the view lookup, so the text is remembered even when the view does not
        // exist yet.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Refreshes the seek bar and time once a second while the service plays, by reposting itself
     * on the seek bar; once playback stops it does not repost, which ends the loop. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    } else {
                        // Progress of -1 is clamped by the seek bar to its minimum.
                        seekBar.setProgress(curPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar on every call, then either enables the controls for this playlist's
     * playback or resets everything to the idle state.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at zero.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view has not been looked up yet,
                    // no title was set, or it shows the placeholder, so another message already
                    // shown there stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second update loop only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener on each call; only user drags seek the service, and only while
                // this playlist is in it, while the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());

            } else {
                // Idle state when there is no service or it holds another playlist: a disabled
                // bar, zero times, the placeholder title, the play button and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; an id of -1 and unknown groups
     * go to the superclass, and handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Audio119284.this.pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                // Two-stage permission flow: without system-settings write access the user is sent
                // to the settings screen first, which resumes into requestStorageAndSet on return.
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(
                                    PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(
                                    PERMISSION_REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(
                                    PERMISSION_REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(
                                    PERMISSION_REQUEST_ALARM, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text comes from describeItem; an empty text is replaced by
                                // the listening_to string with the app name.
                                String s = describeItem(audioItem);
                                if (s.length() == 0) {
                                    String appTitle =
                                            ThemeResolver.getName(this, themeId);
                                    s = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Downloads the item and plays it when done. The play intent carries the index,
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist. Each PendingIntent gets its own request code from IdGenerator, because
                // PendingIntents whose intents differ only in extras would otherwise be treated as
                // the same one.
                case CONTEXT_MENU_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are cached; anything else does
                            // nothing.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist curPlaylist = playlist;
                                String itemTitle = audioItem.title;
                                Intent intent = new Intent("com.ElraRia.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                                if (curPlaylist != null) {
                                    intent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                            curPlaylist.id);
                                }
                                String managerPrefix = Audio119284_PlaylistManager.getPrefix();
                                intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                        managerPrefix);
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    intent.putExtra("com.ElraRia.extra.TITLE", itemTitle);
                                }
                                Intent loadIntent = Audio119284_PlaylistManager.newLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0);
                                intent.putExtra(
                                        "com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this,
                                                requestCode,
                                                intent,
                                                0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(audioItem.uri,
                                                false,
                                                true,
                                                pendingIntent);
                                    } else {
                                        // Without a bound cache service the same request is sent
                                        // by startService, with the autoplay flag and play intent
                                        // as extras.
                                        Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    final String event = getAnalyticsEvent();
                                    final String title = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }

                            }

                        }

                    }
                    break;
                }
                // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent =
                                            new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_DELETE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound service directly, or by a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Both selection entries start playback of the row.
                case CONTEXT_MENU_SELECT_CONT: {
                    playTrack(position);
                    final String event = getAnalyticsEvent();
                    final String title = getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_SELECT_SINGLE: {
                    playTrack(position);
                    final String event = getAnalyticsEvent();
                    final String title = getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    // Pause, like stop below, acts only when the row is the current item of the
                    // playlist the service holds; auto-play and start position are reset before
                    // the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track of the service's playlist the service seeks to 0 and the
                // stored position is reset; for any other row only the stored position is reset,
                // which needs the cache service. Rows are redrawn after either change.
                case CONTEXT_MENU_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(position), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * With the refresh item available the spinner replaces its action view and progressActive
     * becomes false; without it progressActive records the request so onCreateOptionsMenu can show
     * the spinner later.
     */
    private void showRefreshProgress() {
        boolean haveRefresh = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            haveRefresh = false;
        }
        progressActive = haveRefresh;
    }

    /**
     * Also clears a deferred request, so a later menu creation shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Creates the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // When a lookup is running, cancelling the wait also cancels it, forgets the
                    // item and removes the dialog so the next showing builds a new one.
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Both ways of closing clear showingTrackInfo, so the dialog
                                    // is not refilled after recreation.
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = dialogBuilder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns true only for a non-null string that differs from lastBadUrl. A null string always
     * gives false.
     */
    private boolean hasNewUrl(final String url) {
        boolean isNew = false;
        boolean differs = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                differs = true;
            }
            if (differs) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main-thread handler so it
     * runs there whichever thread calls. A real result fills the title and the stream-status text;
     * artist, album and year are cleared, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingItem = null;
        if (Audio119284.this.handler != null) {
            Audio119284.this.handler.post(new Runnable() {
                public void run() {
                    String info = "";
                    removeDialog(DIALOG_PROGRESS);
                    // The comparison is by reference with the object DownloadResult.empty()
                    // returns.
                    if (downloadResult != null &&
                            downloadResult != DownloadResult.empty()) {
                        final String lineSeparator =
                                System.getProperty("line.separator");
                        // When the stream reports a current song, it follows the item title after
                        // a blank line.
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line says online for any nonzero status, followed by current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(downloadResult.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                downloadResult.currentListeners,
                                                downloadResult.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                downloadResult.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                downloadResult.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                downloadResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = info;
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

    /**
     * Runs each time a managed dialog is shown, including when it is restored after recreation, so
     * both the track-info contents and the start of a lookup live here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (DIALOG_TRACK_INFO == id) {
            // Each section below is a heading, a divider line and a text, shown together when the
            // text is non-empty and all set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText =
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(
                            trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; trackInfoScrollY is 0 for
                        // a new dialog and the saved offset after recreation.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (DIALOG_PROGRESS == id) {
            // Starts the lookup for pendingItem: stream metadata for live streams, tag reading for
            // assets, or a remote tag fetch for other items. The progress dialog stays up until a
            // result arrives.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, metadata is fetched only when hasNewUrl reports the stream
                // URI as new. Otherwise the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {

                    final boolean needTrackInfo = hasNewUrl(item.uri);
                    if (!needTrackInfo) {
                        // A stream whose URI last failed opens the dialog at once without stream
                        // status.
                        showTrackInfo(item, DownloadResult.empty());
                    } else {
                        Audio119284.this.pendingItem = item;
                        Downloader.DownloadListener receiver =
                                new Downloader.DownloadListener() {
                                    @Override
                                    public void onDownloaded(final DownloadResult result) {
                                        showTrackInfo(item, result);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // An unreachable server (-1) or a malformed URL (-3) is
                                        // kept, so that stream is not asked again.
                                        if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                            lastBadUrl = url;
                                        }
                                    }
                                };
                        // The task is kept in trackInfoTask so cancelling the progress dialog can
                        // stop it.
                        Downloader metadataTask = new Downloader(receiver);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }

                } else {

                    Audio119284.this.pendingItem = item;
                    TrackInfoListener receiver =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo trackInfo) {
                                    // Without tags (null) the artist, album and year are cleared.
                                    trackInfoTask = null;
                                    Audio119284.this.pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                    trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            };
                    // Asset tags are read from a file descriptor opened on the app assets; other
                    // items are fetched by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String source = playlist != null ? playlist.folder : null;
                            if (source != null && !"".equals(source)) {
                                uri = source + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // Opening the asset failed: the lookup state is cleared and the dialog
                            // shows with only title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            Audio119284.this.pendingItem = null;
                            final Handler handler = Audio119284.this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(receiver);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }

                }
            } else {
                // A progress dialog with no pending item (for example, one recreated after the
                // lookup already finished) is taken down, with a toast, on the next main-loop
                // pass, because it cannot be removed while it is being prepared.
                final Handler handler = Audio119284.this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio119284.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon with the inactive tint; SHUFFLE keeps the
     * current drawable and takes the active tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, then to the
     * playlist in the service, and persists it under PLAYLIST_MODE with commit. Switching to
     * SEQUENTIAL here only sets the mode field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local hides the field; this.playlist below still means the activity's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newPlaylist = false;
                if (this.playlist == null) {
                    newPlaylist = true;
                } else {
                    // The service's list is reshuffled only when its order differs from the
                    // activity's. When both share one instance, which onServiceConnected can
                    // arrange, the shuffle above already reordered it, so it is not shuffled a
                    // second time.
                    newPlaylist = !playlist.hasSameOrder(this.playlist);
                }
                if (newPlaylist) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS and OFF the plain repeat icon; the tint then
     * marks the mode as active or inactive.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {

        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int imageColor =
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(imageColor);
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon and persists it under
     * REPEAT_MODE; commit writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Yes and no share one listener, which tells them apart by its which argument; the cancel
     * listener handles a dismiss without a button.
     */
    private void showPermissionDialog(final String reason,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = dialogBuilder.setMessage(reason)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * One toast is reused, so quick repeated messages replace its text instead of queueing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True whenever the service holds this activity's playlist, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Copies a playlist into the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The index repair runs only when the service's playlist does not match the
                // activity's current one; a service on some other playlist returns early and keeps
                // it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 5, but in the new list its current item
                    // sits at index 3; index 5 does not hold that item, indexOf finds 3, and the
                    // new list's cursor moves there.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index does not point, in the new list, at the item
                    // actually loaded, the item is looked up in the new list, first as an item and
                    // then by uri; -1 leaves the new list's index unchanged.
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex) ||
                            !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            trackIndex = newPlaylist.indexOf(curItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before the service gets it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A swatch of -1 means none, so the active tint comes from the toolbar theme's primary text
     * color; the inactive tint is the theme's secondary text color derived from the active one.
     * Both are then applied to the controls.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor == -1) {
            // no swatch
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }
        // Default for the inactive tint when no toolbar theme resolves.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView iconView = findViewById(R.id.play);

        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before Android M apps need no special grant to write system settings, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean haveSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveSettings = Settings.System.canWrite(this);
        }
        return haveSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {

        boolean hasPhone = true;

        TelephonyManager tm =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Checks external storage, the playlist, a valid position, live streams and the
     * ringtone-without-phone case in that order, each with its own toast, before handing item,
     * folder and type to SetRingtoneService.
     */
    private void startRingtoneService(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio119284.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio119284.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio119284.this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio119284.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio119284.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio119284.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119284_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // -1 means no vibrant color, so the controls background is left unchanged; the text color
        // is applied either way.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen; the request resumes only when writing is
        // now allowed and both stored values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    requestStorageAndSet(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners, restores the track-info and menu state, then either loads or
     * builds the playlist unless the playlist manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119284_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // Inflating with NO_ID keeps the id that the inflated layout defines, so its children
            // are found by their own ids.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter contents, so item changes
        // skip re-measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // Restores lookup and dialog state; a pending item means a lookup was running, which
        // forces a fresh playlist load below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle an expandable playlist is loaded from its saved file with a max
        // age of 86400000 ms (24 hours), or 0 while a track-info dialog or lookup is being
        // restored; other playlists are built from resources right away. When the manager is busy
        // its broadcast brings the result and only the refresh state is set.
        if (!Audio119284_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119284_track_types,
                    R.array.Audio119284_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean fromCache = true;
                if (showingTrackInfo || gettingTrackInfo) {
                    fromCache = false;
                }
                loadPlaylist(fromCache ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio119284/playlist_16";
                Playlist.PlaylistExpander trackExpander = playlistExpander
                        .fromResources(this,
                                R.array.Audio119284_track_files,
                                R.array.Audio119284_track_titles,
                                R.array.Audio119284_track_descriptions,
                                R.array.Audio119284_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                // Built synchronously, so the adapter can be set at once; auto-play then waits for
                // the service.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119284_track_types,
                        R.array.Audio119284_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio119284_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer =
                findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdContainer, AdConfig.AdPlacement.CONTENT);

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded once, here.
            displayRotation = display.getRotation();
        }

        // Initial tints from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdContainer =
                findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdContainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps share as an always-shown action when shareInMenu is set, and keeps the refresh item
     * only for playlists that need refreshing, showing a deferred spinner on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unhandled items and the two shuffle entries fall through to the superclass; the repeat
     * entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio119284.this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            }
            case R.id.share: {
                String activeText = "";
                // While the service has a track its now-playing text is shared, plus the URI for
                // remote items, even if that track is from another playlist; otherwise the
                // playlist's current item is described; an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            activeText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (activeText.length() > 0) {
                                activeText += " ";
                            }
                            activeText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        activeText = describeItem(audioItem);
                    }
                }
                if (activeText.length() == 0) {
                    String appTitle =
                            ThemeResolver.getName(this, themeId);
                    activeText = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activeText);
                startActivity(intent);
                retVal = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                final String event = getAnalyticsEvent();
                final String title = getActivityTitleForAnalytics();
                retVal = true;
                break;
        }
        if (retVal) {
            return retVal;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = null;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem checkedItem =
                        subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        Playlist.RepeatMode repeatMode = null;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage prompt started by requestStorageAndSet, using the stored row position; a
     * denial or empty result does nothing, and the pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list reopens at the same rows.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * On coming back from stopped, an expandable playlist is refreshed from the manager's stored
     * status: expanded ones are expanded again, saved ones reloaded with the 24-hour max age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus =
                    Audio119284_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Saves the lookup and dialog state, including the dialog's scroll offset when it is up, along
     * with the menu flags, expandability and title text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Audio119284.this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", Audio119284.this.pendingItem);
        }
        outState.putString("LastBad7Html", Audio119284.this.lastBadUrl);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is pending,
     * binds the cache service unless bound, registers the three receivers and refreshes the
     * playback controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.ElraRia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then finishes the
            // setup.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls do not register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119284.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding; then the
     * cache sync is cancelled, both services unbound, the receivers unregistered and the cached
     * views dropped, and hideRefreshProgress also clears a deferred spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio119284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker thread, and doInBackground also checks isCancelled
        // before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        titleView = null;
        seekBar = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        hideRefreshProgress();

    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int scrollPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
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
     * Scrolls to the stored row, or 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Moves the playlist cursor, then starts the service on the row only when the adapter has an
     * item there and the service reference exists. An unbound service is bound again with the play
     * intent; a bound one just refreshes the controls.
     */
    private void playTrack(final int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio119284.this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlayButtons(final boolean show) {
        // The pause button shows only when asked and the service holds this playlist; exactly one
        // of play and pause is visible when both views exist.
        boolean showPause = (show && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Applies results from the playlist manager: loaded and expanded playlists replace the
     * activity's playlist, a missing saved playlist triggers expansion, and an expansion error
     * ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is handed the new list at
                // the end only if it exists and has no playlist or the one this screen showed.
                // Example: a service playing another playlist gives false, and syncServicePlaylist
                // also returns early, so the service keeps its own.
                boolean resume = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                // compare with current playlist
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resume = false;
                }
                // The saved modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio119284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved again so the file reflects the modes applied above.
                    savePlaylist();
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState =
                                    audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without saving, since the manager was asked to save
                // after expanding; the spinner ends here.
                boolean resume = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                // compare with current playlist
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resume = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio119284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            } else if ("com.ElraRia.Audio119284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119284.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the spinner; valueOf throws for a status
                // name it does not know.
                final String value = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

}
