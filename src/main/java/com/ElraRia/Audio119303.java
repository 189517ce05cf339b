/*
 * Runs an audio-player screen. It lists a playlist in a RecyclerView, sends transport commands to
 * a bound AudioService (mostly by starting it with action intents, partly through direct calls),
 * and mirrors the service's state back into the seek bar, time labels, title and play/pause
 * buttons through local broadcasts. The playlist is built directly from resource arrays, or, when
 * expandable, comes from a playlist-manager service that loads, expands and saves it as a JSON
 * file and hands it over through static setSharedPlaylist/getSharedPlaylist calls followed by a
 * broadcast. A second bound service keeps cache records for downloaded tracks, and a background
 * task reconciles each track's cache state with the files on disk and with what the player is
 * doing. Bindings and receivers are set up in onStart and torn down in onStop, while long-press
 * menus drive ringtone, notification and alarm assignment through write-settings and storage
 * permission flows whose target is held in two pending fields.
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

import com.ElraRia.AudioService.PlaybackState;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The main Activity class that drives the Audio app.
 */
public class Audio119303 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener
                                    {
    /**
     * Request codes passed to requestPermissions and kept in pendingRequestCode.
     * setSoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm sound types, so each value must stay distinct.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult.
     * onActivityResult matches on it and then replays the stored pending request, so it must not
     * equal any of the runtime-permission codes above.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * Preparing the progress dialog starts a metadata lookup, and the lookup result later opens
     * the track-info dialog.
     */
    private static final int TrackInfoDialogId = 2;
    private static final int ProgressDialogId = 3;

    /**
     * Menu group ids used by onCreateItemContextMenu. onContextItemSelected switches on the group
     * while the item id carries the playlist position, so these values must not collide with each
     * other or with the numeric group cases handled there.
     */
    private static final int RingtoneGroup = 1;
    private static final int NotificationGroup = 2;
    private static final int AlarmGroup = 3;
    private static final int ShareGroup = 4;
    private static final int TrackInfoGroup = 6;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate and used by onStart to register the three receivers, so onCreate must
     * have run before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while it is registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so repeated start/stop cycles never register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds the toolbar swatch color only after onToolbarSwatchReady delivers a value other than
     * -1; it is then painted behind the music controls.
     */
    private int toolbarColor;
    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /**
     * Set when the Activity hands over non-configuration state and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources need the playlist manager to expand them. It chooses between
     * loading, saving and expanding through the manager and building the playlist directly from
     * resources, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * The last title passed to setTrackTitle, kept even when no title view exists.
     * updatePlaybackUi and the receivers compare it with the no-track string to decide whether a
     * title may be replaced, and it is written to the saved state.
     */
    private String statusText;
    /**
     * The playlist this screen shows and controls. It can be replaced by the manager's loaded or
     * expanded playlist or by the service's equal playlist, so code reads the field afresh each
     * time.
     */
    private Playlist playlist;
    /**
     * When true, the first track is played once both a playlist and the service are present. Each
     * place that makes that attempt sets it back to false.
     */
    private boolean playFirstOnLoad;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is created. It is also carried across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable, since
     * only an expandable playlist can be refreshed from resources.
     */
    private boolean needRefresh;

    /** The theme id, as ThemeResolver resolves it. */
    int themeId = -1;
    /** The request code for the currently pending permissions request. */
    private int pendingRequestCode = -1;
    /** The playlist position of the track for the pending sound request. */
    private int pendingPosition = -1;
    /** The type of player we should use. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Control views are looked up lazily with findViewById and cached. onStop drops trackTitleView
     * and seekBar, and playTrackAt drops trackTitleView, so they are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /** The Audio service. */
    private AudioService audioService;
    /** Whether we are bound to the Audio service. */
    private boolean serviceBound = false;
    /** Whether we have requested to bind to the Audio service. */
    private boolean bindRequested = false;

    /** The Audio cache service. */
    private AudioCacheService audioCacheService;
    /** Whether we are bound to the Audio cache service. */
    private boolean cacheServiceBound;
    /**
     * Reset to null when the cache service disconnects.
     */
    private PlaylistLoader playlistLoader;
    /**
     * The sync task started each time the cache service connects. onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheTask;

    /** AudioItem we are currently retrieving metadata for. */
    AudioItem gettingInfoItem;
    /** Async task to retrieve track info. */
    TrackInfoTask infoTask;
    /** View for details page. */
    private View trackInfoView;
    /** Track info scroll y position. */
    int trackInfoScrollY;
    /** Track info details. */
    String trackInfoAlbum;
    /**
     * Artist, album and year are cleared to empty strings by showTrackInfo; an empty or null value
     * hides that section of the track-info dialog.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from a stream lookup, or
     * empty when there was no lookup result.
     */
    String trackInfoShoutcast;

    /** Last track URI whose metadata could not be retrieved. */
    volatile String lastBadUrl;

    /** Toast instance. */
    private Toast toast = null;
    /** Track info title rendering options. */
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start with the same value. applyThemeColors replaces them, deriving
     * inactiveColor from activeColor whenever a toolbar theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Switches that decide which context-menu entries are added and which selections are acted on.
     * The ringtone entry also needs telephony support.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with the Activity, so the runnables posted to it (showing track info, error and
     * fallback tasks) run on the thread that created the Activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * used once, by the service connection or by refreshTrackList, and then set back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether (ringtone) settings are writable.
     *
     * @return true if settings are writable and false otherwise.
     */
    private boolean canWriteSettings() {
        // Devices below Android M (API 23) have no per-app write-settings grant to check, so
        // writing is treated as allowed there.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Whether telephony is supported.
     *
     * @return true if telephony is supported and false otherwise.
     */
    private boolean hasTelephony() {
        // The default is true, so a missing telephony manager still counts as telephony support;
        // only a manager reporting PHONE_TYPE_NONE turns it off.
        boolean hasTelephony = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Whether external storage is mounted.
     *
     * @return true if external storage is mounted and false otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint() {
        // No-op.
    }

    /**
     * Start the refresh progress spinner.
     */
    private void startRefreshSpinner() {
        // If the menu item exists, a ProgressBar replaces its action view at once and the pending
        // flag is cleared. Otherwise refreshSpinning records the request so onCreateOptionsMenu
        // can start the spinner once the item is created.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Reference to the refresh action menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Stop the refresh progress spinner.
     */
    void stopRefreshSpinner() {
        // Clearing the action view restores the normal refresh icon. The pending flag is cleared
        // in both cases, so a later menu creation does not restart a finished spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshSpinning = false;
    }

    private boolean titleVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible. titleVisible holds the
     * value to apply on the next run, and Blinker decides how often it runs.
     */
    private final Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Blink the current time invisible/visible
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    // Stop the blinker and show the current time
    private void startTitleBlink() {
        // Used whenever playback is preparing, playing or stopped, so the time label never stays
        // hidden after a pause ends.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save the current playlist to allow resuming playing
     * from the same list position next time.
     */
    private void savePlaylistState() {
        // Only the file name travels in the intent; the playlist object is handed to the manager
        // through its static shared-playlist setter just before the service starts. The manager
        // answers with a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent("com.ElraRia.Audio119303.PlaylistManager.action.SAVE", null,
                this, Audio119303_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119303_playlist.json");

        // Pass the playlist to the playlist manager.
        Audio119303_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, which installs the playlist, or
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to expandPlaylist.
        Intent intent = new Intent("com.ElraRia.Audio119303.PlaylistManager.action.LOAD", null,
                this, Audio119303_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119303_playlist.json");
        // Callers pass 86400000 ms (24 hours) for a normal load, or 0 when the track-info state is
        // being restored in onCreate.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The shell playlist built below carries the id, source, the current shuffle and repeat
        // modes and the owner class. The manager fills it from the four resource arrays named in
        // the extras and reports PLAYLIST_EXPANDED or an ERROR status, and either stops the
        // spinner started at the end.
        Intent intent = new Intent("com.ElraRia.Audio119303.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119303_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // The same id is used when onCreate builds the playlist directly from resources.
        builder.id = "Audio119303/playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The builder's result goes through the static shared slot, because only resource ids and
        // flags travel in the intent.
        Audio119303_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119303_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119303_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119303_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119303_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119303_playlist.json");
        // With this flag set, the manager also writes the expanded playlist to the same JSON file
        // that loadPlaylist reads.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Looks up the seek bar afresh and syncs every playback control with the service. When the
     * service exists and holds this screen's playlist, the bar is enabled and set from duration
     * and position, the title is filled only if none is showing, and the once-a-second updater is
     * started while playing. Otherwise all controls are reset to a stopped, no-track look and the
     * list is redrawn to drop its play marker.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // isPlayingCurrentPlaylist also needs a local playlist, so a service playing another
            // screen's list leaves these controls disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration in the same unit the service uses
                    // for positions, so a progress value can be passed straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is missing or shows the no-track text, so
                    // a title already set by a broadcast, such as an error message, is not
                    // overwritten here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();

                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();

                    // The service reports -1 for an unknown position or duration. Both cases show
                    // 0:00, and an unknown position also puts the bar at 0.
                    String positionText = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);

                        positionText = TimeFormatter.format(position);
                    } else{
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();

                    // Show the song's total duration
                    String totalText = "0:00";

                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(totalText);

                    if (audioService.isPlaying()) {
                        // Starts the refresh loop only while audio is playing; progressUpdater
                        // keeps reposting itself until isPlaying turns false.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track is loaded.
                    // Reset progress to zero.
                    seekBar.setProgress(0);
                }

                // Whenever the user changes the seek handle, signal the media player
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                     // Nothing to do.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. Otherwise the time label still follows the thumb, so the user
                        // sees the chosen position.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Notify the Audio service of the change in progress
                                audioService.seekTo(progress);
                            }

                            // Update the time text to show the new position
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The listener is set again on every call, replacing the previous one, so repeated
                // updates do not stack listeners.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Audio service is not available or it does not have the current playlist.
                // Disable the progress seek bar.
                seekBar.setEnabled(false);
                // Reset progress to zero.
                seekBar.setProgress(0);

                // Update the play/pause buttons
                updatePlayPauseButtons(false);

                // Update the progress text to show the positioning as not started.
                setCurrentTimeText("0:00");

                // Update the time text to show no duration.
                setTotalTimeText("0:00");

                // Putting the no-track string in statusText lets the next playing state fill in a
                // real title through the check above.
                setTrackTitle(getString(R.string.no_track));

                startTitleBlink();

                // Update the list to remove the play icon
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted on the seek bar. Each run copies the service position into the bar and the time
     * label, then posts itself again 1000 ms later while the service is playing, so the loop ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A known position also updates the label through TimeFormatter; an unknown
                    // position (-1) shows 0:00 instead.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else{
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the progress after 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes exactly one of Play and Pause visible. The playing flag is forced to false when the
     * service is on another playlist, so this screen never shows Pause for audio it does not
     * control.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show Play when audio is not playing and show Pause when audio is playing.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // Buttons are found lazily and cached; a layout without them is skipped silently.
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
     * Does nothing when the layout lacks the view, for example when the music controls stub did
     * not inflate.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            // Set the current time text
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            // Set the total time text
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no-track
     * comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Set shuffle icon accordingly to the given shuffle mode. */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and gets the active tint. SEQUENTIAL resets the
        // drawable and gets the inactive tint. Any other mode gets the same inactive styling and
        // returns before the shared tint line below.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int tint;

            switch (shuffleMode) {
                case SHUFFLE:
                    tint = activeColor;

                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;

                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Set repeat icon accordingly to the given repeat mode. */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
        // drawable. The first two get the active tint and OFF gets the inactive one, all applied
        // by the setColorFilter after the switch.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        int tint;

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeColor;

                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;

                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;

                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Refresh shuffle and repeat icons. */
    private void updateModeIcons() {
        // Both modes are read through the getters, so a persisted preference wins over the
        // playlist's and the service's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Update indicator icon color according to the track info text color.
     *
     * @param trackInfoTextColor The color of the track info text, or -1 to use the toolbar theme.
     */
    private void applyThemeColors(int trackInfoTextColor) {
        // -1 means no explicit color was given, and the primary text color of the toolbar theme is
        // used instead. If no toolbar theme attribute resolves, activeColor keeps its previous
        // value. inactiveColor starts equal to activeColor and becomes the theme's secondary text
        // color whenever the theme resolves.
        if (trackInfoTextColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyle != 0) {
                trackInfoTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                activeColor = trackInfoTextColor;
            }
        } else {
            activeColor = trackInfoTextColor;
        }

        // With no toolbar theme, both tints end up the same.
        inactiveColor = activeColor;

        // Get the Toolbar style, in order to correctly determine the secondary color
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeColor);
        }

        // These local lookups hide the cached fields of the same name, so tinting works whether or
        // not the lazy getters have run yet.
        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // The mode indicators get the inactive tint here; updateShuffleIcon and
            // updateRepeatIcon later switch an enabled mode to the active tint.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

      TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Show a confirmation dialog.
     * @param message The confirmation prompt.
     * @param onClick The click listener for the dialog buttons.
     * @param onCancel The cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal by back press
        // or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, onClick)
            .setNegativeButton(android.R.string.no, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change. The flag stays set until the next onPause clears
        // it.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request the Settings.System.WRITE_SETTINGS permission.
     *
     * @param requestCode The request code.
     * @param position The item position.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The request is stored so onActivityResult can continue it after the settings screen
        // returns. Every answer other than Yes, including cancelling the dialog, clears both
        // pending fields.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Opens the system screen where the user grants this package
                            // permission to modify system settings. Its result comes back to
                            // onActivityResult with PERMISSION_REQUEST_CODE_WRITE_SYSTEM_SETTINGS.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package URI opens that screen directly on this app's entry.
                            intent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SYSTEM_SETTINGS);

                            break;

                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPosition = -1;

                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;

                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Request the External Storage permission.
     *
     * @param requestCode The request code.
     * @param position The item position.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        // position carries the playlist index of the chosen track, which setAsSound receives as
        // menuPosition. Both pending fields use -1 to mean no request, and every exit path resets
        // them to -1.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        // If storage access is missing, the request goes either through a rationale dialog or
        // straight to the system prompt. The sound is then set later in onRequestPermissionsResult
        // for pendingPosition.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when Android asks for one, typically after an earlier
            // denial. Yes then opens the system prompt; No or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                               public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // Passes the stored pendingRequestCode, so the result can be
                                    // matched to the ringtone, notification or alarm type.
                                    ActivityCompat.requestPermissions(Audio119303.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);

                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;

                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;

                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared. A request code other than 1, 2 or 3 sets nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);

                    break;

                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case PERMISSION_REQUEST_CODE_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);

                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Get the sound type name.
     * @param type The sound type.
     *
     * @return the sound type name String.
     */
    private String getSoundTypeName(int type) {
        // Maps a RingtoneManager type to its display string. Any other type throws
        // IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;

            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;

            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;

            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Checks storage, playlist, index and track in turn, and each failure shows its own long
     * toast. Only a track that is not a live stream reaches SetRingtoneService, which receives the
     * item, the playlist folder and the sound type; its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int menuPosition, int type) {
        // External storage must be mounted
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem song = null;

                // An out-of-range position, including the -1 that marks no pending request, leaves
                // song null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(menuPosition)) {
                    song = playlist.getItem(menuPosition);
                }

                if (song != null) {
                    // Audio URL must not be a live stream.
                    if (song.type.isLiveStream()) {
                        Toast.makeText(Audio119303.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }  else  if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE ) {
                        // Reached when the device has telephony or the type is not a ringtone:
                        // notification and alarm sounds need no phone radio, and a ringtone
                        // without one gets the Wi-Fi-only toast instead.
                        Intent intent = new Intent(Audio119303.this, SetRingtoneService.class);

                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", song);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(Audio119303.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio119303.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio119303.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
                    Toast.makeText(Audio119303.this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls back to the index stored by saveListPosition, or to row 0 when nothing has been
     * stored yet.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // The key is shared with saveListPosition; getPreferences keeps it in a file private
            // to this Activity class.
            int listPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        // Remember the current list index.
        if (layoutManager != null) {
            // Stores the first fully visible row. NO_POSITION, which comes back for an empty list
            // or when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // When a playlist exists, its playback state name and current index are
                    // recorded as well.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread, so onPause waits for the
                    // write to finish.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and isSamePlaylist accepts the
     * service's playlist. Audio does not have to be playing. The field is copied into a local so
     * the null check and the call use the same reference.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        final AudioService audioService = this.audioService;

        if (audioService != null && playlist != null) {
            // Test if audio service is running the currently loaded playlist.
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Build the "listening to" text for the given track.
     *
     * @param item The track.
     * @return the text to share.
     */
    private String buildTrackLabel(AudioItem item) {
        // Builds "title (details)" from the non-empty fields. For title "Song", artist "Band",
        // album "LP" and year "2001" the result is "Song (Band, LP, 2001)"; with only year "2001"
        // it is "Song (2001)"; with only album "LP" it is "Song (LP)". With no title, the URI
        // alone is used, or an empty label if the URI is also empty. The label is then formatted
        // into the listening_to string.
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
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

                // For a remote item the URI follows after a space, as in "Song (Band) " plus the
                // URI. The title is non-empty on this branch, so the space is always added.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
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
     * Clears the in-flight lookup state at once, then on the handler's thread removes the progress
     * dialog, fills the track-info fields and shows the info dialog that onPrepareDialog renders.
     * Artist, album and year are reset to empty here, so those sections stay hidden for any track
     * shown this way.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        gettingInfoItem = null;

        // handler is final and set at construction, so the post always happens; the runnable
        // touches dialogs and fields on the thread that created the Activity.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Audio119303.this.removeDialog(ProgressDialogId);

                            String property = System.getProperty("line.separator");
                            String label = "";

                            // An empty DownloadResult means no stream data, and only the item's
                            // title and description are shown. Otherwise any song title from the
                            // stream follows the item title after a blank line, and a five-line
                            // block of status, listeners, peak, maximum and bitrate is built.
                            if (result != null && result != DownloadResult.empty()) {
                                String title = result.getSongTitle();

                                if (title.length() > 0) {
                                    title = item.title + property + property + title;
                                } else {
                                    title = item.title;
                                }

                                trackInfoTitle = title;
                                // A non-zero status selects the online label and zero selects
                                // offline; each line ends with the platform line separator except
                                // the bitrate line.
                                label = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property;
                                label += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + property;
                                label += getString(R.string.metadata_peak_listeners, result.peakListeners) + property;
                                label += getString(R.string.metadata_max_listeners, result.maxListeners) + property;
                                label += getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }

                            trackInfoShoutcast = label;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(TrackInfoDialogId);

                            isNewUrl(item.uri);
                        }
                    });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, reshuffling when
     * the mode is SHUFFLE. It then updates the icon, persists the mode under PLAYLIST_MODE and
     * toasts the message if one is given. Switching to SEQUENTIAL changes only the mode field
     * here; no order is restored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            // Set shuffle mode on the current playlist
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // The service's playlist is shuffled only when there is no local playlist or hasSameOrder
        // reports that its order differs from the local one.
        if (audioServicePlaylist != null) {
            // Set shuffle mode on the audio service playlist
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean playingOtherPlaylist = true;

                if (playlist != null) {
                    playingOtherPlaylist = !audioServicePlaylist.hasSameOrder(playlist);
                }

                if (playingOtherPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Store the mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // getShuffleMode reads this stored value first, so from now on it overrides the
                // playlist's own field.
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            // The service gets the mode through its setter and the local playlist through its
            // field. The value is persisted under REPEAT_MODE, which getRepeatMode prefers over
            // both.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Store the mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Play the chosen track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handle the music control buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the whole local playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist, resetting the start position
            // first.
            if (viewId == R.id.play) {
                // Ask the audio player to play the track at the current track index
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause playback by the audio player
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playback by the audio player
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Go to the previous track
                if (isPlayingCurrentPlaylist()) {
                    final AudioService audioService = this.audioService;
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio119303.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Advance to the next track
                if (isPlayingCurrentPlaylist()) {
                    final AudioService audioService = this.audioService;
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio119303.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, each with a short toast.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle the repeat mode.
                RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Reads the player type preference, binds both services unless they are already bound,
     * registers the three local receivers if they are not yet registered, then refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending; onStop
        // clears both flags after unbinding.
        if (!serviceBound && !bindRequested ) {
            // Bind to the Audio service
            bindRequested = true;

            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its START action; its connection callback starts
        // CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Prepare a local broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Prepare a local broadcast receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Prepare a local broadcast receiver
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service has connected, so the controls first show the stopped state;
        // onServiceConnected updates them again once the service is available.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager reports that a save or an expansion is in progress.
        if (playlistExpandable && !Audio119303_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist state to allow resuming playing
            // from the same list position next time.
            savePlaylistState();
        }

        // Cancelling ends the task's loop at the next track, since each iteration checks
        // isCancelled, and makes onPostExecute skip its list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets bindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister from the local broadcast operations
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Unregister from the local broadcast operations
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Unregister from the local broadcast operations
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next updatePlaybackUi and setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        stopRefreshSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember the current list position.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, the manager's last recorded status decides the refresh: EXPANDED
     * triggers a new expansion, SAVED reloads the file with a 24-hour age limit, and any other
     * status keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio119303_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A metadata lookup still running is cancelled, and the item and service references are
        // dropped before the Activity is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119303_activity_title);

        // The music controls are a ViewStub inflated here with the music_controls layout; with
        // NO_ID the inflated view keeps the id from its own layout. If nothing inflates, the stub
        // is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);

            View inflatedMusicControls = musicControls.inflate();

            if (inflatedMusicControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control is wired to this Activity, and onClick tells them apart by view id.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean displayProgressSpinner = false;

        // Restores the track-info state. A dialog that was showing, or an item whose lookup had
        // not finished, counts as busy, and that makes the playlist load below use an age limit of
        // 0 instead of 24 hours.
        if (savedInstanceState != null) {
            // Restore Activity state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            displayProgressSpinner = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingInfoItem != null) {
                displayProgressSpinner = true;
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

            // Restoring the pending-spinner flag lets onCreateOptionsMenu restart the spinner for
            // an expansion that was still running.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play request is read only on a fresh start, so recreating the Activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Check if the Activity was called from a notification.
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; a later path may set it before the playlist and service are both ready.
        playFirstOnLoad = false;

        // Check whether the playlist manager is already updating the playlist
        if (!Audio119303_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the manager is idle, an expandable playlist is loaded from its saved file, and a
            // non-expandable one is built at once from the four resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119303_track_types, R.array.Audio119303_track_files);

            if (playlistExpandable) {
                // Try to load the list of songs from file.
                needRefresh = true;

                // 86400000 ms is 24 hours; with a busy track-info state the limit is 0 instead.
                loadPlaylist(showingTrackInfo || displayProgressSpinner ? 0L : 86400000L);
            } else {
                // Built with the same id, source and owner as expandPlaylist uses, and the
                // persisted shuffle and repeat modes come from the getters.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119303/playlist_40";

                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio119303_track_files,
                        R.array.Audio119303_track_titles,
                        R.array.Audio119303_track_descriptions,
                        R.array.Audio119303_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Update the track list
                refreshTrackList();
            }
        } else {
            // The manager is already busy, for example after a rotation, so no new request is sent
            // and its broadcast will deliver the playlist. On a fresh start only the flags are
            // recomputed, and the spinner is restarted while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119303_track_types, R.array.Audio119303_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio119303_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Control the volume of the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first tint uses -1 and so comes from the toolbar theme; onToolbarSwatchReady may
        // tint the controls again later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes everything onCreate restores, including the info dialog's current scroll offset, read
     * from its live ScrollView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Only a dialog that is showing has a meaningful scroll offset. Otherwise the key is not
        // written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119303_activity_title);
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
     * Check whether the track URI differs from the last bad one.
     *
     * @param url the track URI.
     * @return true, if the URL is different from the last bad one.
     */
    private boolean isNewUrl(String url) {
        boolean newBadUrl = false;

        // A null URI is never new, and any other URI is new unless it equals lastBadUrl.
        if (url != null && !url.equals(lastBadUrl)) {
            newBadUrl = true;
        }

        return newBadUrl;
    }

    /**
     * Whether the cached copy of a file exists.
     *
     * @param path the cached file path.
     * @return true if the local file exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // False without the cache service or for a null or empty name. Otherwise the name is
        // turned into a path by the service and the file's existence is checked on disk;
        // CacheSyncTask calls this from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        // An empty result array means the prompt was dismissed without an answer. Any result other
        // than PERMISSION_DENIED counts as a grant and sets the sound for pendingPosition.
        final int permissionDenied = PackageManager.PERMISSION_DENIED;

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] != permissionDenied) {
                    // permission was granted.
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }

            break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION: {
                if (grantResult.length > 0 && grantResult[0] != permissionDenied) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }

            break;

            case PERMISSION_REQUEST_CODE_ALARM: {
                if (grantResult.length > 0 && grantResult[0] != permissionDenied) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permission, grantResult);
            break;
        }

        // The pending fields are cleared for every request code, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int menuItemIndex) {
        // An invalid or missing playlist position produces no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(menuItemIndex)) {
            return;
        }

        AudioItem song = playlist.getItem(menuItemIndex);

        if (song != null) {
            // Set the context menu title to the chosen song.
            contextMenu.setHeaderTitle(song.title);

            // Each entry carries the track position as its item id and the action as its group,
            // and onContextItemSelected reads both back.
            contextMenu.add(TrackInfoGroup, menuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasTelephony()) {
                contextMenu.add(RingtoneGroup, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            contextMenu.add(NotificationGroup, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(AlarmGroup, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(ShareGroup, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /** Handle item selection in the context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // An item id of -1 means the selection is not tied to a track, so the superclass handles
        // it.
        final int NotSelected = -1;
        final int menuItemIndex = item.getItemId();

        if (menuItemIndex == NotSelected) {
            // No item selected in the context menu.
            return super.onContextItemSelected(item);
        }

        // Dispatch the context menu selection.
        int groupId = item.getGroupId();

        switch (groupId) {
        // Track info shows the progress dialog first, and onPrepareDialog starts the lookup for
        // gettingInfoItem.
        case TrackInfoGroup:
            if (playlist != null) {
                AudioItem song = playlist.getItem(menuItemIndex);

                if (song != null) {
                    gettingInfoItem = song;
                    showDialog(ProgressDialogId);
                }
            }

            break;

        case RingtoneGroup:
            if (ringtoneEnabled) {
                // On Android M and later without the write-settings grant, the user is sent to
                // system settings first, and the storage-permission step follows in
                // onActivityResult.
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, menuItemIndex);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, menuItemIndex);
                }
            }

            break;

        case NotificationGroup:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, menuItemIndex);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, menuItemIndex);
                }
            }

            break;

        case AlarmGroup:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(PERMISSION_REQUEST_CODE_ALARM, menuItemIndex);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, menuItemIndex);
                }
            }

            break;

        case ShareGroup:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem song = playlist.getItem(menuItemIndex);

                    if (song != null) {
                        String intentText = buildTrackLabel(song);

                        // An empty label is replaced by the listening_to text built around the app
                        // name from the theme.
                        if (intentText.length() == 0) {
                            intentText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, intentText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;

        // Downloads the track through the cache service and plays it when the download is done. A
        // PendingIntent that starts AudioService at this index with the playlist id and title is
        // passed along, together with a second PendingIntent that reloads the saved playlist. With
        // the cache service unbound, the same request goes out as a DOWNLOAD intent.
        case 11:
        {
            // Download the track and play it from the cache.
            if (playlist != null) {
                AudioItem song = playlist.getItem(menuItemIndex);

                if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator;
                    // PendingIntents for the same service with the same code and an equal intent
                    // would resolve to one shared instance.
                    int nextId = IdGenerator.next();
                    Playlist loadedPlaylist = playlist;
                    String trackTitle = song.title;
                    Intent serviceIntent = new Intent(
                            "com.ElraRia.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    serviceIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", menuItemIndex);
                    serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                    if (loadedPlaylist != null) {
                        serviceIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", loadedPlaylist.id);
                    }

                    serviceIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio119303_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        serviceIntent.putExtra("com.ElraRia.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio119303_PlaylistManager.createLoadIntent(this, "Audio119303_playlist.json");
                    PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                    serviceIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                    PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, serviceIntent, 0);

                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(song.uri, false, true, playPendingIntent);
                        } else {
                            intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", song.uri);
                            intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                            intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        break;

        // Downloads the track into the cache without autoplay, through the bound service or
        // through a DOWNLOAD intent when unbound. Live streams and tracks that are not
        // downloadable are skipped.
        case 12:
            // Download the track into the cache.
            if (playlist != null) {
                AudioItem song = playlist.getItem(menuItemIndex);

                if (song != null && song.isDownloadable() && !song.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ElraRia.extra.FROM_URI", song.uri);
                        intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(song.uri);
                    }
                }
            }

            break;

        // Deletes the cached copy only when the cache service is bound; otherwise nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem song = playlist.getItem(menuItemIndex);

                if (song != null) {
                    audioCacheService.deleteCachedFile(song.uri);
                }
            }

            break;

        // Both groups play the chosen track the same way a row click does.
        case 14:
        case 15:
            playTrackAt(menuItemIndex);

            getEventName();
            getActivityTitleForAnalytics();

            break;

        // Pause and stop act only when the chosen row is the service's current track in this
        // playlist. Autoplay is turned off and the start position reset before the action intent
        // is sent.
        case 16:
            // Pause the selected track.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            break;

        case 17:
            // Stop the selected track.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            break;

        // Rewind: for the track the service is on, playback seeks to 0 and the cached position is
        // also set to 0. For any other track only the cached position is reset, which needs the
        // cache service. The list is redrawn whenever something changed.
        case 18:
        {
            // Rewind the selected track to the start.
            boolean updateUi = false;

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(menuItemIndex), 0);
                    }

                    updateUi = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemPosition(playlist.getUri(menuItemIndex), 0);
                    updateUi = true;
                }

                if (updateUi) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        break;

        // Deletes the cached copy directly when the cache service is bound, otherwise through a
        // DELETE intent to the service.
        case 19:
            // Delete the track from the cache.
            if (playlist != null) {
                AudioItem song = playlist.getItem(menuItemIndex);

                if (song != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.ElraRia.extra.FROM_URI", song.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(song.uri);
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
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused, and their contents are set in
        // onPrepareDialog each time they are shown. The info view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach it.
        Dialog dialog;

        switch (id) {
            case TrackInfoDialogId:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog with OK or by cancelling clears the flag, so
                                // a recreated Activity does not show the dialog again.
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

            case ProgressDialogId: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog so the next use creates
                // a new one. With no task running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            removeDialog(ProgressDialogId);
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

        // The dialog is filled only while showingTrackInfo is set. Each section (artist, album,
        // year, stream info, description) shows its heading, divider and text only when its value
        // is non-empty, and hides all three otherwise.
        if (id == TrackInfoDialogId) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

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

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // The scroll offset is restored in a posted runnable, after layout,
                        // because before layout the content has no height to scroll through.
                        if (scrollView != null) {
                            // Restore the scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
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

                return;
            }
        } else if (id == ProgressDialogId) {
            // Picks the lookup for gettingInfoItem. Live streams use Downloader on the URI unless
            // it equals lastBadUrl, in which case the dialog opens at once with an empty result.
            // Assets are read through an AssetFileDescriptor, and everything else goes to
            // RemoteInfoTask on the URI. With no item at all, an error task is posted instead.
            AudioItem item = this.gettingInfoItem;

            if (item != null) {
                // For live streams, a remote lookup runs unless the URI equals lastBadUrl. In
                // that case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.gettingInfoItem = item;

                        Audio119303_DownloadListener callback = new Audio119303_DownloadListener(this, item);
                        Downloader remoteTask = new Downloader(callback);

                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});

                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());

                    return;
                }

                this.gettingInfoItem = item;

                Audio119303_TrackInfoListener callback = new Audio119303_TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);

                    infoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths join the playlist folder and the URI: folder "tracks" and
                        // URI "a.mp3" open "tracks/a.mp3", while a null or empty folder uses the
                        // URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});

                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, no lookup runs; the in-flight state is
                        // cleared and a show-track-info task for the item is posted to the handler
                        // instead.
                        e.printStackTrace();

                        infoTask = null;
                        this.gettingInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio119303_ShowTrackInfoTask(this, item));
                        }

                        return;
                    }
                }

                RemoteInfoTask fileTask = new RemoteInfoTask(callback);

                infoTask = fileTask;
                fileTask.execute(new String[] {item.uri});

                return;
            }

            if (handler != null) {
                handler.post(new Audio119303_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // Check whether the color is valid (an actual color).
        if (toolbarColor != -1) {
            // A toolbar color of -1 is not a real color, so the control background is left
            // unchanged.
            this.toolbarColor = toolbarColor;

            LinearLayout customControls = (LinearLayout)findViewById(R.id.music_controls);

            if (customControls != null) {
                customControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The text color is applied either way; -1 makes applyThemeColors fall back to the toolbar
        // theme.
        applyThemeColors(textColor);
    }

    /**
     * Dispatch clicks in the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts false, so any item not claimed below, including a repeat choice made
        // without a playlist, is passed to the superclass.
        boolean handled = false;
        Intent intent = null;
        RepeatMode repeatMode = null;
        ShuffleMode shuffleMode = null;

        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop playback by the audio player
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }

            break;

            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
            }

            break;

            // The repeat choices apply only when a playlist is loaded, and they show no toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
            }

            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
            }

            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
            }

            break;

            // Shuffle choices apply the mode without a toast, whether or not a playlist is loaded.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
            }

            break;

            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
            }

            break;

            // Refresh first saves the list position, then expands the playlist again from
            // resources; refreshTrackList scrolls back to that position once the new list arrives.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.share:

                String shareText = "";

                // Sharing prefers the service's now-playing title formatted into listening_to,
                // followed by a space and the URI when the current track is remote. Without a
                // service track it uses the local current item's label, and as a last resort the
                // app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem song = audioService.getCurrentItem();

                    if (song != null && song.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += song.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }

                // Reached when neither the service nor the playlist yields text, so the shared
                // text is never empty.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;

                break;

            default:
                break;
        }

        // If no option has handled the event, try the super class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode under Playlist options
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        // Checks the radio item matching the current shuffle mode; any mode other than SEQUENTIAL
        // checks the on item.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = R.id.shuffle_mode_on;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }

                MenuItem item = subMenu.findItem(checkedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode under Playlist options
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Off is checked by default, so any repeat mode other than ONE_TRACK or ALL_TRACKS
                // checks the off item.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;

                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;

                    break;

                default:
                    break;
                }

                MenuItem item = subMenu.findItem(checkedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialize the contents of the Activity's options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item always shows in the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // Check to see if the refresh can be shown/hidden
        if (needRefresh) {
            // Keeping the refresh item lets spinners attach to it, and a spinner requested before
            // the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the progress spinning icon if needed.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Without a refresh item, startRefreshSpinner only records the request and
            // stopRefreshSpinner only clears the flag.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen checks the grant again. If it was granted and a
        // request is still pending, the storage-permission step continues; if not, the pending
        // request is dropped.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A helper method to show a toast.
     * @param msg The message.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so rapid mode changes replace its text instead of queuing
            // separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The Audio service connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service object, which is read directly;
            // serviceBound becomes true before the controls are updated.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the player controls.
            updatePlaybackUi();

            // A service paused on this playlist gets the blinking time label at once, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                // Start the progress blinker if the track is paused
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that isSamePlaylist accepts, its
                // object replaces the local one, so both share the current index and state and the
                // adapter shows it. If the service's playlist is null or empty, it receives the
                // local one. A non-empty unrelated playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoPlayTrack wins over playFirstOnLoad, and both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }

            // Refresh shuffle and repeat icons.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The Audio cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is read from the binder's reference in the same way as the audio
            // service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // Sets the service's current file and calls mergeAndDeleteCache with this screen's
            // cache file name before any sync starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119303_cache.dat");
            // A new sync task is created on each connection, after the cache service is ready;
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119303.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Get shuffle mode for the current playlist.
     *
     * @return the shuffle mode for the current playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Use the persisted shuffle mode if available.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        // The persisted preference is used first, then the local playlist, the service and finally
        // SEQUENTIAL. loadShuffleMode returns SEQUENTIAL's name when nothing is stored, so the
        // later steps are reached only if getAppPrefs yields no preferences.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }  else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Get repeat mode for current playlist.
     *
     * @return the repeat mode for the current playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use the persisted repeat mode if available.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // The same order as for shuffle: persisted preference, local playlist, service, then OFF.
        // The later steps are reached only if getAppPrefs yields no preferences.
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
     * Get the application preferences.
     *
     * @return the application preferences.
     */
    private SharedPreferences getAppPrefs() {
        // A fixed named file, unlike getPreferences, whose file belongs to this Activity class;
        // the mode keys live here.
        final String AUDIO_PREFS = "com.ElraRia.AudioActivity";
        final int PRIVATE_MODE = MODE_PRIVATE;

        return getSharedPreferences(AUDIO_PREFS, PRIVATE_MODE);
    }

    /**
     * Returns the shuffle mode for the playlist.
     *
     * @return The shuffle mode for the playlist - could be null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            // The stored text must be a ShuffleMode constant name, since valueOf throws
            // IllegalArgumentException for any other string.
            String mode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

            shuffleMode = ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    /**
     * Returns the repeat mode for the playlist.
     *
     * @return The repeat mode for the playlist - could be null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPrefs();

        if (preferences != null) {
            // The stored text must be a RepeatMode constant name, since valueOf throws
            // IllegalArgumentException for any other string.
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    /**
     * Hand the given playlist to the Audio service, keeping the current track
     * when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly. If the service's
        // playlist matches the activity's playlist field, only the playback state is copied before
        // the handover. Otherwise the new playlist is accepted only when isSamePlaylist matches
        // it, and the service's current track is carried over to the new playlist first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on an unrelated playlist is left alone: no state is copied and
                        // setPlaylist is not called.
                        return;
                    }

                    // The service's own current index is trusted only if the new playlist's item at
                    // that index is still the item the service reports as current. Otherwise the
                    // track is looked up again in the new playlist, first as an item, then by URI.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service is on index 3. If the new playlist's item 3 is the same
                    // item as the service's current item, 3 is kept. Otherwise the item is
                    // searched for, first as an item and then by URI. If neither search finds it,
                    // the index stays -1.
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so list rows show the right
                // play marker.
                newPlaylist.playbackState = audioService.getState();
            }

            // The start position is reset with every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The receiver that receives Audio service notifications.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only handle notifications for the playlist loaded in this Activity.
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts are ignored unless the service holds this screen's playlist, so
                // another screen's playback does not change these controls.
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ElraRia.extra.STATE");

                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name, which valueOf turns
                // back into the enum.
                PlaybackState playbackState = PlaybackState.valueOf(state);

                switch (playbackState) {
                // While preparing, the title shows the service's now-playing text, Pause is shown
                // early, the label stops blinking and the progress restarts at 0:00.
                case Preparing:
                    if (audioService != null) {
                        String trackTitle = audioService.getNowPlayingText();

                        setTrackTitle(trackTitle);
                    }

                    updatePlayPauseButtons(true);

                    startTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // Update player controls to reflect playing state
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    startTitleBlink();

                    break;

                // A pause shows Play and starts blinking the time label; Playing, Preparing and
                // Stopped all stop the blinking again.
                case Paused:
                    updatePlayPauseButtons(false);

                    // Start the progress blinker
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }

                    break;

                // The seek bar is looked up again if onStop dropped it, then progress, time and
                // buttons are reset.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    startTitleBlink();

                    // Clear the track title unless it already shows "no track".
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Blanks the title after a stop unless it already shows the no-track text,
                        // which is kept as it is.
                        setTrackTitle("");
                    }

                   break;

                default:
                    break;
                }

                // Refresh the play indicators in the list.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar with the current position.
                if (seekBar != null) {
                    // Position updates are ignored until the seek bar has been found; the
                    // SEEK_POSITION extra defaults to 0.
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text.
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track string. While the service is stopped, a real
                // text is blanked instead, unless the title already shows no-track, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // The error text goes into statusText too, so updatePlaybackUi does not overwrite
                // it until it is replaced.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * The receiver that receives Ringtone or Notification sound set results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are matched, and neither changes the screen.
            final String action = intent.getAction();

            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set.
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
                // The ringtone could not be set.
            }
        }
    }

    /**
     * The receiver that receives Playlist manager notifications.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's shared playlist with the
            // current modes; NOT_LOADED falls back to expanding from resources; ERROR with
            // ERROR_EXPANDING stops the spinner; PLAYLIST_SAVED needs no action.
            final String action = intent.getAction();

            if ("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist is loaded from file.
                boolean restartAudioService = true;

                // Checked before the local playlist is replaced: the service is handed the new
                // list only if it exists and either has no playlist or has one that isSamePlaylist
                // accepts as the old local list.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartAudioService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist arrives through the manager's static getter, and the current
                // shuffle and repeat modes are applied over whatever the file stored.
                Playlist loadedPlaylist = Audio119303_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the service with the new object first, so refreshTrackList and
                    // updatePlaybackUi see the carried-over current index.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    // The playlist is saved again right after loading, with the modes just
                    // applied.
                    savePlaylistState();

                    // restartAudioService can be true only when audioService was non-null at the
                    // check above.
                    if (restartAudioService) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        // Start the progress blinker if the track is paused
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded from file.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist is expanded by the playlist manager.
                boolean restartAudioService = true;

                // Same restart check as for a loaded playlist; this branch does not save
                // afterwards and always stops the spinner.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartAudioService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio119303_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (restartAudioService) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.ElraRia.Audio119303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist was saved.
            } else if ("com.ElraRia.Audio119303.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING needs handling
                // here.
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    private void refreshTrackList() {
        // Without the list view there is nothing to refresh, and pending auto-play stays in place
        // for a later call.
        if (trackList == null) {
            return;
        }

        // Notify the Adapter that the list of songs has been updated.
        if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this Activity as its item-click and
            // context-menu listener. Later calls swap the playlist into the existing adapter.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119303));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll position is restored on every refresh, including after a manual refresh.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The pending auto-play runs only if the service is stopped, or paused on a different
            // playlist, so playback already under way is not interrupted. The request is consumed
            // either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With neither auto-play nor play-first pending, the method returns here and
                // leaves playFirstOnLoad untouched.
                if (!playFirstOnLoad) {
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Reached only when a playlist and the service exist; the play-first request is
            // consumed whether or not a track started.
            playFirstOnLoad = false;
        }
    }

    /**
     * Play the track at the given position of the current playlist.
     */
    private void playTrackAt(int menuItemIndex) {
        // Moves the current index, then validates the position through the adapter's item. With an
        // item and a service, the playlist is handed over with autoplay off, and the play action
        // is sent for the index. If the service is not bound yet, it is bound with the same intent
        // and the connection callback refreshes the controls; otherwise they are refreshed here.
        if (playlist != null) {
            playlist.setCurrentIndex(menuItemIndex);
        }

        // Get the selected song. Validate selection.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
        // A missing adapter or item leaves selectedSong null, and nothing is sent to the service.
        AudioItem selectedSong = playlistAdapter != null ?
                ((AudioItem)playlistAdapter.getItem(menuItemIndex)) :
                null;

        if (selectedSong != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", menuItemIndex);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Binding with the play intent also covers a service that connected after onStart's
            // bind was undone.
            if (!serviceBound) {
                bindRequested = true;

                // Bind to the Audio service.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the player controls.
            updatePlaybackUi();
        }
    }

    /**
     * Synchronizes the cache states of the playlist tracks with the Audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. The background work reads the activity's playlist, services
         * and cache helper through this reference.
         */
        Audio119303 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Snapshots taken once at the start; the loop works on these references even if the
            // activity swaps them later.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // The network check only gates starting queued downloads; state fixes run while
                // offline as well.
                boolean online = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean validCopy = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The current item is the service's only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used, and no track counts as current.
                    AudioItem currentItem = validCopy ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    changed = false;

                    // Each iteration checks isCancelled, so cancelling from onStop stops the walk
                    // at the next track.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = playlist.getItem(i);

                        if (song != null) {
                            String uri = song.uri;
                            boolean currentTrack = song.matches(currentItem);

                            // Only tracks with a download record are reconciled against the disk.
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A track stays marked as cached only while its file exists; a
                                // missing file clears the mark.
                                if (cacheItem.cached) {
                                    // A track stays marked as copied only while its file is
                                    // present.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded track becomes copied when its file is
                                    // present. Otherwise it is reset to NONE.
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A DOWNLOADED track whose file is present is marked
                                        // cached; one whose file is gone is reset to NONE. Both
                                        // count as a change.
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A queued track starts downloading when downloads are allowed and
                                // it is downloadable and not a live stream. A PLAYING or STREAMING
                                // mark on any track that is not the service's current one is reset
                                // to STOPPED.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (song.isDownloadable() && !song.type.isLiveStream()) {
                                        // Start downloading the URI.
                                        activity.audioCacheService.downloadFile(song.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!validCopy || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state its record is
                            // left unchanged.
                            if (validCopy && currentTrack) {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Process the playlist without the Audio service.
                    int count = playlist.size();

                    changed = false;

                    // Without the audio service only the cached-file rules run; playing marks and
                    // queued downloads are left as they are.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = playlist.getItem(i);

                        if (song != null) {
                            String uri = song.uri;

                            // The cached and downloaded rules match the branch above, and a track
                            // with nothing to fix is skipped with continue.
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The primitive flag is autoboxed into the Object result that onPostExecute casts back
            // to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
