/*
 * Shows a list of audio tracks with music controls, meaning play, pause, previous, next, shuffle,
 * repeat and a seek bar. Playback is driven by sending action intents to a bound AudioService. The
 * playlist is built in one of two ways. It is built directly from resource arrays, or, when those
 * arrays mark it as expandable, it is loaded, expanded and saved by the
 * Audio119438_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into control updates.
 * Binding AudioCacheService starts a CacheSyncTask that reconciles each item's cache record with
 * the files on disk. onStart binds both services and registers the receivers, and onStop undoes
 * all of it. Shuffle and repeat modes persist in SharedPreferences.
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
import com.ElraRia.CacheItem.CacheState;
import com.ElraRia.Playlist.AdvanceReason;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio119438 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Background color of the music_controls bar. It is set only by onToolbarSwatchReady when it
     * gets a real swatch color, meaning one other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * in instance state, and several methods compare it with the no_track string to decide whether
     * to overwrite the title.
     */
    private String statusText;

    /**
     * The three local receivers are non-null only between onStart and onStop. onStart uses a null
     * value to tell that a receiver must be created and registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. A reference from
     * an earlier connection therefore survives onStop and onServiceDisconnected, and each use
     * checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set once the cache service is connected, and cleared on unbind or disconnect. onStart binds
     * the cache service again only while this is false.
     */
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;
    /**
     * Started on every cache service connection and cancelled in onStop. onPostExecute checks
     * cancellation before redrawing the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It selects the
     * manager-service path: load, expand and save through Audio119438_PlaylistManager instead of
     * building the list in place. It survives recreation via instance state.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null before onCreateOptionsMenu runs or when
     * the refresh item was removed, so the spinner helpers must cope with its absence.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu sees it and starts the spinner once the item is available. It is saved
     * across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The trackInfo* fields hold the content of track info dialog 2. They are filled by the fetch
     * callbacks, read by onPrepareDialog and saved in instance state so a recreated activity can
     * show the dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The content view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment a fetch result opens dialog 2 until the dialog's OK button or cancel
     * clears it. It gates both the dialog fill and the scroll save.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected it may be the very object the service
     * holds, so index and order changes then show in both.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting value only. applyToolbarColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces both colors before the indicators use them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A bgColor of -1 leaves the current background of the controls alone. The foreground
        // still passes through, and applyToolbarColors treats -1 there as a request to use the
        // toolbar theme's text color.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarColors(fgColor);
    }

    /**
     * Builds the fixed string "audio_event" from a lowercased constant. It depends on no state.
     */
    private static String getPlaybackTitle() {
        String appName = "Audio";
        return appName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119438_activity_title);
    }

    /**
     * setAsRingtoneOrSound checks this before anything else and shows a toast naming the sound
     * type when storage is not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private boolean isPlayingPlaylist() {
        // The lists are compared with isSamePlaylist rather than by identity, so an equal playlist in
        // the service counts as this one.
        return ((this.audioService != null) && (this.playlist != null) &&
                (this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on each stop when it is expandable, except while the manager is
        // itself saving or expanding, so the manager's own work is not overlapped by a second
        // write.
        if ((this.playlistExpandable) && (!Audio119438_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is cleared together with serviceBound, so the next onStart issues a new
        // bindService call.
        if (this.serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached title view and seek bar makes setTrackTitleText and
        // updateSeekBarState look them up again with findViewById on their next use.
        this.trackTitleView = null;
        this.seekBar = null;
        // Removes any spinner from the refresh item and clears progressRunning, so a stopped
        // activity does not carry a pending spinner request.
        this.stopRefreshProgress();
    }

    /**
     ** Apply the toolbar colors to the music controls
     */
    private void applyToolbarColors(int fg) {
        //
        // The primary color is the requested foreground or, if fg is -1,
        // the one taken from the toolbar theme.
        //
        if (fg == -1) {
            // The theme attribute resolves to 0 when no toolbar theme is set. primaryColor then
            // keeps its previous value.
            int tToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tToolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tToolbarTheme));
            }
        } else
            this.primaryColor = fg;

        //
        // The accent color is initially the primary color.
        //
        this.accentColor = this.primaryColor;

        //
        // If a toolbar theme is set, derive the accent color from it.
        //
        int tToolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Without a toolbar theme the accent stays equal to the primary color, so the shuffle and
        // repeat indicators look the same as the other controls.
        if (tToolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tToolbarTheme),
                    this.primaryColor);
        }

        // Each view is looked up and null-checked, because the music_controls stub may not have
        // inflated. Primary color goes to the buttons and texts. Accent color goes to the shuffle
        // and repeat indicators, and updateShuffleIndicator and updateRepeatIndicator recolor
        // those per mode later.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.primaryColor);

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(this.primaryColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(this.primaryColor);
    }

    /*========================================================================
     ** Events
     **======================================================================*/

    /**
     ** Music control click
     **/
    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Every branch returns, so a click handles at most one control.
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The service gets this activity's playlist and a zero start position before the
                // play intent is sent. The track index comes from the playlist's current index, or
                // 0 when there is no playlist. startService is used so the service is started, not
                // only bound.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent tIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                tIntent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                        (this.playlist != null)?this.playlist.getCurrentIndex():0);
                tIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                this.startService(tIntent);

                getPlaybackTitle();
                this.getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent tIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(tIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent tIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(tIntent);
            }
            return;
        }

        if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track
            // itself. Otherwise only the local playlist's current index moves and the list
            // redraws, and nothing is played. With no playlist a toast is shown.
            if (this.isPlayingPlaylist()) {
                Intent tIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(tIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter tAdapter = this.recyclerView.getAdapter();
                if (tAdapter != null)
                    tAdapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (id == R.id.next) {
            // Works the same way as previous. A local advance uses AdvanceReason.MANUAL, so
            // repeat-one does not hold the index in place.
            if (this.isPlayingPlaylist()) {
                Intent tIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(tIntent);
            } else if (this.playlist != null) {
                this.playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter tAdapter = this.recyclerView.getAdapter();
                if (tAdapter != null)
                    tAdapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on and
            // switches to SEQUENTIAL.
            boolean tSequential = (this.getShuffleModeOrDefault() == ShuffleMode.SEQUENTIAL);

            if (tSequential)
                this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }

        if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. The
            // toast names the new mode.
            RepeatMode tCurrentRepeatMode = this.getRepeatModeOrDefault();
            switch (tCurrentRepeatMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. If access was granted and a request is pending, the storage
        // permission step runs next with the same type and position. Otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionRequest != -1) && (this.pendingPosition != -1))
                    this.requestRingtonePermission(this.pendingPermissionRequest,
                            this.pendingPosition);
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*========================================================================
     ** Lifecycle events
     **======================================================================*/

    int themeId = -1;
    /**
     * Together with pendingPosition this remembers which sound type (1 to 3) and which playlist
     * position a permission chain is for, across dialogs, the settings screen and the permission
     * callback. -1 means no request is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;


    /**
     ** Called on activity create
     **/
    @Override
    public void onCreate(Bundle inState) {
        // Setup order: controls are inflated and wired, then saved state is restored, then the
        // playlist is obtained (built now, loaded or expanded through the manager, or left to an
        // operation already running), and colors are applied last.
        super.onCreate(inState);

        //
        // Get the local broadcast manager instance
        //
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //
        // Initialize toolbar
        //
        this.setToolbarTitle(R.string.Audio119438_activity_title);

        //
        // Inflate the music controls
        //
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);

            //
            // If we did not inflate anything then hide the ViewStub.
            //
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // use a linear layout manager
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since recyclerView is used without a null check
        // here and in many methods.
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. The share actions use it to get the fallback name that
        // appears when no track text is available.
        if (this.themeId == -1)
            this.themeId = ThemeResolver.resolve(this);

        boolean gettingInfo = false;
        // Restores the fields written by onSaveInstanceState under the same keys. A non-null
        // GettingTrackInfo item means a track info fetch was underway, and gettingInfo records
        // that for the playlist load below.
        if (inState != null) {
            this.showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = inState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null)
                gettingInfo = true;
            this.trackInfoTitle = inState.getString("TrackInfoTitle");
            this.trackInfoAlbum = inState.getString("TrackInfoAlbum");
            this.trackInfoArtist = inState.getString("TrackInfoArtist");
            this.trackInfoYear = inState.getString("TrackInfoYear");
            this.trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = inState.getString("TrackInfoDescription");
            this.trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            this.statusText = inState.getString("StatusText");
            // The restored status text goes back into the title view right away, before any
            // service state arrives.
            if (this.statusText != null)
                this.setTrackTitleText(this.statusText);
            this.progressRunning = inState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = inState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not start the
        // requested track again. -1 means no auto-play. refreshAdapter or onServiceConnected
        // consumes the value once the playlist and service are both ready.
        if (intent != null && inState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is not already loading or expanding, this instance decides how to get the
        // playlist. Otherwise a running operation will broadcast its result to
        // PlaylistManagerReceiver. In that case only the flags are set and, during an expansion,
        // the spinner is started.
        if (!Audio119438_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119438_track_types,
                    R.array.Audio119438_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                //
                // Accept a saved playlist up to a day old, unless track info
                // is being shown or fetched.
                //
                this.startPlaylistLoad(((!this.showingTrackInfo) && (!gettingInfo)) ? 86400000L : 0L);
            } else {
                // For a playlist that is not expandable, the list is built in place from the file,
                // title, description and type arrays, using the stored shuffle and repeat modes.
                // refreshAdapter then attaches it and may trigger auto-play.
                Playlist.PlaylistExpander tPlaylistExpander = new Playlist.PlaylistExpander(this);
                tPlaylistExpander.id = "Audio119438/playlist_100";
                tPlaylistExpander = tPlaylistExpander.fromResources(this,
                        R.array.Audio119438_track_files,
                        R.array.Audio119438_track_titles,
                        R.array.Audio119438_track_descriptions,
                        R.array.Audio119438_track_types);
                tPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tPlaylistExpander.shuffleMode = this.getShuffleModeOrDefault();
                tPlaylistExpander.repeatMode = this.getRepeatModeOrDefault();
                tPlaylistExpander.ownerClassName = this.getClass().getName();
                this.playlist = tPlaylistExpander.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh action and onStop's save behave as they would otherwise. After recreation
            // both flags come from the saved state instead.
            if (inState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119438_track_types,
                        R.array.Audio119438_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio119438_PlaylistManager.isExpanding(this))
                this.startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Initialize ad layout
        //
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Uses the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    private int lastRotation = -1;

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the playlist's state on every pause. refreshAdapter
        // restores that position when the adapter is next set up.
        this.saveListScroll();
        this.retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the player type preference on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        //
        // Bind the service
        //
        if ((!this.serviceBound) && (!this.bindRequested)) {
            // Set before bindService so a second onStart, or playTrack, does not bind again before
            // onServiceConnected runs.
            this.bindRequested = true;
            Intent tIntent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            tIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            this.bindService(tIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while cacheBound is false. Its connection
        // callback merges the cache files and launches CacheSyncTask.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // If we don't have the local broadcast receiver handler, then create one.
        //
        if (this.audioServiceReceiver == null) {
            // Receives AudioService state, position, title, track and error broadcasts.
            // AudioServiceReceiver ignores all of them unless the service is playing this
            // playlist.
            IntentFilter f = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            f.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            f.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            f.addAction("com.ElraRia.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, f);
        }

        //
        // Local receiver for SetRingtoneService
        //
        if (this.setRingtoneReceiver == null) {
            // Receives the outcome broadcasts of the SetRingtoneService started by
            // setAsRingtoneOrSound.
            IntentFilter f = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.ElraRia.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, f);
        }

        //
        // Local receiver for Audio119438_PlaylistManager
        //
        if (this.playlistManagerReceiver == null) {
            // Receives the results of the load, expand and save intents sent by startPlaylistLoad,
            // expandPlaylist and savePlaylist.
            IntentFilter f = new IntentFilter(
                    "com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.ElraRia.Audio119438.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, f);
        }

        // Runs before the service connects on a first start, when audioService is null, so the
        // reset branch shows stopped controls until onServiceConnected refreshes them.
        this.updateSeekBarState();
    }

    /**
     * True from the moment bindService is called until onStop unbinds. It keeps onStart from
     * binding twice while the connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags control which context menu entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected and onCreateOptionsMenu act on share and sound requests.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. A status of EXPANDED runs the
        // expansion again. A status of SAVED loads the saved file if it is under a day old. Any
        // other status leaves the current list alone.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus tPlaylistStatus = Audio119438_PlaylistManager.readStatus(this);
            if (tPlaylistStatus == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (tPlaylistStatus == PlaylistStatus.SAVED) {
                long tMaxAgeMillis = 86400000L;
                this.startPlaylistLoad(tMaxAgeMillis);
            }
        }
    }

    /**
     * Yes and no share one click listener, which tells the two buttons apart by the which
     * argument. The cancel listener covers dismissal by back or by an outside touch.
     */
    private void showPermissionDialog(String message,
    	                              DialogInterface.OnClickListener listener,
    	                              DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
    		    .setPositiveButton(android.R.string.yes, listener)
    		    .setNegativeButton(android.R.string.no, listener)
    		    .setOnCancelListener(cancelListener)
    		    .create()
    		    .show();
    }

    /**
     * A preferences file of its own, holding REPEAT_MODE and PLAYLIST_MODE. It is kept apart from
     * the getPreferences file that stores the list scroll position.
     */
    private SharedPreferences getPrefs() {
    	SharedPreferences prefs = this.getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    	return prefs;
    }

    /**
     ** Load the repeat mode
     **/
    private RepeatMode loadRepeatMode() {
        // The result is null only when getPrefs returns null. A missing key yields OFF through the
        // default.
        RepeatMode tRepeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String tRepeatModeName = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant, so only setRepeatMode should write this key.
            tRepeatMode = RepeatMode.valueOf(tRepeatModeName);
        }
        return tRepeatMode;
    }

    /**
     ** Get repeat mode or default
     **/
    private RepeatMode getRepeatModeOrDefault() {
        RepeatMode repeatMode = this.loadRepeatMode();
        // The playlist, service and OFF fallbacks apply only when loadRepeatMode returned null. In
        // every other case the stored preference, or its default, wins over the playlist's own
        // mode.
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     ** Load the shuffle mode
     **/
    private ShuffleMode loadShuffleMode() {
        ShuffleMode tShuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String tShuffleModeName = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            // Same rule as the repeat mode. A missing key gives SEQUENTIAL, and an unknown name
            // makes valueOf throw.
            tShuffleMode = ShuffleMode.valueOf(tShuffleModeName);
        }
        return tShuffleMode;
    }

    /**
     ** Get shuffle mode or default
     **/
    private ShuffleMode getShuffleModeOrDefault() {
        ShuffleMode tShuffleMode = this.loadShuffleMode();
        // Falls back to the playlist, then to the service, then to SEQUENTIAL, but only when no
        // preferences are available at all.
        if (tShuffleMode == null) {
            if (this.playlist != null)
                tShuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                tShuffleMode = this.audioService.getShuffleMode();
            else
                tShuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return tShuffleMode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is pending. onCreate reads it with getParcelable,
        // which gives null when the key is absent, and uses that to decide whether a fetch was in
        // progress.
        if (this.pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        outState.putString("LastBad7Html", this.lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY stays unsaved and onCreate falls back to 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info fetch and drops its item, so no result callback later
        // opens dialogs on this instance.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        // Only here is audioService cleared. onStop keeps the reference, so code running between
        // stop and destroy may still call the old service object.
        this.audioService = null;
        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (this.progressRunnable != null) {
            this.progressRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*========================================================================
     ** Local broadcast receiver for SetRingtoneService events
     **======================================================================*/

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tAction = intent.getAction();

            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(tAction)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(tAction);
            }
        }
    }

    /*========================================================================
     ** Local broadcast receiver for AudioCacheService events
     **======================================================================*/

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*========================================================================
     ** Local broadcast receiver for AudioService events
     **======================================================================*/

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tAction = intent.getAction();

            // Broadcasts from a service that is playing some other playlist, or from no service,
            // leave these controls untouched.
            if (!Audio119438.this.isPlayingPlaylist())
                return;

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(tAction)) {
                String tState = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // throws on a missing or unknown name.
                switch (PlaybackState.valueOf(tState)) {
                    case Stopped:
                        // Stopped resets the seek bar and the elapsed time, shows the play button
                        // and stops the blinker. It clears the title unless the title already
                        // reads no_track.
                        if (Audio119438.this.seekBar == null)
                            Audio119438.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (Audio119438.this.seekBar != null)
                            Audio119438.this.seekBar.setProgress(0);
                        Audio119438.this.setCurrentTimeText("0:00");
                        Audio119438.this.updatePlayPauseButtons(false);
                        Audio119438.this.startBlinking();
                        if ((Audio119438.this.statusText != null) &&
                            (!Audio119438.this.statusText.equals(Audio119438.this.getString(R.string.no_track))))
                            Audio119438.this.setTrackTitleText("");
                        break;


                    case Preparing:
                        // While preparing, the title shows the service's now-playing text and the
                        // pause button appears. Position and time restart at zero.
                        if (Audio119438.this.audioService != null)
                            Audio119438.this.setTrackTitleText(Audio119438.this.audioService.getNowPlayingText());
                        Audio119438.this.updatePlayPauseButtons(true);
                        Audio119438.this.startBlinking();
                        if (Audio119438.this.seekBar != null)
                            Audio119438.this.seekBar.setProgress(0);
                        Audio119438.this.setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing gets a full refresh. updateSeekBarState sets the duration, the
                        // position and the title, and schedules progressUpdater.
                        Audio119438.this.updateSeekBarState();
                        Audio119438.this.updatePlayPauseButtons(true);
                        Audio119438.this.startBlinking();
                        break;

                    case Paused:
                        // On pause the play button returns and the elapsed-time text starts
                        // blinking through progressRunnable.
                        Audio119438.this.updatePlayPauseButtons(false);
                        if (Audio119438.this.progressRunnable != null)
                            Audio119438.this.progressRunnable.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows reflect the service's current
                // item and state.
                RecyclerView.Adapter tAdapter = Audio119438.this.recyclerView.getAdapter();
                if (tAdapter != null)
                    tAdapter.notifyDataSetChanged();
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(tAction)) {
                if (Audio119438.this.seekBar != null) {
                    // The extra is in the seek bar's units, which updateSeekBarState sets from
                    // getDuration. TimeFormatter renders the same value as the elapsed-time text.
                    int tSeekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    Audio119438.this.seekBar.setProgress(tSeekPosition);
                    Audio119438.this.setCurrentTimeText(TimeFormatter.format(tSeekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(tAction)) {
                String tNowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the title is cleared to empty instead of taking
                // the new text.
                if ((tNowPlayingText == null) || (tNowPlayingText.length() == 0))
                    tNowPlayingText = Audio119438.this.getString(R.string.no_track);
                else if ((Audio119438.this.audioService != null) &&
                         (Audio119438.this.audioService.getState() == PlaybackState.Stopped) &&
                         (Audio119438.this.statusText != null) &&
                         (!Audio119438.this.statusText.equals(Audio119438.this.getString(R.string.no_track))))
                    tNowPlayingText = "";
                Audio119438.this.setTrackTitleText(tNowPlayingText);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(tAction)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(tAction)) {
                String pErrMsg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                // The service's error message replaces the title. A missing message leaves the
                // title as it was.
                if (pErrMsg != null)
                    Audio119438.this.setTrackTitleText(pErrMsg);
            }
        }
    }

    /*========================================================================
     ** Local broadcast receiver for Audio119438_PlaylistManager service events
     **======================================================================*/

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tAction = intent.getAction();

            // For PLAYLIST_LOADED, wasPlaying is worked out before this.playlist is replaced. It
            // is true when the service exists and either has no playlist or holds one equal to the
            // old local list.
            if ("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(tAction)) {
                boolean wasPlaying = ((Audio119438.this.audioService != null) &&
                        ((Audio119438.this.audioService.getPlaylist() == null) ||
                                Audio119438.this.audioService.getPlaylist().isSamePlaylist(Audio119438.this.playlist)));
                RepeatMode tRepeatMode = Audio119438.this.getRepeatModeOrDefault();
                ShuffleMode tShuffleMode = Audio119438.this.getShuffleModeOrDefault();
                // The loaded list takes the stored repeat and shuffle modes, so preferences
                // override whatever modes the saved file held.
                Playlist tPlaylist = Audio119438_PlaylistManager.getCurrentPlaylist();
                if (tPlaylist != null) {
                    Audio119438.this.playlist = tPlaylist;
                    Audio119438.this.playlist.repeatMode = tRepeatMode;
                    Audio119438.this.playlist.shuffleMode = tShuffleMode;
                    // syncServicePlaylist hands the list over whenever the service exists. The
                    // wasPlaying block below repeats setPlaylist and the startPosition reset for
                    // that case.
                    Audio119438.this.syncServicePlaylist(Audio119438.this.playlist);
                    Audio119438.this.refreshAdapter();
                    Audio119438.this.updateIndicators();
                    // Writes the loaded list straight back through the manager, with the modes
                    // just applied.
                    Audio119438.this.savePlaylist();
                    if (wasPlaying) {
                        Audio119438.this.audioService.setPlaylist(Audio119438.this.playlist);
                        Audio119438.this.audioService.startPosition = 0;
                    }

                    Audio119438.this.updateSeekBarState();

                    //
                    // If paused, blink the current time
                    //
                    if ((Audio119438.this.audioService != null) && (Audio119438.this.isPlayingPlaylist()) &&
                            (Audio119438.this.audioService.getState() == PlaybackState.Paused)) {
                        if (Audio119438.this.progressRunnable != null)
                            Audio119438.this.progressRunnable.start();
                    }
                }
            } else if ("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(tAction)) {
                // The manager found no usable saved file, so the list is rebuilt from resources.
                // Its PLAYLIST_EXPANDED broadcast then returns here.
                Audio119438.this.expandPlaylist();
            } else if ("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(tAction)) {
                // Same hand-over as PLAYLIST_LOADED but without the save step. The EXPAND intent
                // already asks the manager to save after expanding.
                boolean wasPlaying = ((Audio119438.this.audioService != null) &&
                        ((Audio119438.this.audioService.getPlaylist() == null) ||
                                Audio119438.this.audioService.getPlaylist().isSamePlaylist(Audio119438.this.playlist)));
                RepeatMode tRepeatMode = Audio119438.this.getRepeatModeOrDefault();
                ShuffleMode tShuffleMode = Audio119438.this.getShuffleModeOrDefault();
                Playlist tPlaylist = Audio119438_PlaylistManager.getCurrentPlaylist();
                if (tPlaylist != null) {
                    Audio119438.this.playlist = tPlaylist;
                    Audio119438.this.playlist.repeatMode = tRepeatMode;
                    Audio119438.this.playlist.shuffleMode = tShuffleMode;
                    Audio119438.this.syncServicePlaylist(Audio119438.this.playlist);
                    Audio119438.this.refreshAdapter();
                    Audio119438.this.updateIndicators();
                    if (wasPlaying) {
                        Audio119438.this.audioService.setPlaylist(Audio119438.this.playlist);
                        Audio119438.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist to deliver.
                Audio119438.this.stopRefreshProgress();
            } else if ("com.ElraRia.Audio119438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(tAction)) {
            } else if ("com.ElraRia.Audio119438.PlaylistManager.broadcast.ERROR".equals(tAction)) {
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // stops the spinner, and other error statuses leave it running.
                    PlaylistStatus tPlaylistStatus = PlaylistStatus.valueOf(status);
                    switch (tPlaylistStatus) {
                        case ERROR_EXPANDING:
                            Audio119438.this.stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     ** Hand the new playlist to the service, keeping the service's current track
     **/
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers have already set this.playlist to newPlaylist. A service playlist that matches
        // it therefore keeps the index newPlaylist already has.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service that is playing a different playlist keeps it. The method returns
                    // without handing newPlaylist over or copying the playback state.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index can be -1, or the new list can hold a different
                    // item there than the one it is playing. In that case the playing item is looked up in the new
                    // list, first as an item and then by its uri.
                    if ((index == -1) ||
                            !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service is playing the item at index 3 of the old list.
                            // The refreshed list holds that item at index 5, so indexOf returns 5
                            // and that index becomes current. If neither lookup finds it, the
                            // index stays -1 and the new list's current index is left unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list carries the service's playback state, so whatever reads
                // playbackState from this list, including saveListScroll, sees the service's
                // state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached whenever the service exists, even if it had no playlist. startPosition is reset
            // on every hand-over, as at every other setPlaylist call in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes, not from the playlist's or the service's
     * fields.
     */
    private void updateIndicators() {
        this.updateShuffleIndicator(this.getShuffleModeOrDefault());
        this.updateRepeatIndicator(this.getRepeatModeOrDefault());
    }

    /*========================================================================
     ** Service connections
     **======================================================================*/

    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef. If
            // get() returns null, the checks below treat the service as absent.
            Audio119438.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio119438.this.serviceBound = true;
            Audio119438.this.updateSeekBarState();

            //
            // If paused, blink the current time
            //
            if ((Audio119438.this.audioService != null) && (Audio119438.this.isPlayingPlaylist()) &&
                    (Audio119438.this.audioService.getState() == PlaybackState.Paused)) {
                if (Audio119438.this.progressRunnable != null)
                    Audio119438.this.progressRunnable.start();
            }

            // Only with a local playlist does the connection reconcile the lists. An empty service
            // gets this list without auto-play. A service already on an equal list keeps its own
            // object, and the activity and adapter adopt that object, so both sides share one
            // instance from then on.
            if ((Audio119438.this.playlist != null) && (Audio119438.this.audioService != null)) {
                Playlist playlist = Audio119438.this.audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    Audio119438.this.audioService.setPlaylist(Audio119438.this.playlist);
                    Audio119438.this.audioService.startPosition = 0;
                    Audio119438.this.audioService.setAutoPlay(false);
                } else if (Audio119438.this.playlist.isSamePlaylist(playlist)) {
                    Audio119438.this.playlist = playlist;
                    Audio119438.this.audioService.startPosition = 0;
                    Audio119438.this.audioService.setAutoPlay(false);
                    PlaylistAdapter tAdapter = (PlaylistAdapter)Audio119438.this.recyclerView.getAdapter();
                    if (tAdapter != null)
                        tAdapter.setPlaylist(playlist);
                }

                //
                // Start any requested auto-play
                //
                if (Audio119438.this.autoPlayTrack >= 0) {
                    // An explicit track from the launch intent takes priority over a pending
                    // auto-play of track 0. Both flags are consumed here when refreshAdapter could
                    // not act on them earlier because the service was not yet connected.
                    Audio119438.this.playTrack(Audio119438.this.autoPlayTrack);
                    Audio119438.this.autoPlayTrack = -1;
                    Audio119438.this.autoPlayPending = false;
                } else if (Audio119438.this.autoPlayPending) {
                    Audio119438.this.playTrack(0);
                    Audio119438.this.autoPlayPending = false;
                }
            }
            Audio119438.this.updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps the old reference, and
            // bindRequested stays set until onStop.
            Audio119438.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio119438.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio119438.this.cacheBound = true;
            // The service first switches to audio_cache.dat and then merges in
            // Audio119438_cache.dat, which it deletes afterwards. The sync below then runs against
            // the merged records.
            Audio119438.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio119438.this.audioCacheService.mergeAndDeleteCache("Audio119438_cache.dat");
            // A new sync task starts on every connection. It holds the activity reference so it
            // can read the playlist, the services and the list from its background method.
            Audio119438.this.cacheSyncTask = new CacheSyncTask();
            Audio119438.this.cacheSyncTask.activity = Audio119438.this;
            Audio119438.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // playlistLoader is cleared along with the flag. audioCacheService keeps its
            // reference.
            Audio119438.this.cacheBound = false;
            Audio119438.this.playlistLoader = null;
        }
    };

    /*========================================================================
     ** Update indicator coloring
     **======================================================================*/

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF, and any unknown mode, draws the plain repeat icon in the accent color. ONE_TRACK
        // swaps in the repeat-one icon in the primary color. ALL_TRACKS uses the plain icon in the
        // primary color.
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so ALL_TRACKS ends up tinted with
                    // primaryColor in SRC_IN mode.
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The indicator's drawable is set for SEQUENTIAL and unknown modes but not for SHUFFLE, which
     * only recolors whatever icon is already set.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*========================================================================
     ** Seek bar
     **======================================================================*/
    private void updateSeekBarState() {
        // The seek bar is looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is live only while the service plays this playlist. In every other case the
            // else branch resets all controls to the no-track state.
            if ((this.audioService != null) && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's scale is the track duration, in the same units as
                    // getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet, nothing has been shown, or the title reads no_track. An
                    // error text or an empty text stays in place.
                    if ((this.trackTitleView == null) || (this.statusText == null) ||
                            this.statusText.equals(this.getString(R.string.no_track)))
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    String currentText;
                    int pos = this.audioService.getPosition();
                    // A position of -1 means the service has none to report. Both the bar and the
                    // elapsed time then fall back to zero. Example: a position of 65000 goes to
                    // the bar as is and is shown through TimeFormatter.format(65000).
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        currentText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    this.setCurrentTimeText(currentText);
                    String totalText;
                    int length = this.audioService.getDuration();
                    if (length != -1)
                        totalText = TimeFormatter.format(length);
                    else
                        totalText = "0:00";
                    this.setTotalTimeText(totalText);
                    // While playing, this schedules progressUpdater, which keeps rescheduling
                    // itself every 1000 ms for as long as the service reports that it is playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                } else
                    this.seekBar.setProgress(0);
                // A new listener replaces the old one on every call. Only drags by the user seek,
                // and whether the service still plays this playlist is checked again at drag time.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (Audio119438.this.audioService != null) {
                                if (Audio119438.this.isPlayingPlaylist())
                                    Audio119438.this.audioService.seekTo(progress);
                                Audio119438.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Shows pause or play to match the service. updatePlayPauseButtons also requires
                // the service to be on this playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                //
                // This playlist is not playing, so reset the controls.
                //
                this.seekBar.setEnabled(false);
                // The list redraw at the end of this branch clears any row that showed a playing
                // state.
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.startBlinking();
                RecyclerView.Adapter tAdapter = this.recyclerView.getAdapter();
                if (tAdapter != null)
                    tAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An unavailable TelephonyManager counts as capable. Only a phone type of PHONE_TYPE_NONE
     * returns false, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneCallCapable() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
            return true;
        else
            return false;
    }

    /**
     * Write-settings access needs a runtime check only from API 23 (M) on. Earlier versions always
     * report access.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean autoPlayPending;

    /*========================================================================
     ** Miscellaneous
     **======================================================================*/

    private void startRefreshProgress() {
        // Example: if the menu is not created yet, progressRunning becomes true and
        // onCreateOptionsMenu calls this method again later. With the item present, the spinner
        // replaces the icon now and progressRunning becomes false.
        this.progressRunning = (this.refreshMenuItem == null);
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
    }

    /**
     * Restores the refresh icon by clearing the action view, and drops any deferred spinner
     * request.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(null);
        this.progressRunning = false;
    }

    private Toast toast = null;

    /**
     * One Toast is created on first use and reused afterwards, so each call updates the text of
     * the same toast. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service is on another playlist. paused is then false,
        // so the play button shows and pause is hidden. Pause shows only while this playlist is
        // playing.
        boolean paused = (playing && this.isPlayingPlaylist());
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if (paused)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (paused)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The URL of the last live-stream info fetch that failed with ERROR_URL or ERROR_CONNECTION.
     * isNewSource compares against it, and it is kept across recreation.
     */
    volatile String lastBadUrl;

    /**
     * Returns true only for a non-null href that differs from lastBadUrl; a null href always
     * gives false.
     */
    private boolean isNewSource(String pHref) {
        boolean rVal = false;
        if (pHref != null) {
            if (!pHref.equals(this.lastBadUrl))
                rVal = true;
        }
        return rVal;
    }

    private void setTrackTitleText(String desc) {
        // The text is recorded before the view lookup, so statusText stays current for saving and
        // comparison even when the controls did not inflate.
        this.statusText = desc;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(desc);
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    /**
     * Reads the index that saveListScroll wrote to the activity's own preferences. The default is
     * 0, which scrolls to the top.
     */
    private void restoreListScroll() {
    	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    	    int listIndex = prefs.getInt("listIndex", 0);
        	if (this.layoutManager != null)
        		this.layoutManager.scrollToPosition(listIndex);
    	}
    }

    private void saveListScroll() {
    	if (this.layoutManager != null) {
    		// NO_POSITION, when no row is fully visible, is stored as 0.
    		int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == RecyclerView.NO_POSITION)
    			index = 0;
        	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
    	            editor.putInt("listIndex", index);
    	            if (this.playlist != null) {
    	    	        // Also records the playlist's playback state name and its current index.
    	    	        // The playlist's playbackState must be non-null here, since name() is
    	    	        // called on it.
    	    	        editor.putString("playerState", this.playlist.playbackState.name());
    	    	        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    	            }
    	            editor.commit();
        		}
        	}
    	}
    }

    private void refreshAdapter() {
        if (this.recyclerView == null)
            return;
        // The first call creates the adapter with this activity as context, item click listener
        // and context menu listener. Later calls only swap the playlist inside the existing
        // adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                R.layout.audio_list_row_audio119438));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        this.restoreListScroll();
        // Auto-play requests wait until both the playlist and the service exist. While the service
        // is missing, the flags survive for onServiceConnected.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playingPlaylist = this.isPlayingPlaylist();
                if (this.audioService.isStopped()) {
                    this.playTrack(this.autoPlayTrack);
                } else if ((this.audioService.isPaused()) && (!playingPlaylist))
                    this.playTrack(this.autoPlayTrack);
                // The explicit track is consumed even when nothing was played. Example: the
                // service is playing another playlist, neither stopped nor paused, so the request
                // is dropped.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean playingPlaylist = this.isPlayingPlaylist();
                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                } else if ((this.audioService.isPaused()) && (!playingPlaylist))
                    this.playTrack(0);
            } else
                return;
            // Reached only after one of the two auto-play branches. The else branch returns before
            // this line, so it never clears the flag.
            this.autoPlayPending = false;
        }
    }

    /**
     * Expansion runs in the manager service. It is seeded with an empty playlist carrying this
     * playlist's id, modes and owner class, and it is given the resource ids of the four track
     * arrays and the playlist file name.
     */
    private void expandPlaylist() {
        Intent tIntent = new Intent("com.ElraRia.Audio119438.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119438_PlaylistManager.class);
        Playlist.PlaylistExpander tPlaylistExpander = new Playlist.PlaylistExpander(this);
        tPlaylistExpander.id = "Audio119438/playlist_100";
        tPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tPlaylistExpander.shuffleMode = this.getShuffleModeOrDefault();
        tPlaylistExpander.repeatMode = this.getRepeatModeOrDefault();
        tPlaylistExpander.ownerClassName = this.getClass().getName();
        Audio119438_PlaylistManager.setCurrentPlaylist(tPlaylistExpander.build());
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119438_track_files);
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119438_track_titles);
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119438_track_descriptions);
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119438_track_types);
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119438_playlist.json");
        // With this extra the manager writes the expanded list to the same file that
        // startPlaylistLoad reads, so later starts can load it instead of expanding again.
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(tIntent);
        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        this.startRefreshProgress();
    }

    private void startPlaylistLoad(long pMaxAgeMillis) {
        Intent tIntent = new Intent("com.ElraRia.Audio119438.PlaylistManager.action.LOAD", null,
                this, Audio119438_PlaylistManager.class);
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119438_playlist.json");
        // The age limit goes to the manager as is. onCreate passes one day, or 0 when track info
        // is showing or being fetched, and onRestart passes one day. The reply arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAgeMillis);
        this.startService(tIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getPlaybackTitle();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // The playlist is positioned before it is handed over, so the service receives a list
        // whose current index is the requested track.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        // The item is taken from the adapter, not the playlist. Playback needs both an adapter
        // item at that index and a connected service, and otherwise nothing happens.
        PlaylistAdapter tAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = (tAdapter != null)?(AudioItem) tAdapter.getItem(trackIndex):null;
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent tIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            tIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            this.startService(tIntent);
            Audio119438.this.trackTitleView = null;  // Force update on reconnect
            // When the service is not bound, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls. Otherwise the controls refresh at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(tIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                this.updateSeekBarState();
        }
    }

    /**
     * The type and position are stored before the dialog opens. The settings screen result and the
     * permission callback read them from the fields, not from arguments.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int position) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPosition = position;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		switch (which) {
        		    case DialogInterface.BUTTON_POSITIVE:
        		    	// Opens the system screen that grants this package permission to modify
        		    	// system settings. onActivityResult handles its return under request code
        		    	// 50.
        		    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        		    	intent.setData(Uri.parse("package:com.ElraRia"));
        		    	startActivityForResult(intent, 50);
        		    	break;

        		    case DialogInterface.BUTTON_NEGATIVE:
        		    default:
                        Audio119438.this.pendingPermissionRequest = -1;
                        Audio119438.this.pendingPosition = -1;
        	    	    break;
        		}
        	}
        };

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
                Audio119438.this.pendingPermissionRequest = -1;
                Audio119438.this.pendingPosition = -1;
        	}
        };

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
    	    	                  l, cl);
    }

    /**
     * permissionRequest is 1, 2 or 3 (ringtone, notification, alarm). position is the playlist
     * position taken from the context menu item id; it becomes the position argument of
     * setAsRingtoneOrSound.
     */
    private void requestRingtonePermission(int permissionRequest, int position) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingPosition = position;
        // A granted storage permission leads straight to setting the sound. Otherwise the storage
        // permission is requested, with an explanation dialog first when the system says one
        // should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // On yes, the request uses pendingPermissionRequest as its request code, so
            // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	switch (which) {
                    	    case DialogInterface.BUTTON_POSITIVE:
                    	    	ActivityCompat.requestPermissions(Audio119438.this,
            	                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            	                        Audio119438.this.pendingPermissionRequest);
                    	    	break;

                    	    case DialogInterface.BUTTON_NEGATIVE:
                    	    default:
                                Audio119438.this.pendingPermissionRequest = -1;
                                Audio119438.this.pendingPosition = -1;
                    	    	break;
                    	}
                    }
                };

                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
                        Audio119438.this.pendingPermissionRequest = -1;
                        Audio119438.this.pendingPosition = -1;
                	}
                };

                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
            	    	                  l, cl);
            } else {
                // The request code is the sound type 1 to 3, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Menu type 3 maps to sound type 4. Example: alarm at position 7 calls
            // setAsRingtoneOrSound(7, 4). The pending state is cleared afterwards.
            switch (permissionRequest) {
                case 1: // ringtone
                    this.setAsRingtoneOrSound(position, 1);
                    break;

                case 2: // notification sound
                    this.setAsRingtoneOrSound(position, 2);
                    break;

                case 3: // alarm sound
                    this.setAsRingtoneOrSound(position, 4);
                    break;

                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The position comes from pendingPosition, which was stored before the request went out.
        // An empty grant array, meaning a cancelled request, sets nothing.
        switch (requestCode) {
            case 1: // ringtone

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPosition, 1);
                }
                break;

            case 2: // notification sound

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPosition, 2);
                }
                break;

            case 3: // alarm sound

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed on to the superclass, so a
        // finished chain never leaves a stale pending request.
        this.pendingPermissionRequest = -1;
        this.pendingPosition = -1;
    }

    /**
     * Accepts only the sound types 1, 2 and 4 that setAsRingtoneOrSound receives in this class.
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return this.getString(resId);
    }

	/**
     ** Finish setting selected item as ringtone
     **/
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and, for ringtones only, a phone-capable device. Each failure shows a toast and
        // stops.
        if (isExternalStorageMounted()) {
	        if (this.playlist != null) {
	            AudioItem audioItem = (this.playlist.isValidIndex(position))?this.playlist.getItem(position):null;
	            if (audioItem != null) {
	            	if (audioItem.type.isLiveStream()) {
	            		Toast.makeText(Audio119438.this,
	            			this.getString(R.string.unable_to_set_live_stream,
	            			this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	            		return;
	            	}
	            	if ((!this.isPhoneCallCapable()) &&
	            		(ringtoneType == 1)) {
	            		Toast.makeText(Audio119438.this,
	            			   R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            		return;
	            	}
		            // SetRingtoneService does the actual work with the item, the playlist folder
		            // and the sound type. Its RINGTONE_SET or ERROR broadcast goes to
		            // SetRingtoneReceiver.
		            Intent tIntent = new Intent(Audio119438.this, SetRingtoneService.class);
		            tIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
		            tIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
		                    this.playlist.folder);
		            tIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		            this.startService(tIntent);
		        } else {
		            Toast.makeText(Audio119438.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	    	} else {
	            Toast.makeText(Audio119438.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		Toast.makeText(Audio119438.this,
    			this.getString(R.string.unable_to_set_no_external_storage,
    			this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
        // and item ids carry the playlist position. onContextItemSelected reads both.
        if ((this.playlist == null) || (!this.playlist.isValidIndex(position)))
            return;

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only for a non-null item. The header then shows its title, and
            // otherwise a generic menu title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info); // 6 = track info
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs both the flag and a phone-capable device. The other entries
        // depend on their flags alone.
        if (this.ringtoneEnabled && this.isPhoneCallCapable())
            menu.add(1, position, 0,  R.string.audio_context_menu_ringtone); // 1 = set ringtone
        if (this.notificationSoundEnabled)
            menu.add(2, position, 0,  R.string.audio_context_menu_notification_sound); // 2 = set notification sound
        if (this.alarmSoundEnabled)
            menu.add(3, position, 0,  R.string.audio_context_menu_alarm_sound); // 3 = set alarm sound
        if (this.shareEnabled)
            menu.add(4, position, 0,  R.string.audio_context_menu_share); // 4 = share
    }

    /**
     * The running info fetch, which is a Downloader, an AssetInfoTask or a RemoteInfoTask. It is
     * cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. Setting it and calling showDialog(3) is what starts a
     * fetch, and it is saved so recreation knows a fetch was underway.
     */
    AudioItem pendingInfoItem;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows the track info view and dialog 3 shows progress while info is fetched.
        // Any other id goes to the superclass.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio119438.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio119438.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio119438.this.infoTask != null) {
                            Audio119438.this.infoTask.cancel(true);
                            Audio119438.this.infoTask = null;
                            Audio119438.this.pendingInfoItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one and runs onPrepareDialog again.
                            Audio119438.this.removeDialog(3);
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
            case 2:
                // The dialog is filled only while showingTrackInfo is set and its view exists.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    TextView tView;
                    tView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title falls back to track_has_no_title.
                    if (tView != null)
                        tView.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))?
                            this.trackInfoTitle:this.getString(R.string.track_has_no_title));

                    //
                    // Artist
                    //
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    // Each section after the title follows one rule. A non-empty value shows its
                    // heading, divider line and text, and an empty or null value hides all three.
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    tView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tView != null) {
                            tView.setText(this.trackInfoArtist);
                            tView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tView != null)
                            tView.setVisibility(View.GONE);
                    }

                    //
                    // Album
                    //
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    tView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tView != null) {
                            tView.setText(this.trackInfoAlbum);
                            tView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tView != null)
                            tView.setVisibility(View.GONE);
                    }

                    //
                    // Year
                    //
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    tView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tView != null) {
                            tView.setText(this.trackInfoYear);
                            tView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tView != null)
                            tView.setVisibility(View.GONE);
                    }

                    //
                    // Shoutcast data
                    //
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tView != null) {
                            tView.setText(this.trackInfoShoutcast);
                            tView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tView != null)
                            tView.setVisibility(View.GONE);
                    }

                    //
                    // Description, then restore the scroll position
                    //
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    tView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tView != null) {
                            tView.setText(this.trackInfoDescription);
                            tView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable, after the view
                            // has been laid out. It is restored only when a description is
                            // present.
                            final ScrollView tScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (tScrollView != null) {
                                tScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        tScrollView.scrollTo(0, Audio119438.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tView != null)
                            tView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // onPrepareDialog runs on every showDialog(3), so this is where the fetch begins.
                // A null pending item removes the dialog and shows a toast instead.
                final AudioItem pendingAudioItem = this.pendingInfoItem;
                if (pendingAudioItem != null) {
                    // Live streams get station status from a Downloader. Other items get tag info,
                    // read from the asset file for asset items and from the remote uri for the
                    // rest.
                    if (pendingAudioItem.type.isLiveStream()) {
                        // A uri equal to lastBadUrl is not fetched again; the dialog is shown
                        // with an empty result instead.
                        if (this.isNewSource(pendingAudioItem.uri)) {
                            this.pendingInfoItem = pendingAudioItem;
                            // On success showTrackInfo closes dialog 3 and opens dialog 2. onError
                            // only records the URL for some error codes.
                            Downloader.DownloadListener notifier = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(final DownloadResult downloadResult) {
                                    Audio119438.this.showTrackInfo(pendingAudioItem, downloadResult);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only ERROR_URL and ERROR_CONNECTION keep the URL as lastBadUrl.
                                    if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                        Audio119438.this.lastBadUrl = url;
                                    }
                                }
                            };
                            Downloader downloader = new Downloader(notifier);
                            this.infoTask = downloader;
                            String sourceURL = pendingAudioItem.uri;
                            downloader.execute(new String[]{sourceURL});
                        } else {
                            // The same URL failed last time, so no request is made and dialog 2
                            // opens with only the title and description.
                            showTrackInfo(pendingAudioItem, DownloadResult.empty());
                        }
                    } else {
                        this.pendingInfoItem = pendingAudioItem;
                        TrackInfoListener notifier = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Dialog 3 is removed before dialog 2 is shown. A null trackInfo
                                // gives empty artist, album and year.
                                Audio119438.this.infoTask = null;
                                Audio119438.this.pendingInfoItem = null;
                                Audio119438.this.removeDialog(3);
                                Audio119438.this.trackInfoTitle = pendingAudioItem.title;
                                Audio119438.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                Audio119438.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                Audio119438.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                Audio119438.this.trackInfoShoutcast = "";
                                Audio119438.this.trackInfoDescription = pendingAudioItem.description;
                                Audio119438.this.trackInfoScrollY = 0;
                                Audio119438.this.showingTrackInfo = true;
                                Audio119438.this.showDialog(2);
                            }
                        };
                        // The listener above closes dialog 3 and fills the fields. Artist, album
                        // and year come from the tags, while the title and description come from
                        // the playlist item.
                        if (pendingAudioItem.isAsset()) {
                            AssetInfoTask atask = new AssetInfoTask(notifier);
                            this.infoTask = atask;
                            try {
                                String assetFileName = pendingAudioItem.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". A null or empty folder uses the uri alone.
                                String assetFolderName = (this.playlist != null) ? this.playlist.folder : null;
                                if ((assetFolderName != null) && (!"".equals(assetFolderName)))
                                    assetFileName = assetFolderName + "/" + assetFileName;
                                atask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                // When the asset cannot be opened, dialog 2 still appears with the
                                // title and description. The dialog change is posted so it runs
                                // after onPrepareDialog returns.
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio119438.this.removeDialog(3);
                                            Audio119438.this.trackInfoTitle = pendingAudioItem.title;
                                            Audio119438.this.trackInfoArtist = "";
                                            Audio119438.this.trackInfoAlbum = "";
                                            Audio119438.this.trackInfoYear = "";
                                            Audio119438.this.trackInfoShoutcast = "";
                                            Audio119438.this.trackInfoDescription = pendingAudioItem.description;
                                            Audio119438.this.trackInfoScrollY = 0;
                                            Audio119438.this.showingTrackInfo = true;
                                            Audio119438.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask rtask = new RemoteInfoTask(notifier);
                            this.infoTask = rtask;
                            rtask.execute(new String[]{pendingAudioItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no item to fetch, the progress dialog is removed and an error toast is
                    // shown.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio119438.this.removeDialog(3);
                            Toast.makeText(Audio119438.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 carry no playlist position and go straight to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action. For every group the item id is the playlist position
        // set in onCreateItemContextMenu.
        switch (item.getGroupId()) {
            case 1: // set ringtone
                /*****************************************************************
                 ** Get permission and set as ringtone
                 ****************************************************************/

                if (this.ringtoneEnabled) {
	                // On API 23 and above, write-settings access comes first, then the storage
	                // permission. Both paths keep the position as pendingPosition.
	                if (this.canWriteSettings()) {
	            	    this.requestRingtonePermission(1, item.getItemId());
	            	} else
	            		this.requestWriteSettingsPermission(1, item.getItemId());
                }
                break;

            case 2: // set notification sound
                /*****************************************************************
                 ** Get permission and set as notification sound
                 ****************************************************************/

                if (this.notificationSoundEnabled) {
	                if (this.canWriteSettings()) {
	            	    this.requestRingtonePermission(2, item.getItemId());
	            	} else
	            		this.requestWriteSettingsPermission(2, item.getItemId());
                }
                break;

            case 3: // set alarm sound
                /*****************************************************************
                 ** Get permission and set as alarm sound
                 ****************************************************************/

                if (this.alarmSoundEnabled) {
	                if (this.canWriteSettings()) {
	            	    this.requestRingtonePermission(3, item.getItemId());
	            	} else
	            		this.requestWriteSettingsPermission(3, item.getItemId());
                }
                break;

            case 4: // share
                /*****************************************************************
                 ** Share
                 ****************************************************************/

                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        // For share, the fallback to the app name uses themeId, as in
                        // the options menu share.
                        AudioItem audioItem = this.playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                        	String tPlayerTitle = this.buildStatusText(audioItem);
	                        if (tPlayerTitle.length() == 0)
		                		tPlayerTitle = this.getString(R.string.listening_to,
		                		        ThemeResolver.getName(this, Audio119438.this.themeId));
	                		Intent tIntent = new Intent(Intent.ACTION_SEND);
	                		tIntent.setType("text/plain");
	                        tIntent.putExtra(Intent.EXTRA_TEXT, tPlayerTitle);
	                        this.startActivity(tIntent);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case 6: // track info
                /*****************************************************************
                 ** Track info
                 ****************************************************************/

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // The item is remembered and dialog 3 is shown. onPrepareDialog then
                        // starts the fetch that ends in dialog 2.
                        this.pendingInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;

            case 11: // download and autoplay
                /*****************************************************************
                 ** Autoplay download
                 ****************************************************************/

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    // Download with auto-play applies only to downloadable items that are not live
                    // streams.
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                        (!audioItem.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one, and the play intent and the load intent must stay distinct.
                        final int tRequestCode = IdGenerator.next();
                        Playlist tPlaylist = this.playlist;
                        String tTagString = audioItem.title;
                        Intent tIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                                this, AudioService.class);
                        tIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", item.getItemId());
                        tIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (tPlaylist != null)
                            tIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", tPlaylist.id);
                        tIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119438_PlaylistManager.getPrefsName());
                        if ((tTagString != null) && (!tTagString.isEmpty()))
                            tIntent.putExtra("com.ElraRia.extra.TITLE", tTagString);
                        // The PLAY intent carries a PendingIntent that loads the saved playlist
                        // file, along with the playlist id and the manager's preference name.
                        Intent tLoadIntent = Audio119438_PlaylistManager.createLoadIntent(this,
                                "Audio119438_playlist.json");
                        tIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), tLoadIntent, 0));
                        PendingIntent tPlayIntent = PendingIntent.getService(this, tRequestCode,
                                tIntent, 0);
                        if (tPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(audioItem.uri, false /* userRequest */,
                                        true /* autoplay */,
                                        tPlayIntent /* autoplayIntent */);
                            } else {
                                Intent tDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                tDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                tDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                tDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", tPlayIntent);
                                this.startService(tDownloadIntent);
                            }

                            getPlaybackTitle();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12: // download to cache
                /*****************************************************************
                 ** Cache
                 ****************************************************************/

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if ((audioItem != null) && audioItem.isDownloadable() &&
                        (!audioItem.type.isLiveStream())) {
                        // Caches the file without auto-play, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService != null)
                            this.audioCacheService.downloadFile(audioItem.uri);
                        else {
                            Intent tIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            tIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            tIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            this.startService(tIntent);
                        }
                    }
                }
                break;

            case 13: // remove from cache
                // Removing from the cache needs a bound cache service and has no intent fallback.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null)
                        this.audioCacheService.deleteCachedFile(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                /*****************************************************************
                 ** Play the selected track
                 ****************************************************************/

                this.playTrack(item.getItemId());

                // Groups 14 and 15 both play the selected position through playTrack.
                getPlaybackTitle();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause current track
            	// Pause and stop apply only when the service is on this playlist and the selected
            	// position is its current track.
            	if ((this.audioService != null) && (this.playlist != null) &&
                    (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
            	    (this.playlist.isCurrentIndex(item.getItemId()))) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent tIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(tIntent);
                }
                break;

            case 17: // stop current track
                if ((this.audioService != null) && (this.playlist != null) &&
                    (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                    (this.playlist.isCurrentIndex(item.getItemId()))) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent tIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(tIntent);
                }
                break;

            case 18: // rewind track
                /*****************************************************************
                 ** Reset the track position to the start
                 ****************************************************************/

                boolean refreshList = false;

                if ((this.audioService != null) && (this.playlist != null)) {
                    // For the current track, playback seeks to 0 and the cached position is reset
                    // too. For any other track only the cached position is reset, which needs the
                    // cache service. The list redraws only when something changed.
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
                        (this.playlist.isCurrentIndex(item.getItemId()))) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPosition(this.playlist.getUri(item.getItemId()),
                                    0 /* pCurrentTime */);
                        }
                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPosition(this.playlist.getUri(item.getItemId()),
                                0 /* pCurrentTime */);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter tAdapter = this.recyclerView.getAdapter();
                        if (tAdapter != null)
                            tAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // delete downloaded file
                /*****************************************************************
                 ** Delete downloaded
                 ****************************************************************/

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or with a DELETE intent when it
                        // is not bound.
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent tIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            tIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            this.startService(tIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when its checks failed and nothing was
        // done.
        return true;
    }

    private void showTrackInfo(final AudioItem pendingAudioItem, final DownloadResult downloadResult) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        // The fetch state is cleared at once, and the dialog work is posted to the handler created
        // with the activity.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio119438.this.removeDialog(3);
                    String message;
                    // DownloadResult.empty() is compared by identity, so only that shared instance
                    // counts as no result.
                    if ((downloadResult != null) && (downloadResult != DownloadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Radio" and song title "Song" give "Radio", a blank line,
                        // and "Song". An empty song title leaves the item title alone.
                        if (downloadResult.getSongTitle().length() > 0)
                            Audio119438.this.trackInfoTitle = pendingAudioItem.title + newline + newline + downloadResult.getSongTitle();
                        else
                            Audio119438.this.trackInfoTitle = pendingAudioItem.title;
                        // The status block has one line each for online or offline (status other
                        // than 0 means online), current and unique listeners, peak, maximum and
                        // bitrate.
                        message = Audio119438.this.getString((downloadResult.status != 0)?R.string.metadata_status_online:R.string.metadata_status_offline) + newline +
                                Audio119438.this.getString(R.string.metadata_current_listeners,
                                        downloadResult.currentListeners, downloadResult.uniqueListeners) + newline +
                                Audio119438.this.getString(R.string.metadata_peak_listeners,
                                        downloadResult.peakListeners) + newline +
                                Audio119438.this.getString(R.string.metadata_max_listeners,
                                        downloadResult.maxListeners) + newline +
                                Audio119438.this.getString(R.string.metadata_bitrate,
                                        downloadResult.bitrate);
                    } else {
                        Audio119438.this.trackInfoTitle = pendingAudioItem.title;
                        message = "";
                    }
                    Audio119438.this.trackInfoShoutcast = message;
                    Audio119438.this.trackInfoArtist = "";
                    Audio119438.this.trackInfoAlbum = "";
                    Audio119438.this.trackInfoYear = "";
                    Audio119438.this.trackInfoDescription = pendingAudioItem.description;
                    Audio119438.this.trackInfoScrollY = 0;
                    Audio119438.this.showingTrackInfo = true;
                    Audio119438.this.showDialog(2);
                    Audio119438.this.isNewSource(pendingAudioItem.uri);
                }
            });
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item appends a space and its uri. An untitled item uses its uri alone. The result is always
     * wrapped in the listening_to format, with an empty argument for a null item.
     */
    private String buildStatusText(AudioItem audioItem) {
        String tPlayerTitle = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String title = audioItem.title;
	            String trackArtist = audioItem.artist;
	            String trackAlbum = audioItem.album;
	            String trackYear = audioItem.year;
	            boolean hasTrackArtist = (trackArtist != null) && (trackArtist.length() > 0);
	            boolean hasTrackAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
	            boolean hasTrackYear = (trackYear != null) && (trackYear.length() > 0);
	            if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
	            	title += " (";
	            	if (hasTrackArtist) {
		            	title += trackArtist;
		            	if (hasTrackAlbum)
		                	title += ", " + trackAlbum;
		            	if (hasTrackYear)
		                	title += ", " + trackYear;
	            	} else if (hasTrackAlbum) {
		            	title += trackAlbum;
		            	if (hasTrackYear)
		                	title += ", " + trackYear;
	            	} else if (hasTrackYear)
	                	title += trackYear;
	            	title += ")";
	            }
	            if (audioItem.isRemote()) {
	            	if (title.length() > 0)
	            		title += " ";
	            	title += audioItem.uri;
	            }
                tPlayerTitle = title;
            } else {
            	if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                	tPlayerTitle = audioItem.uri;
            	}
            }
        }
    	tPlayerTitle = this.getString(R.string.listening_to, tPlayerTitle);
        return tPlayerTitle;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater tMenuInflater = getMenuInflater();

    	tMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item always shows as an action with its icon. Otherwise it
        // is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem tItem = menu.findItem(R.id.share);
            if (tItem != null) {
                tItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                tItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                tItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now through progressRunning.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning)
                this.startRefreshProgress();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rVal = true;

        switch (item.getItemId()) {
            case R.id.share:
            {
                String tPlayerTitle = "";
            	// The share text comes from the service when it has a track, even a track from
            	// another playlist. It is the now-playing text, unless that is empty or no_track,
            	// followed by the uri for a remote item.
            	if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
		            if ((title != null) && (title.length() > 0) &&
		                (!title.equals(this.getString(R.string.no_track)))) {
                        tPlayerTitle = this.getString(R.string.listening_to, title);
		            }
		            AudioItem audioItem = this.audioService.getCurrentItem();
		            if ((audioItem != null) && audioItem.isRemote()) {
		                if (tPlayerTitle.length() > 0)
		                	tPlayerTitle += " ";
		                tPlayerTitle += audioItem.uri;
		            }
            	} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is formatted by
                    // buildStatusText.
                    AudioItem audioItem = this.playlist.getCurrentItem();
		            tPlayerTitle = buildStatusText(audioItem);
		        }

                // Still empty, so the theme's name goes into listening_to.
                if (tPlayerTitle.length() == 0)
            		tPlayerTitle = this.getString(R.string.listening_to,
            		        ThemeResolver.getName(Audio119438.this, Audio119438.this.themeId));

                Intent tIntent = new Intent(Intent.ACTION_SEND);
                tIntent.setType("text/plain");
                tIntent.putExtra(Intent.EXTRA_TEXT, tPlayerTitle);
                startActivity(tIntent);
                rVal = true;
                break;
            }

            case R.id.shuffle_mode_on:
            	this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            	// The shuffle items return false here, so the superclass also sees the selection.
            	rVal = false;
                break;

            case R.id.shuffle_mode_off:
            	this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            	rVal = false;
            	break;

            // Repeat items work only with a playlist. With none, the mode is left unchanged and
            // the selection goes to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                	this.setRepeatMode(RepeatMode.OFF, null);
                	rVal = true;
                } else
                	rVal = false;
            	break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)	{
                	this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	rVal = true;
                } else
                	rVal = false;
            	break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                	this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                	rVal = true;
            	} else
                	rVal = false;
            	break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent tIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(tIntent);
                }
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio119438.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rVal = true;
                break;

            case R.id.refresh:
                /*****************************************************************
                 ** Refresh
                 ****************************************************************/
                {
                    // The scroll position is saved before the expansion replaces the list, so
                    // refreshAdapter can restore it when PLAYLIST_EXPANDED arrives.
                    this.saveListScroll();
                    this.expandPlaylist();

                    getPlaybackTitle();
                    getActivityTitleForAnalytics();
                    rVal = true;
                }
                break;

            default:
        	    rVal = false;
        	    break;
        }
        // Items not handled here (rVal false) go to the superclass.
        return rVal || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tMenuItem;
        SubMenu tSubmenu;

        // Checks the submenu entry that matches the stored shuffle mode.
        tMenuItem = menu.findItem(R.id.shuffle_mode);
        if (tMenuItem != null) {
        	tSubmenu = tMenuItem.getSubMenu();
        	if (tSubmenu != null) {
                ShuffleMode tMode = this.getShuffleModeOrDefault();
        	    tMenuItem = tSubmenu.findItem((tMode == ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            	if (tMenuItem != null)
            		tMenuItem.setChecked(true);
        	}
        }
        tMenuItem = menu.findItem(R.id.repeat_mode);
        if (tMenuItem != null) {
        	tSubmenu = tMenuItem.getSubMenu();
        	if (tSubmenu != null) {
                RepeatMode tMode = this.getRepeatModeOrDefault();
                int id;
                // The default label falls through to OFF, so an unknown repeat mode checks the off
                // entry.
                switch (tMode) {
                    default:
        	        case OFF:
        	        	id = R.id.repeat_mode_off;
        	        	break;

        	        case ALL_TRACKS:
        	        	id = R.id.repeat_mode_all;
        	        	break;

        	        case ONE_TRACK:
        	        	id = R.id.repeat_mode_single;
        	        	break;
                }
                tMenuItem = tSubmenu.findItem(id);
            	if (tMenuItem != null)
            		tMenuItem.setChecked(true);
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }

	private void setRepeatMode(RepeatMode repeatMode,
	                           String toastMessage) {
        // The mode goes to the service, the playlist and the indicator, and then to preferences,
        // where loadRepeatMode reads it first from then on.
        if (this.audioService != null)
        	this.audioService.setRepeatMode(repeatMode);
    	if (this.playlist != null)
    		this.playlist.repeatMode = repeatMode;
    	this.updateRepeatIndicator(repeatMode);

    	SharedPreferences prefs = this.getPrefs();
    	if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());

                //
                // Commit the change
                //
                editor.commit();
            }
    	}
    	if ((toastMessage != null) && (toastMessage.length() > 0))
    	    this.showToast(toastMessage);
	}

	/**
	 * A toast is shown only for a non-empty message. The options menu passes null, and the shuffle
	 * indicator passes a message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode,
	                            String toastMessage) {
        // The local playlist is reordered at once when shuffle is turned on.
        if (this.playlist != null) {
    	    this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist tAudioPlaylist = (this.audioService != null)?this.audioService.getPlaylist():null;
        if (tAudioPlaylist != null) {
    	    tAudioPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or its order
            // differs from the local one. A list already in the local order is not shuffled a
            // second time.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if ((this.playlist == null) ||
                    (!tAudioPlaylist.hasSameOrder(this.playlist))) {
                    tAudioPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);

    	SharedPreferences prefs = this.getPrefs();
    	if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            editor.putString("PLAYLIST_MODE",
	            	             shuffleMode.name());

	            //
	            // Commit the change
	            //
	            editor.commit();
            }
    	}
    	if ((toastMessage != null) && (toastMessage.length() > 0))
    	    this.showToast(toastMessage);
	}

	/**
	 * Created when the activity is constructed, so its posts run on the main thread. showTrackInfo
	 * and the asset-error path use it for dialog changes.
	 */
	private final Handler handler = new Handler();
	/**
	 * The visibility the next blink tick applies to the elapsed-time text. It flips on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * The manager saves whatever is its current playlist, so this list is placed there before the
	 * SAVE intent starts. The PLAYLIST_SAVED broadcast triggers nothing.
	 */
	private void savePlaylist() {
        Intent tIntent = new Intent("com.ElraRia.Audio119438.PlaylistManager.action.SAVE", null,
        		this, Audio119438_PlaylistManager.class);
        tIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119438_playlist.json");
        Audio119438_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(tIntent);
	}

    /**
     ** Blink the current time
     **/
    private Blinker progressRunnable = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the elapsed-time text. When its view has not been looked up
            // yet, the tick does nothing.
            if (Audio119438.this.currentTimeView != null) {
                int visibility = (Audio119438.this.blinkVisible)?View.VISIBLE:View.INVISIBLE;
                Audio119438.this.currentTimeView.setVisibility(visibility);
                Audio119438.this.blinkVisible = !Audio119438.this.blinkVisible;
            }
        }
    } );

    /**
     * Stops the blinker and leaves the elapsed time visible. This keeps a text hidden by the last
     * tick from staying hidden.
     */
    private void startBlinking() {
        if ((this.progressRunnable != null) &&
            (this.currentTimeView != null)) {
            this.progressRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service's position every 1000 ms. The chain ends once the service stops
            // playing, or once onStop has cleared the seek bar.
            if (Audio119438.this.audioService != null) {
                if (Audio119438.this.seekBar != null) {
                    int pos = Audio119438.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio119438.this.seekBar.setProgress(pos);
                        String currentText = TimeFormatter.format(pos);
                        Audio119438.this.setCurrentTimeText(currentText);
                    } else {
                        Audio119438.this.seekBar.setProgress(pos);
                        Audio119438.this.setCurrentTimeText("0:00");
                    }
                    if (Audio119438.this.audioService.isPlaying())
                        Audio119438.this.seekBar.postDelayed(Audio119438.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The track to play once the playlist and service are ready, set from the AutoPlayTrack extra.
     * -1 means none.
     */
    int autoPlayTrack = -1;

    //
    // AsyncTask that brings the cache states of the playlist's items up to date
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's playlist
         * and services through it on the background thread.
         */
        Audio119438 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] pParams) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean rVal = false;

            if ((playlist != null) &&
                (this.activity.audioCacheService != null)) {
                // Downloads for queued items resume only when NetworkState allows downloads.
                boolean wifiTimeout = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // With the service on this playlist, its current item is matched against each
                    // entry. With the service on another playlist, AudioItem.empty() stands in for
                    // the current item.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrentPlaylist)?audioService.getCurrentItem():
                                                                     AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceURL = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
                            // Items without a download record are not touched by the file checks.
                            if (this.activity.audioCacheService.isItemDownloaded(sourceURL)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(sourceURL);
                                // A record marked cached whose file is gone is marked uncached.
                                // Example: a cached record whose file name is empty fails the
                                // existence check and is marked uncached.
                                if (cacheItem.cached) {
                                    boolean fileExists = (this.activity.audioCacheService != null) &&
                                                         (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                         (new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemCached(sourceURL, false);
                                        rVal = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not marked cached becomes cached
                                    // when its file exists, and otherwise goes back to NONE.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = (this.activity.audioCacheService != null) &&
                                                             (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                             (new File(this.activity.audioCacheService.
                                                                       getItemPath(cacheItem.fileName)).exists());
                                        if (fileExists)
                                            this.activity.audioCacheService.setItemCached(sourceURL, true);
                                        else
                                            this.activity.audioCacheService.setItemStatus(sourceURL, CacheState.NONE);
                                        rVal = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued items are requeued when NetworkState.isDownloadAllowed() is true,
                                // and only for downloadable items that are not live streams.
                                if ((wifiTimeout) && (cacheState == CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) &&
                                        (!audioItem.type.isLiveStream())) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record becomes STOPPED unless it is
                                    // the item the service is currently on.
                                    if ((!isCurrentPlaylist) ||
                                            (!isCurrentAudioItem)) {
                                        this.activity.audioCacheService.setItemStatus(sourceURL, CacheState.STOPPED);
                                        rVal = true;
                                    }
                                }
                            }
                            // The current item's state then follows the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves it alone and does not count as a change.
                            if ((isCurrentPlaylist) && isCurrentAudioItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        this.activity.audioCacheService.setItemStatus(sourceURL, CacheState.STREAMING);
                                    else
                                        this.activity.audioCacheService.setItemStatus(sourceURL, CacheState.PLAYING);
                                } else if (audioService.isPaused())
                                    this.activity.audioCacheService.setItemStatus(sourceURL, CacheState.PAUSED);
                                else
                                    continue;
                                rVal = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. Records whose files agree with
                    // their cached flag are skipped without counting as a change.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled())
                            break;

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceURL = audioItem.uri;
                            if (this.activity.audioCacheService.isItemDownloaded(sourceURL)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(sourceURL);
                                if (cacheItem.cached) {
                                    boolean fileExists = (this.activity.audioCacheService != null) &&
                                                         (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                         (new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!fileExists)
                                        this.activity.audioCacheService.setItemCached(sourceURL, false);
                                    else
                                        continue;
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = (this.activity.audioCacheService != null) &&
                                                             (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                             (new File(this.activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
                                        if (fileExists)
                                            this.activity.audioCacheService.setItemCached(sourceURL, true);
                                        else
                                            this.activity.audioCacheService.setItemStatus(sourceURL, CacheState.NONE);
                                    } else
                                        continue;
                                }
                                rVal = true;
                            }
                        }
                    }
                }
            }
            // True when any record changed. onPostExecute then redraws the list.
            return rVal;
        }

        @Override
        protected void onPostExecute(Object result) {
        	// doInBackground always returns a Boolean, so the cast and unboxing cannot fail.
        	Boolean boolResult = (Boolean)result;
            if ((!this.isCancelled()) && (boolResult.booleanValue())) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter tAdapter = this.activity.recyclerView.getAdapter();
                    if (tAdapter != null)
                        tAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
