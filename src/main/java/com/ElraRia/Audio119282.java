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

/**
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus. refreshList passes this object three times when it builds the PlaylistAdapter, and
 * onCreate registers it as the click listener of the play, pause, prev, next, shuffle and repeat
 * buttons.
 */
public class Audio119282 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult acts only on this code. Its value stays clear of 1 to 3, which are reused
     * as permission request codes.
     */
    private static final int RINGTONE_SET_PENDING = 50;
    /**
     * SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND serve twice: as context-menu group
     * ids and as the request code given to ActivityCompat.requestPermissions.
     * applySoundWithPermission and onRequestPermissionsResult map the code back to a
     * RingtoneManager type, so renumbering one of them changes both paths at once.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Group ids that onContextItemSelected switches on. onCreateItemContextMenu adds entries only
     * for TRACK_INFO, the three sound groups and SHARE; the download and playback groups are still
     * dispatched if a menu item arrives carrying them.
     */
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_NOW = 14;
    private static final int PLAY_NEXT = 15;
    private static final int PLAYBACK_PAUSE = 16;
    private static final int PLAYBACK_STOP = 17;
    private static final int PLAYBACK_RESTART_AT = 18;
    private static final int PLAYBACK_DELETE = 19;
    /**
     * File name passed to the playlist manager for LOAD, SAVE and EXPAND, so all three act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio119282_playlist.json";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day: the MAX_AGE_MILLISECS sent with a LOAD from
     * onCreate and onRestart.
     */
    private static final long REFRESH_INTERVAL_MILLISECS = 1000L * 60L * 60L * 24L;
    /**
     * Zero max age, chosen in onCreate when a track info dialog was showing or its lookup was
     * pending before recreation.
     */
    private static final long NO_REFRESH_INTERVAL_MILLISECS = 0L;
    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * Preparing the progress dialog starts the lookup; the info dialog is filled from the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Bundle keys written in onSaveInstanceState. onCreate reads them back when savedInstanceState
     * is non-null; onRestoreInstanceState does nothing beyond the superclass.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static boolean keepAlive = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Window color from the toolbar swatch; assigned only when onToolbarSwatchReady gets a value
     * other than -1, and then painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can go into
     * the bundle. updateSeekBar, the Stopped state handler and the now-playing handler compare it
     * with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Playback service, taken from the binder in onServiceConnected and set to null in onDestroy.
     * Uses test it first or sit behind isPlayingCurrentPlaylist, which is true only when it is
     * non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in the cache connection callback and false on disconnect or in onStop; onStart
     * binds the cache service while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog. onPrepareDialog fills its views
     * and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings hold what the info dialog shows. showTrackInfo
     * sets them from a lookup result, onCreate restores them from the bundle, and onPrepareDialog
     * hides each section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. The TRACK_INFO menu action sets it before showing the
     * progress dialog; showTrackInfo, a cancelled progress dialog, a failed asset open and
     * onDestroy clear it. It goes into the bundle so onCreate can restore it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background lookup started in onPrepareDialog; a Downloader, AssetInfoTask or RemoteInfoTask
     * is stored here. Cancelling the progress dialog or destroying the activity calls cancel(true)
     * on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write on one thread is seen by reads on another; it is compared in
     * isDifferentFromLastUrl and carried across recreation in the bundle.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes through the playlist manager, as decided by
     * Playlist.isExpandable on the type and file arrays. It makes onStop save the playlist and
     * onRestart check the manager's status.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner made before the options menu existed.
     * showRefreshAction sets it and clears it once the spinner is on the menu item, and
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set in onCreate for expandable playlists
     * and restored from the bundle.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog skips filling views while it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved once in onCreate while still -1; ThemeResolver.getName(this, themeId) gives the
     * fallback share text when nothing describes the track.
     */
    int themeId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry a sound request across the asynchronous
     * system steps: the confirm dialog, the write-settings screen and the permission callback. -1
     * means nothing is pending, and each end of the chain resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected; bindRequested is set when bindService is called,
     * and onStart checks it so it does not bind a second time while a connection is still on its
     * way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags for context and options menu entries; all start true and nothing in this class assigns
     * them again. Each sound action re-checks its flag in onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies next: the runnable shows the time label when this is
     * true, hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the constructing thread, the main thread for an activity, so
     * showTrackInfo and the error and fallback tasks posted to it touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * onServiceConnected or refreshList, whichever first runs with both a playlist and a service,
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. onStart and playTrackAt bind it and onStop unbinds it.
     * On connect it refreshes the controls, settles which playlist object the screen and service
     * share, and then performs any auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; get() may yield null, which the
            // later checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls reflect whatever the
            // service is already playing.
            updateSeekBar();
            // If the service already holds this screen's playlist in the Paused state, the blinker
            // is stopped.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null)
                    blinkRunner.stop();
            }
            // When the service holds a non-empty playlist that isSamePlaylist accepts, the screen
            // adopts the service's object, so both share one current index and playback state.
            // When the service has none or an empty one, the screen's playlist is handed over. A
            // different non-empty service playlist is left in place and nothing is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off to the service also resets the start position to 0 and
                        // clears the resume flag before any play command.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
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
                // autoPlayTrack takes precedence over autoPlayPending; both are cleared after the
                // play command, so a later reconnect does not replay the request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators follow getShuffleMode and getRepeatMode, which read the saved
            // preferences before looking at the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; onStart binds it and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Names the shared cache file, then calls mergeAndDeleteCache with this screen's own
            // cache file name; a fresh CacheSyncTask is started after both, on each connect.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119282_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reaches the activity's fields through owner, so owner must be set
            // before execute().
            cacheSyncTask.owner = Audio119282.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops playlistLoader.
            playlistLoader = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and current time label. It re-posts
     * itself only while isPlaying() is true, so the loop ends by itself after a pause or stop;
     * updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int curPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows 0:00.
                    if (curPosition != -1) {
                        progressBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        progressBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119282_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called by the base class with the toolbar swatch colors, where -1 means a color is missing.
     * A missing window color leaves the music controls' background untouched, and a missing accent
     * makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int accentColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Derives accentColor and iconColor, then tints the music controls. Play, pause, prev, next
     * and the title and time texts take the accent; the shuffle and repeat indicators take
     * iconColor. With accentColor -1 and no toolbar_theme attribute, the field keeps its previous
     * value, which on first use is its initializer.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // iconColor starts equal to the accent and becomes ThemeUtils.getSecondaryTextColor of the
        // themed context, computed from the accent, when toolbar_theme resolves.
        iconColor = this.accentColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(this.accentColor);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(this.accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(this.accentColor);
    }

    /**
     * Stores the text first and looks the view up lazily; onStop and playTrackAt null
     * trackTitleView, so the next call finds it again.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Starts the Blinker and makes the time label visible at once, so the label is not left hidden
     * by a previous blink phase.
     */
    private void startBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play and pause. Playback counts only when the service is playing this
     * screen's playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean musicIsPlaying) {
        musicIsPlaying = musicIsPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (musicIsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (musicIsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * setTotalTimeText and setCurrentTimeText look their view up on first use and keep it; a
     * missing view makes them do nothing.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Zeroes the seek bar and the current time label; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Decides whether the device can take a ringtone. A missing TelephonyManager counts as a
     * phone; PHONE_TYPE_NONE, the type of a device without a phone radio, returns false, which
     * hides the ringtone menu entry and makes startSetRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        } else {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                return true;
        }
        return false;
    }

    /**
     * Below Build.VERSION_CODES.M (API 23) the write-settings right needs no runtime check, so the
     * result is true; from M on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canSetRingtone = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canSetRingtone = Settings.System.canWrite(this);
        return canSetRingtone;
    }

    /**
     * Yes and No share one listener, which tells them apart by the which argument; dismissing with
     * back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First gate of a sound request when the app may not write system settings. The request is
     * stored, then the user is asked; Yes opens the system's write-settings screen with
     * RINGTONE_SET_PENDING and onActivityResult continues from there, while No or cancel drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for the package named in this URI, so
                                // it has to equal the app's installed package name.
                                Uri packageUri = Uri.parse("package:com.ElraRia");
                                intent.setData(packageUri);
                                startActivityForResult(intent, RINGTONE_SET_PENDING);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
     * Second gate: storage write permission. If granted, the SET code picks the RingtoneManager
     * type, startSetRingtone runs at once and the request is cleared. Otherwise the runtime
     * request uses the SET code as request code, after a confirm dialog when a rationale is due.
     * Example: SET_ALARM_SOUND (3) for track 5 without permission or rationale sends
     * requestPermissions with code 3, and onRequestPermissionsResult then calls
     * startSetRingtone(5, TYPE_ALARM).
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored request code when the user confirms;
                                        // both pending fields must still hold the request when
                                        // onRequestPermissionsResult arrives.
                                        ActivityCompat.requestPermissions(Audio119282.this,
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
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than the three SET constants does nothing here, though the pending
            // fields are still cleared.
            switch (requestCode) {
                case SET_RINGTONE:
                    startSetRingtone(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    startSetRingtone(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    startSetRingtone(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and hasTelephony for ringtones. Only then does SetRingtoneService get the item,
     * folder and type. Each failure shows a long toast.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type as
                        // extras; its outcome arrives as a local broadcast on SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException. Callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. A shell playlist with the screen's id, modes and owner class is handed over through the
     * static setLoadedPlaylist before the service starts; the finished list comes back by the
     * PLAYLIST_EXPANDED broadcast and getLoadedPlaylist. The refresh spinner shows until that
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119282.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119282_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as the resource-built playlist in onCreate.
        builder.id = "Audio119282/playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119282_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119282_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119282_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119282_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119282_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the stored playlist file, passing maxAgeMillis. The answer comes
     * back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ElraRia.Audio119282.PlaylistManager.action.LOAD", null,
                this, Audio119282_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist on screen and then handles auto-play. The adapter is created on
     * the first call and given the new playlist afterwards, and the scroll position saved by
     * saveListState is restored. Nothing plays unless both a playlist and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio119282));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // An auto-play request plays only when the service is stopped, or paused on a
            // different playlist; a track of this playlist paused in the service, or anything
            // playing, is left alone. Example: autoPlayTrack 2 with the service paused on this
            // same playlist plays nothing, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist differs from this screen's, it is replaced only if
                // it is the same list as the new one; otherwise it is left alone. The new playlist
                // then takes the service's current track. The service index is used first. If that
                // index is -1 or the new playlist holds another item there, the current item is
                // looked up by identity, then by URI.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE, opened by name. The list position
     * uses getPreferences, a different file private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ElraRia.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the screen's playlist, updates the indicator, and
     * stores the mode name under REPEAT_MODE with a synchronous commit; a non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Defaults to OFF when nothing is stored. Enum valueOf returns a constant or throws, so with
     * preferences present the result is non-null and getRepeatMode's fallback chain runs only when
     * getAppPreferences yields null. A stored name that is not a RepeatMode constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * OFF and any other mode show the plain repeat icon in iconColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the screen's playlist, then the service's playlist only when hasSameOrder reports a
     * different order or the screen has no playlist. The indicator is updated and the mode name is
     * stored under PLAYLIST_MODE with a synchronous commit; a non-empty message is shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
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
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored under PLAYLIST_MODE; as with repeat mode, a
     * stored name that is not a constant throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Saved preference first, then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint to the accent; SEQUENTIAL and
     * any other mode reset the shuffle icon in iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws the music controls from the service. The seek bar is looked up again on each call,
     * since onStop nulls it. When the service plays this screen's playlist, the bar is enabled,
     * sized to the track duration and positioned, the labels and buttons are set, and the
     * one-second updater starts if playing. Otherwise everything resets to 0:00 and no_track with
     * a blinking time label, and the list is redrawn. recyclerView must already exist, as onCreate
     * sets it before onStart.
     */
    private void updateSeekBar() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            boolean audioServiceAvailable = (audioService != null) && isPlayingCurrentPlaylist();
            if (audioServiceAvailable) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view
                    // has been found yet or the title is null or the no_track string.
                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as 0 and 0:00; a duration of -1 shows 0:00 as total
                    // time.
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int playbackDuration = audioService.getDuration();
                    timeText = "0:00";
                    if (playbackDuration != -1)
                        timeText = TimeFormatter.format(playbackDuration);
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // A service without a track leaves the bar enabled at 0.
                    progressBar.setProgress(0);
                }
                // User drags seek the service only while it still plays this playlist, and the
                // label follows the drag either way. Calls to setProgress from code arrive with
                // fromUser false and are ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service exists, the screen has a playlist and isSamePlaylist accepts the
     * service's playlist; the controls, the service receiver and the prev and next buttons depend
     * on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row under listIndex, or 0 when none is fully visible
     * (RecyclerView.NO_POSITION), as with an empty list. The playback state name and current track
     * index are stored beside it; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Plays one track through the service. The playlist's current index is set first, then the
     * adapter supplies the item; with no adapter, no item or no service, nothing is sent. The
     * service receives this playlist and a play intent carrying TRACK_INDEX, and clearing
     * trackTitleView forces a fresh title lookup. The same intent is used for binding when no
     * connection exists; otherwise the controls are redrawn at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list itself travels through the static
     * setLoadedPlaylist, which is called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119282.PlaylistManager.action.SAVE", null,
                this, Audio119282_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio119282_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for a null URI or one equal to lastBadUrl. onPrepareDialog then skips the lookup and
     * shows the dialog without stream data.
     */
    private boolean isDifferentFromLastUrl(String currentUrl) {
        return currentUrl != null &&
                !currentUrl.equals(lastBadUrl);
    }

    /**
     * Shows the info dialog for a finished lookup. The task and pending fields are cleared at
     * once; the rest runs in a runnable posted to handler, so it executes on the UI thread
     * whatever thread calls this. The runnable removes the progress dialog and fills the trackInfo
     * fields before showDialog, so onPrepareDialog reads the new values; artist, album and year
     * are set empty, hiding those sections.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String shoutcastInfo = "";
                    String dialogTitle;
                    // A non-empty result adds a block of stream figures: online when status is
                    // non-zero, then current and unique listeners, peak, maximum and bitrate, one
                    // per line. Example: item title "Radio" and song title "Song" give the dialog
                    // title "Radio", two line separators, then "Song".
                    if (result != null && result != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        String onlineStatus = getString(
                                result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        dialogTitle = item.title;
                        if (result.getSongTitle().length() > 0)
                            dialogTitle +=
                                    separator + separator + result.getSongTitle();
                        shoutcastInfo =
                                onlineStatus + separator +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    } else {
                        dialogTitle = item.title;
                    }
                    trackInfoTitle = dialogTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for one item. With a title, present artist, album and year are
     * appended in parentheses, separated by commas: "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)", and year alone gives "Song (1999)". Live streams append a space and the
     * URI. Without a title the URI alone is used. The result is then wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += (", " + album);
                        if (hasYear)
                            title += (", " + year);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += (", " + year);
                    } else {
                        if (hasYear)
                            title += year;
                    }
                    title += ")";
                }
                message = title;
                if (item.type.isLiveStream()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                    message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns the refresh menu item into a spinner. Before the menu exists only progressWhenReady is
     * set, and onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshAction() {
        progressWhenReady = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressWhenReady = false;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered spinner request; called after
     * expansion, on an expansion error and in onStop.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressWhenReady = false;
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the track index and its group id carries the action;
     * onContextItemSelected reads both back. The ringtone entry appears only when hasTelephony() is
     * true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony())
                menu.add(SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An id of -1 and unknown groups go to the superclass. Every handled group returns true, even
     * when its checks stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case TRACK_INFO:
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;
            // The three sound actions go through the write-settings gate first, then the storage
            // permission gate.
            case SET_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings())
                        applySoundWithPermission(SET_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(SET_NOTIFICATION_SOUND,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND,
                                trackIndex);
                    }
                }
                break;
            case SET_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        applySoundWithPermission(SET_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
                }
                break;
            // Shares describeItem text as plain text through ACTION_SEND; a missing playlist or
            // item shows an error toast instead.
            case SHARE:
                if (showShareMenu) {
                    // intent and requestErrorId record the outcome: the playlist and item checks
                    // leave one of them set.
                    Intent intent = null;
                    int requestErrorId = -1;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = describeItem(item);
                            if (message.length() == 0) {
                                String title = ThemeResolver.getName(
                                        this, themeId);
                                message = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            requestErrorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        requestErrorId = R.string.error_no_playlist;
                    }
                    if (requestErrorId != -1)
                        Toast.makeText(this, requestErrorId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Downloads and then plays a remote, non-live item. The play request is wrapped in a
            // PendingIntent with its own request code from IdGenerator; PendingIntents with equal
            // intents and the same request code are treated as one, so distinct codes keep
            // requests apart. The cache service gets the request directly when bound, or through a
            // DOWNLOAD intent with AUTOPLAY true otherwise.
            case DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int downloadRequestId = IdGenerator.next();
                        Playlist requestPlaylist = playlist;
                        String title = item.title;
                        Intent requestIntent =
                                new Intent("com.ElraRia.audio.action.PLAY",
                                        null, this, AudioService.class);
                        requestIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                        requestIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (requestPlaylist != null)
                            requestIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    requestPlaylist.id);
                        requestIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119282_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            requestIntent.putExtra("com.ElraRia.extra.TITLE", title);

                        // The manager's load intent travels inside the play request as a
                        // PendingIntent with its own IdGenerator code.
                        Intent loadIntent = Audio119282_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        requestIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent requestPendingIntent =
                                PendingIntent.getService(this, downloadRequestId,
                                        requestIntent, 0);
                        if (requestPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri, false,
                                        true, requestPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", requestPendingIntent);
                                startService(cacheIntent);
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
            }
            // Plain download of a remote, non-live item, directly through the bound cache service
            // or by a DOWNLOAD intent with AUTOPLAY false.
            case DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancels only through a bound cache service; without one the choice does nothing.
            case CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups start the chosen track immediately through playTrackAt.
            case PLAY_NOW:
            case PLAY_NEXT:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // PLAYBACK_PAUSE and PLAYBACK_STOP act only when the service holds this playlist and
            // the index is valid; the intent sent carries no track index.
            case PLAYBACK_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playerCanChange =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isValidIndex(trackIndex);
                    if (playerCanChange) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PLAYBACK_STOP:
                if (audioService != null && playlist != null) {
                    boolean playerCanChange =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isValidIndex(trackIndex);
                    if (playerCanChange) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // When the service holds this playlist, audioService.seekTo(0) is called and the
            // cached position of the chosen row's URI is reset; otherwise only the cached position
            // is reset, and only if the cache service is bound. The list is redrawn when a
            // position changed.
            case PLAYBACK_RESTART_AT:
                if (audioService != null && playlist != null) {
                    boolean playerCanChange =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isValidIndex(trackIndex);
                    boolean positionChanged = false;
                    if (playerCanChange) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                        }
                        positionChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the item, directly or through a DELETE intent when the
            // cache service is not bound.
            case PLAYBACK_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called each time a managed dialog is shown. For the progress dialog it starts the lookup for
     * pendingTrackInfoItem; for the info dialog it copies the trackInfo fields into the inflated
     * layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_ID: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are looked up with Downloader by URI unless the URI matches
                    // lastBadUrl. Assets are opened from the playlist's folder, as "folder/uri"
                    // when a folder is set. Anything else goes to RemoteInfoTask.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio119282_DownloadListener callback = new Audio119282_DownloadListener(this, item);
                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio119282_TrackInfoListener callback = new Audio119282_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    assetName = assetFolder + "/" + assetName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // openFd failed: the lookup state is cleared and
                                // Audio119282_ShowTrackInfoTask is posted to the handler instead.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Audio119282_ShowTrackInfoTask(this, item));
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, Audio119282_TrackInfoErrorTask is posted to the
                    // handler instead of starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio119282_TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_ID: {
                // Skips filling while the dialog is not meant to be shown or its layout has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // A null or empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text = trackInfoTitle;
                    else
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                // Artist, album, year, stream figures and description follow one pattern: heading,
                // divider line and value are shown together when the string is non-empty and set
                // to GONE otherwise, so no empty heading is left.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be limited by the old content height.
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
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (valueView != null)
                        valueView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Builds each managed dialog; showDialog reuses it until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, the flag onSaveInstanceState
                        // stores.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
     * Saves the pending lookup item, lastBadUrl, the dialog flag and texts, the refresh flags and
     * the title text. The description scroll offset is read from the live view only while the info
     * dialog is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY,
                    pendingTrackInfoItem);
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View childView = trackInfoView.findViewById(R.id.scrollview);
            if (childView != null) {
                trackInfoScrollY = childView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY,
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
                progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * State is read in onCreate, not here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the content ad into contentAdLayout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Sets up the screen and starts getting a playlist. The music controls are inflated before the
     * buttons are looked up, and recyclerView with its layout manager exist before refreshList or
     * updateSeekBar can run. Saved state is restored, then the playlist is loaded, expanded or
     * built directly depending on the manager's state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119282_activity_title);
        // Inflates the music_controls layout into the stub; if inflation yields nothing the stub
        // is hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            if (inflated == null)
                musicControlStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null)
            image.setOnClickListener(this);
        image = (ImageButton) findViewById(R.id.next);
        if (image != null)
            image.setOnClickListener(this);
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setOnClickListener(this);
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ThemeResolver.resolve(this);
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a lookup item was saved; it
        // selects the zero max age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A restored title is shown before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh flags come back so the options menu is rebuilt the same way.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Read only without saved state, so a recreated screen does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from its file with a one-day
        // max age, or with zero max age while track info is involved; otherwise the playlist is
        // built from the resource arrays and shown at once. If the manager is already loading, the
        // playlist arrives by broadcast, and only the refresh flags and spinner are set here.
        if (!Audio119282_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio119282_track_types, R.array.Audio119282_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = REFRESH_INTERVAL_MILLISECS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = NO_REFRESH_INTERVAL_MILLISECS;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119282/playlist_12";
                builder = builder.fromResources(this,
                        R.array.Audio119282_track_files,
                        R.array.Audio119282_track_titles,
                        R.array.Audio119282_track_descriptions,
                        R.array.Audio119282_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio119282_track_types, R.array.Audio119282_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio119282_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Theme-derived colors first; onToolbarSwatchReady may override them later.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is shown as an action with the share icon or removed. The refresh item is kept only
     * when needRefresh is true; its reference is stored for the spinner, and a spinner requested
     * earlier is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared; SHUFFLE maps to shuffle_mode_on, and a repeat mode other than ONE_TRACK or
     * ALL_TRACKS maps to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns processed, or the superclass result when processed is false. The shuffle entries set
     * processed false after acting, so the superclass sees them too; the repeat entries do the
     * same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a current track in the service, the text is listening_to around the
                // now-playing text unless that is the no_track string, plus a space and the URI
                // for a live stream. Otherwise describeItem of the playlist's current item is
                // used. If both give nothing, the theme name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String title = ThemeResolver.getName(this, themeId);
                    message = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // Saves the list position before expanding, so the rebuilt list can return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancels the lookup and drops the pending item and the service reference before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Control bar clicks. Play restarts the service on this playlist at its current index, or 0
     * without a playlist. Prev and next go through the service when it plays this playlist;
     * otherwise they only move the playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int vid = v.getId();
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (vid == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode, with a
            // toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds both services and registers three local receivers, each guarded so a repeated onStart
     * does not duplicate them; onStop undoes all of it. The playback bind uses the START action
     * with player type 0. updateSeekBar then redraws the controls; the connection callbacks arrive
     * later on the main thread.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache sync, unbinds both services, unregisters the receivers, drops cached views so they are
     * looked up again, stops blinking and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119282_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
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
        trackTitleView = null;
        progressBar = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        hideRefreshAction();
    }

    /**
     * Finishes a sound request after the storage permission dialog: the request code gives the
     * type and pendingTrackIndex, stored before the request, gives the track. The pending fields
     * are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen. If the right was granted and a request is pending, it
     * continues into the storage permission step; if not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_SET_PENDING) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returning to a stopped screen with an expandable playlist: an EXPANDED status triggers a new
     * expansion and SAVED reloads the file with a one-day max age; other statuses do nothing
     * besides the ad reset.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(REFRESH_INTERVAL_MILLISECS);
            }
        }
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that brings cache records in line with files on disk and with playback. It
     * reads the owner's fields off the UI thread and returns whether anything changed, and
     * onPostExecute then redraws the list. The loops stop early when the task is cancelled, as
     * onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119282 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                // When NetworkState.isDownloadAllowed() is false, no file is checked and
                // localFileExists stays false below.
                boolean cacheAllowed = NetworkState.isDownloadAllowed();
                boolean wifi = NetworkState.isWifi();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, the placeholder from AudioItem.empty() stands in for
                    // the current item in the matches test.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean matchesCurrent = item.matches(currentItem);
                        // Cached records whose file is gone become uncached; DOWNLOADED records
                        // become cached or go back to NONE depending on the file.
                        if (owner.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            boolean localFileExists = false;
                            if (cacheItem.cached) {
                                if (cacheAllowed && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        localFileExists = file.exists();
                                    }
                                }
                                if (!localFileExists) {
                                    owner.audioCacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        localFileExists = file.exists();
                                    }
                                }
                                if (localFileExists) {
                                    owner.audioCacheService.setItemCached(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // When NetworkState.isWifi() is true, queued remote non-live items
                            // start downloading; PLAYING or STREAMING records that are not the
                            // service's current item become STOPPED.
                            if (wifi && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else {
                                if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !matchesCurrent) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live playback state.
                        if (isSamePlaylist && matchesCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; an existing cached file or any
                    // other state is skipped without counting as a change.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (owner.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            boolean localFileExists = false;
                            if (cacheItem.cached) {
                                if (cacheAllowed && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        localFileExists = file.exists();
                                    }
                                }
                                if (!localFileExists) {
                                    owner.audioCacheService.setItemCached(uri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed && owner.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = owner.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        localFileExists = file.exists();
                                    }
                                }
                                if (localFileExists) {
                                    owner.audioCacheService.setItemCached(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        /**
         * The result is the Boolean from doInBackground; a cancelled task or no change leaves the
         * list alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }//CacheSyncTask

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }//AudioCacheServiceReceiver

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's list
     * with the saved modes, sync it into the service and redraw; NOT_LOADED falls back to
     * expansion; an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service had no
                // playlist or was on the screen's old one.
                boolean playerCanChange = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119282_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once and the controls are redrawn; the
                    // EXPANDED branch skips both and hides the spinner instead.
                    savePlaylist();
                    if (playerCanChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null)
                            blinkRunner.stop();
                    }
                }
            } else if ("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerCanChange = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119282_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerCanChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.ElraRia.Audio119282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119282.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }//PlaylistManagerReceiver

    /**
     * Playback broadcasts from the service; each one is ignored unless the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and blink the time label; Stopped resets
                // progress, shows play and blanks a real title; Paused shows play and stops the
                // blinker. The list is redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null)
                            blinkRunner.stop();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra counts as position 0; nothing moves while progressBar is null.
                if (progressBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and the title is not no_track, so a stopped player keeps an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message.
                String errorMessage =
                        intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }//AudioServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }//SetRingtoneReceiver
}
