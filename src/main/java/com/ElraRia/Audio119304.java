/*
 * Shows one playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService while an AudioCacheService keeps downloaded copies in step. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so the service fields are usable only between those calls and are null-checked at each use. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio119304_PlaylistManager service. That service's answer arrives as a broadcast that replaces
 * the playlist, pushes it into AudioService and redraws the list. Shuffle and repeat choices
 * persist in shared preferences, and a per-track context menu sets sounds, shares, downloads and
 * shows track info.
 */
package com.ElraRia;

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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener. refreshList passes this activity for all those roles when it first
 * creates the PlaylistAdapter.
 */
public class Audio119304 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this screen. isParentReachable asks it whether
     * the parent screen is reachable under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves it through ThemeResolver. The share actions pass it to
     * ThemeResolver.getName to name the app when no track text can be built.
     */
    int appThemeId = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection. onStop does not clear it, so a non-null value does not prove the
     * binding is live; cacheBound tracks that.
     */
    private AudioCacheService cacheService;
    private PlaylistSyncTask cacheTask;
    /**
     * Filled by serviceConnection when binding completes and cleared only in onDestroy. It is null
     * while the first bind is pending, which is why the controls, menus and receivers check it
     * before use.
     */
    private AudioService audioService;
    /**
     * pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and pendingPermissionTrack (a
     * playlist index) carry a sound request through a permission dialog or the system settings
     * screen. Both are -1 when nothing waits, and each path that gives up resets them together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private int accentColor;
    private int iconColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set when
     * bindService is called and stays true until onStop, so onStart does not bind again while the
     * first connection is still pending. playTrackAt checks only serviceBound.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOptionEnabled;
    private boolean cacheBound;
    /**
     * Flipped on each run of the blinker's runnable. Because it starts false, the first run hides
     * the current-time label and the next run shows it again.
     */
    private boolean blinkVisible;
    private int displayRotation;
    /**
     * autoPlayTrack holds the "AutoPlayTrack" intent index (-1 for none), and autoPlayPending asks
     * for track 0. Whichever of onServiceConnected or refreshList first has both a playlist and
     * the service consumes the request and clears it, so it fires at most once.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * Non-null only while the options menu keeps its refresh entry. progressRunning remembers that
     * a spinner was wanted when showRefreshItem ran before the menu existed, and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean progressRunning;
    private boolean retainingConfig;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is not found. It is
     * saved in the instance bundle and compared with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private PlaylistLoader playlistLoader;
    private Playlist playlist;
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo fields below hold the contents of dialog 2.
     * onPrepareDialog refills the dialog from them, and onSaveInstanceState carries them across
     * recreation; trackInfoScrollY is the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched while progress dialog 3 is up, and
     * pendingTask is the running fetch. onTrackInfo acts only while pendingTask is non-null, so
     * clearing it drops a late tag result.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadUrl;
    /**
     * Built in the constructor with no Looper argument, so its posts run on the thread that
     * created the activity. showTrackInfoDialog and onPrepareDialog post their dialog work through
     * it.
     */
    private final Handler handler;
    private ServiceConnection cacheConnection;
    private ServiceConnection serviceConnection;
    private Blinker blinker;
    private Runnable progressTicker;
    
    /**
     * Sets starting values before any view exists. Both colours are placeholders that
     * applyColorTheme replaces from onCreate and onToolbarSwatchReady. The share flags start on
     * and the ringtone, notification and alarm flags off, which decides what
     * onCreateItemContextMenu offers.
     */
    public Audio119304() {
        super();
        this.accentColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef read. The result may be
                // null, so the steps below check audioService again even though serviceBound is
                // already true.
                Audio119304.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio119304.this.serviceBound = true;
                Audio119304.this.updatePlayerUi();
                // When the service is already paused on this screen's playlist, the blinker is
                // stopped, as the Paused case of AudioServiceReceiver does.
                if (Audio119304.this.audioService != null && Audio119304.this.isCurrentPlaylistPlaying() && Audio119304.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio119304.this.blinker != null) {
                        Audio119304.this.blinker.stop();
                    }
                }
                // Reconciles the two playlists. A service with no tracks takes this screen's list
                // with autoplay off. A service already holding the same playlist wins, and its
                // copy, with whatever index and state it carries, replaces the local field and the
                // adapter's list. A service holding a different playlist is left untouched.
                if (Audio119304.this.playlist != null && Audio119304.this.audioService != null) {
                    final Playlist playlist = Audio119304.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio119304.this.audioService.setPlaylist(Audio119304.this.playlist);
                        Audio119304.this.audioService.startPosition = 0;
                        Audio119304.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio119304.this.playlist.isSamePlaylist(playlist)) {
                        Audio119304.this.playlist = playlist;
                        Audio119304.this.audioService.startPosition = 0;
                        Audio119304.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio119304.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A pending autoplay request is consumed here when the service connects after
                    // the playlist exists. A specific track takes precedence over the track-0
                    // request, and both flags are cleared so refreshList does not repeat it.
                    if (Audio119304.this.autoPlayTrack >= 0) {
                        Audio119304.this.playTrackAt(Audio119304.this.autoPlayTrack);
                        Audio119304.this.autoPlayTrack = -1;
                        Audio119304.this.autoPlayPending = false;
                    }
                    else if (Audio119304.this.autoPlayPending) {
                        Audio119304.this.playTrackAt(0);
                        Audio119304.this.autoPlayPending = false;
                    }
                }
                // The icons are redrawn once the service is known, because getShuffleMode and
                // getRepeatMode fall back to the service's modes when preferences are unavailable.
                Audio119304.this.updateShuffleIcon(Audio119304.this.getShuffleMode());
                Audio119304.this.updateRepeatIcon(Audio119304.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its last value, and
                // serviceBindRequested stays set until onStop.
                Audio119304.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service is switched to the shared "audio_cache.dat" file, and the
                // screen-specific cache file is passed to mergeAndDeleteCache before the sync task
                // reads any records. PlaylistSyncTask then reconciles cache records with files and
                // playback on a background thread, and onStop cancels it.
                Audio119304.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio119304.this.cacheBound = true;
                Audio119304.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio119304.this.cacheService.mergeAndDeleteCache("Audio119304_cache.dat");
                Audio119304.this.cacheTask = new PlaylistSyncTask();
                // The task reads playlist, audioService and cacheService through this reference,
                // so it sees whatever those fields hold while it runs.
                Audio119304.this.cacheTask.activity = Audio119304.this;
                Audio119304.this.cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // cacheBound drops so the next onStart binds the cache service again;
                // playlistLoader is cleared along with it.
                Audio119304.this.cacheBound = false;
                Audio119304.this.playlistLoader = null;
            }
        };
        // The runnable does nothing until setCurrentTimeText or startBlinking has found
        // currentTimeView. Each run sets the label's visibility from blinkVisible before flipping
        // it.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio119304.this.currentTimeView != null) {
                    Audio119304.this.currentTimeView.setVisibility(Audio119304.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio119304.this.blinkVisible = !Audio119304.this.blinkVisible;
                }
            }
        });
        // Runs the progress loop. Each run copies the service position into the seek bar and the
        // time label. It posts itself again 1000 ms later only while the service reports playing,
        // so pausing or stopping ends the loop without an explicit cancel; updatePlayerUi starts
        // it.
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if (Audio119304.this.audioService != null && Audio119304.this.seekBar != null) {
                    final int position = Audio119304.this.audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00".
                    if (position != -1) {
                        Audio119304.this.seekBar.setProgress(position);
                        Audio119304.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio119304.this.seekBar.setProgress(position);
                        Audio119304.this.setCurrentTimeText("0:00");
                    }
                    if (Audio119304.this.audioService.isPlaying()) {
                        Audio119304.this.seekBar.postDelayed(Audio119304.this.progressTicker, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds share text for one item, wrapped in the listening_to string. With a title, any
     * non-empty album, artist and year follow in brackets, in that order and comma-separated:
     * title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)". A remote
     * item then gets a space and its uri appended. Without a title the uri alone is used, and a
     * null item gives an empty argument.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
            else {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String label = title;
                // The brackets appear only when at least one detail is present, so a bare title
                // stays as it is, for example "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    String detailed = title + " (";
                    if (hasAlbum) {
                        detailed += album;
                        if (hasArtist) {
                            detailed = detailed + ", " + artist;
                        }
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        detailed += artist;
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detailed += year;
                    }
                    label = detailed + ")";
                }
                s = label;
                // Only titled items reach this point; an untitled item already shows just its uri
                // above.
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    s = label + audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * type is the menu kind: 1 = ringtone, 2 = notification, 3 = alarm. It doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private void setRingtoneWithPermission(final int type, final int track) {
        // Both pending fields are stored first, because a permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingPermissionTrack.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // Without storage write permission, the request is made, after a rationale dialog when the
        // platform asks for one, and the method returns. The sound is set later only if the grant
        // arrives.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button asks for the permission. Any other button, or
                        // cancelling, drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio119304.this.pendingPermissionType = -1;
                                Audio119304.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type doubles as the request code, so the answer can
                                // be mapped back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio119304.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio119304.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio119304.this.pendingPermissionType = -1;
                                Audio119304.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio119304.this.pendingPermissionType = -1;
                        Audio119304.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // No rationale is needed here, so the request goes out at once with type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
            return;
        }
        // Permission is already held. The menu type maps to setTrackAsSound's sound type: 1 to 1,
        // 2 to 2 and 3 to 4. The pending request is then cleared because no callback is awaited.
        switch (type) {
            case 1: {
                this.setTrackAsSound(track, 1);
                break;
            }
            case 2: {
                this.setTrackAsSound(track, 2);
                break;
            }
            case 3: {
                this.setTrackAsSound(track, 4);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the allowed age. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers an expand.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ElraRia.Audio119304.PlaylistManager.action.LOAD", null, this, Audio119304_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119304_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Fills and opens the track-info dialog for a live stream from a stream-statistics download.
     * The pending fields are cleared at once. The dialog work is posted to handler so it runs on
     * the activity's thread whichever thread reports the result. Progress dialog 3 is removed
     * before dialog 2 is shown.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio119304.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // A null result or the value from DownloadResult.empty() means there are no
                    // statistics. The title is then the item title and the statistics text is
                    // empty, which hides that section in onPrepareDialog.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title goes under the item title after a blank line: item "Radio"
                        // and song "Tune" give "Radio", an empty line, then "Tune".
                        if (downloadResult.getSongTitle().length() > 0) {
                            Audio119304.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        }
                        else {
                            Audio119304.this.trackInfoTitle = audioItem.title;
                        }
                        // status 0 picks the offline label and any other value the online label.
                        // The listener, peak, maximum and bitrate lines follow, one per line.
                        trackInfoShoutcast = (Audio119304.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio119304.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator + Audio119304.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator + Audio119304.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator + Audio119304.this.getString(R.string.metadata_bitrate, downloadResult.bitrate));
                    }
                    else {
                        Audio119304.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio119304.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Streams carry no tag data here, so artist, album and year are emptied and
                    // their sections hidden. The description comes from the item itself.
                    Audio119304.this.trackInfoArtist = "";
                    Audio119304.this.trackInfoAlbum = "";
                    Audio119304.this.trackInfoYear = "";
                    Audio119304.this.trackInfoDescription = audioItem.description;
                    Audio119304.this.trackInfoScrollY = 0;
                    Audio119304.this.showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields just set
                    // into the dialog view.
                    Audio119304.this.showDialog(2);
                    Audio119304.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and then to the service's playlist. It then
     * redraws the icon, saves the mode under "PLAYLIST_MODE", and shows message when it is
     * non-empty; the options menu passes null, so its choices stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Choosing SHUFFLE reorders the local list right away; choosing SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        // If the local list was just shuffled and the service's list already has the same order,
        // for instance when both fields refer to one Playlist, it is not shuffled a second time. A
        // differing order, or no local playlist, gets its own shuffle.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPrefs = this.getAppPrefs();
        if (appPrefs != null) {
            final SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                // commit writes before returning, so the stored mode is in place before the toast
                // appears.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it with iconColor. SHUFFLE
     * keeps the current drawable and tints it with accentColor, so the accent marks the active
     * mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the mode on the service first and then on the local playlist, so both follow the same
     * mode even when they are different lists. The icon, the "REPEAT_MODE" preference and the
     * optional toast follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPrefs = this.getAppPrefs();
        if (appPrefs != null) {
            final SharedPreferences.Editor edit = appPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF tints the plain repeat drawable with iconColor, ONE_TRACK shows the repeat-one drawable
     * in accentColor, and ALL_TRACKS shows the plain drawable in accentColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Builds a yes/no dialog whose two buttons share one click listener, told apart by the which
     * argument, plus a cancel listener for back presses or outside taps. The dialog is created and
     * shown at once and is not kept.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Pause is shown only when playing is true and the service is playing this screen's playlist.
     * Exactly one of play and pause is visible.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        // Both buttons are looked up lazily and cached in their fields; a layout without them
        // changes nothing.
        final boolean showPause = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only when cacheService is set, the path is non-empty, and the file at the service's
     * full path for it exists. PlaylistSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getItemPath(path)).exists();
    }
    
    /**
     * True when the uri is non-null and not the last stream whose info fetch failed. lastBadUrl
     * is volatile because download callbacks write it.
     */
    private boolean isNewUrl(final String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }
    
    /**
     * Stores the pending sound request and asks whether to open the system screen that lets this
     * package modify system settings. The positive button leaves both pending fields set, because
     * onActivityResult with request code 50 reads them to continue. The other button and
     * cancelling clear them.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio119304.this.pendingPermissionType = -1;
                        Audio119304.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri names the com.ElraRia package, so the settings screen
                        // opens on that app's entry.
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        Audio119304.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio119304.this.pendingPermissionType = -1;
                        Audio119304.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio119304.this.pendingPermissionType = -1;
                Audio119304.this.pendingPermissionTrack = -1;
            }
        });
    }
    
    // Points the service at the reloaded playlist, carrying over the current track and playback state.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a reloaded playlist. When the service holds no
        // playlist, the reload is handed over directly with no index carried across.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When servicePlaylist.matches accepts this screen's current playlist, the index
                // lookup is skipped and only the state is copied. A service holding some other
                // playlist that isSamePlaylist also rejects makes the method return and keeps that
                // playlist.
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused only while the reload still holds the item
                    // the service is playing at that index. Otherwise the item is looked up in the
                    // reload, first as an item and then by uri. For example, if the service is at 3
                    // but its item is now sixth in the reload, indexOfItem gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    // An index that the reload cannot hold leaves the reload's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The reload takes the service's playback state, so the playlist handed over
                // carries the state the service is in.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 here, as after each setPlaylist call in this class.
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * One Toast is created lazily and reused with new text for each message; null or empty
     * messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * The view is looked up once and cached; without a time_total view nothing happens.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * color == -1 takes the accent from the toolbar theme. Any other value is used as the accent
     * itself. The shuffle and repeat icons use iconColor; the other controls use the accent.
     */
    private void applyColorTheme(final int color) {
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                // With a toolbar theme, the accent becomes that theme's primary text colour.
                // Without one (resolved id 0), the accent keeps its previous value, which at first
                // is the constructor's placeholder.
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            this.accentColor = color;
        }
        // iconColor starts as the accent. It becomes the toolbar theme's secondary text colour
        // when a theme exists, with the accent passed as getSecondaryTextColor's second argument.
        this.iconColor = this.accentColor;
        final int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), this.accentColor);
        }
        // Play, pause, previous and next are tinted and the title and time texts coloured with the
        // accent; the shuffle and repeat icons below get iconColor.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }
    
    /**
     * position is a playlist index and ringtoneType a RingtoneManager type (1, 2 or 4). Checks
     * run in order: storage mounted, playlist present, valid item, not live, and phone service
     * for ringtones only.
     */
    private void setTrackAsSound(final int position, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range position gives a null item, which reaches the could-not-get-item
                // toast below.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to install, so the request stops here with a toast
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. On a device without phone service a ringtone
                    // request is refused with a toast, while notification and alarm sounds still
                    // proceed.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work runs in SetRingtoneService, which is given the item, the
                        // playlist folder and the sound type. Its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Starts playback of one playlist index. The local current index moves, and the item is read
     * through the adapter. Only when that item and the service exist is the playlist handed over
     * and a play action sent with the index. recyclerView must already be set by onCreate.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(index);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            this.startService(intent);
            // titleView is dropped so the next title update looks the view up again.
            this.titleView = null;
            // An unbound service is bound here with the same play intent; a bound one just
            // refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Returns "audio_event", the lower-cased activity type with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a sound type to its display name for toasts. Values other than 1, 2 and 4 throw
     * IllegalArgumentException, and each caller here passes one of those three.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * Records the text in statusText before looking up the view, so the value reaches
     * onSaveInstanceState even when no view exists yet.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A playlist
     * built only from this screen's id, source, modes and owner class is first installed as the
     * manager's current playlist. The EXPAND intent then names the arrays, the file to save to and
     * SAVE_AFTER_EXPANDING. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylistService() {
        final Intent intent = new Intent("com.ElraRia.Audio119304.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio119304_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist directly, so both paths describe
        // one playlist.
        playlistExpander.id = "Audio119304/playlist_42";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio119304_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119304_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119304_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119304_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119304_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119304_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }
    
    /**
     * Binds the current playlist to the list. The adapter is created on the first call with this
     * activity as its listeners and the row layout; later calls swap the playlist into it. The
     * saved scroll position is then restored. Returns at once when the recycler view is not set.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119304));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // autoPlayTrack is cleared either way, so one request never fires twice.
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With neither kind of request pending, there is nothing to do; autoPlayPending is
                // already false.
                if (!this.autoPlayPending) {
                    return;
                }
                // Track 0 plays under the same rule as a specific track: the service must be
                // stopped, or paused on another playlist.
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * A named preferences file that any code opening the same name shares. Shuffle and repeat live
     * here, while the list position uses the activity-private getPreferences file.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Preferences come first. loadRepeatMode returns null only when the preferences object is
     * null; otherwise it gives the stored name or OFF. So the playlist, service and OFF fallbacks
     * apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode: the stored mode, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Returns OFF when nothing is stored. A stored string that names no RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences appPrefs = this.getAppPrefs();
        if (appPrefs != null) {
            return Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    
    /**
     * Returns SEQUENTIAL when nothing is stored. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences appPrefs = this.getAppPrefs();
        if (appPrefs != null) {
            return Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    
    /**
     * Scrolls to the "listIndex" saved by saveListPosition, or to 0 when none was saved; without
     * the layout manager nothing moves.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first completely visible row, falling back to 0 when no row is fully visible
     * (-1). It also stores the playlist's playback state name and current index. It runs from
     * onPause and before a refresh expand.
     */
    private void saveListPosition() {
        if (this.listLayoutManager != null) {
            int n = 0;
            final int firstCompletelyVisibleItemPosition = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition != -1) {
                n = firstCompletelyVisibleItemPosition;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        // The state and index are written only when a playlist exists, so earlier
                        // values stay in the file otherwise.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts as this screen's,
     * whatever its playback state. Controls and receivers use it to decide whether the service's
     * state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Below Android 6.0 (API 23) no runtime grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED, so read-only or removed
     * storage counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * With the refresh menu item present, a ProgressBar replaces its icon and progressRunning
     * becomes false. Without the item, progressRunning records the wish, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void showRefreshItem() {
        boolean progressRunning = false;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
        }
        else {
            progressRunning = true;
        }
        this.progressRunning = progressRunning;
    }
    
    /**
     * Restores the refresh icon and clears the pending-spinner flag, so a spinner requested before
     * the menu existed is dropped too.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressRunning = false;
    }
    
    /**
     * Redraws the controls from the service. The seek bar is looked up on each call because onStop
     * clears the field, and without one nothing changes. When the service holds this playlist, the
     * bar is enabled and, if a track is loaded, sized to the duration and set to the position.
     * Otherwise the controls fall back to an idle state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status is known, or the status is the no_track text, so a title set by a
                    // broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total, as a position of -1 does for the
                    // current time.
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts progressTicker, which keeps re-posting itself while the service
                        // plays.
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service holds this playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio119304.this.audioService != null) {
                            if (Audio119304.this.isCurrentPlaylistPlaying()) {
                                Audio119304.this.audioService.seekTo(progress);
                            }
                            Audio119304.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play or pause is chosen from the service's playing flag, and
                // updatePlayPauseVisibility checks the playlist again.
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
                return;
            }
            // Idle state: both times read "0:00", the title shows no_track, the time label blinks,
            // and the list is redrawn to reflect the service state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseVisibility(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.startBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE intent starts, since the intent itself carries only the file name. A PLAYLIST_SAVED
     * broadcast comes back when the save is done.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.ElraRia.Audio119304.PlaylistManager.action.SAVE", null, this, Audio119304_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119304_playlist.json");
        Audio119304_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Does nothing until currentTimeView has been looked up; the label is made visible as the
     * blinker starts.
     */
    private void startBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Row taps play that index; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds a row's menu. The group id says which action, and the item id carries the playlist
     * index, which onContextItemSelected reads back as itemId. Track info needs a real item, and
     * the ringtone entry also needs phone service. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio119304_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio119304.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, the flow continues into the
     * storage-permission step; otherwise the request is dropped. super still receives every
     * result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control buttons. Play hands this screen's playlist to the service and starts the
     * play action at its current index, 0 without a playlist, with player type 0. Pause and stop
     * send their actions. Previous and next go through the service when it holds this playlist;
     * otherwise they only move the local index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex = 0;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Dispatches a row menu choice by group id, with the item id as the playlist index. An id of
     * -1 and unknown groups go to super, and every group handled below returns true even when its
     * action is skipped.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Sound entries need two grants in turn: write access to system settings first,
            // through the settings screen if needed, then storage write permission inside
            // setRingtoneWithPermission.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares the item's now-playing text as plain text, falling back to the app name when
            // the built text is empty. An absent item or playlist shows an error toast and sends
            // nothing.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String s;
                            if ((s = this.buildNowPlayingText(item)).length() == 0) {
                                s = this.getString(R.string.listening_to, ThemeResolver.getName(this, this.appThemeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen index.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause, and stop in group 17 below, act only on the row currently playing in this
            // playlist, resetting startPosition and autoplay before sending the service action.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewinds a track. The current track of this playlist is sought to 0 and its cached
            // position reset. Any other track only has its cached position reset, which needs
            // cacheService. The list is redrawn when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Downloads a downloadable, non-live item without autoplay, directly through
            // cacheService when set, or by starting AudioCacheService with a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Downloads and then plays. A PLAY intent for AudioService gets the index, player
            // type, owner class name, manager prefix, title and a PendingIntent that reloads the
            // playlist file. It is wrapped in a PendingIntent handed to the download with autoplay
            // on. Each PendingIntent gets a fresh IdGenerator request code, because the system
            // treats PendingIntents that differ only in extras as the same one.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int next = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.ownerClassName);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119304_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio119304_PlaylistManager.createLoadIntent(this, "Audio119304_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, next, playIntent, 0);
                        // When no PendingIntent is obtained, an error toast replaces the download.
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadWithOptions(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Cancelling needs cacheService; without it nothing is sent.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Deletes the cached copy through cacheService or, when it is unset, with a DELETE
            // intent to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // Stores the item and opens progress dialog 3, whose onPrepareDialog starts fetching
            // info for pendingItem.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
        }
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // The steps run in this order for a reason. The controls stub is inflated before the
        // buttons are looked up. The recycler and its layout manager exist before refreshList can
        // run. Saved state is read before the playlist load picks its max age.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio119304_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps its own id. The later lookups by
            // R.id.music_controls depend on that id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.listLayoutManager);
        // Resolved once per instance; a value already set is kept.
        if (this.appThemeId == -1) {
            this.appThemeId = ThemeResolver.resolve(this);
        }
        boolean trackInfoRestored;
        if (bundle != null) {
            // The track-info state and the refresh flags come back from the keys
            // onSaveInstanceState writes. A saved pendingItem counts as a track-info dialog in
            // progress.
            trackInfoRestored = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRestored;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRestored = false;
        }
        final Intent intent = this.getIntent();
        // The autoplay extra is read only on first creation, so recreating the activity does not
        // restart playback.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is not loading or expanding, an expandable playlist is loaded from its
        // saved file with a max age of 86400000 ms (24 hours), or 0 when a track-info dialog is
        // showing or restored. A fixed playlist is built from the resource arrays and shown at
        // once.
        if (!Audio119304_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119304_track_types, R.array.Audio119304_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long n;
                if (!this.showingTrackInfo && !trackInfoRestored) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.requestPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio119304/playlist_42";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio119304_track_files, R.array.Audio119304_track_titles, R.array.Audio119304_track_descriptions, R.array.Audio119304_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy, its broadcast delivers the playlist later. Only a running
            // expand shows the spinner, and the flags are computed only on first creation because
            // the bundle already holds them.
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio119304_track_types, R.array.Audio119304_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Audio119304_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        // Sends the hardware volume keys to stream 3 while this screen is in front.
        this.setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme for the theme-derived accent until onToolbarSwatchReady supplies
        // real colours.
        this.applyColorTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 shows track info and keeps its inflated view in trackInfoView for
        // onPrepareDialog and onSaveInstanceState. OK and cancel clear showingTrackInfo so it is
        // not restored. Dialog 3 is an indeterminate progress dialog.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio119304.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio119304.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds and prepares it again; with no task running,
                        // cancelling changes nothing.
                        if (Audio119304.this.pendingTask != null) {
                            Audio119304.this.pendingTask.cancel(true);
                            Audio119304.this.pendingTask = null;
                            Audio119304.this.pendingItem = null;
                            Audio119304.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when shareOptionEnabled, and removed
        // otherwise.
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when refreshNeeded, and a spinner wanted earlier
        // (progressRunning) is shown now that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch and drops the service reference before super runs.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        // Shuffle entries return false so super also sees them; repeat entries count as handled
        // only when a playlist exists. Anything left unhandled falls through to super.
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylistService();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                else {
                    b = false;
                }
                break;
            }
            // Share prefers the service's now-playing text, with the uri added for a remote
            // current item. It then tries the local current item's text, and finally the app name.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = s).length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeResolver.getName(this, this.appThemeId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 copies the track-info fields into the view, with an empty title replaced by
        // track_has_no_title. Dialog 3 starts the fetch for pendingItem.
        if (id == 2) {
            // Each section and its heading and line are hidden when the text is empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting the scroll lets the view lay out first, so the saved offset
                        // applies to the filled description.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio119304.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingItem = this.pendingItem;
            // Without an item, the progress dialog is removed and a toast shown, posted because
            // the dialog is still being prepared.
            if (pendingItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio119304.this.removeDialog(3);
                            Toast.makeText(Audio119304.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams get stream statistics from Downloader unless this uri failed last time.
            // In that case the dialog opens at once with an empty result.
            if (pendingItem.type.isLiveStream()) {
                if (this.isNewUrl(pendingItem.uri)) {
                    this.pendingItem = pendingItem;
                    final Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                        @Override
                        public final void onDownloaded(final DownloadResult resultFrom) {
                            Audio119304.this.pendingTask = null;
                            final boolean hasResult = resultFrom != null;
                            // A successful fetch clears lastBadUrl. A failed one stores this uri,
                            // so reopening the dialog for the same stream skips the network call.
                            if (resultFrom != null && resultFrom.status != 0 && hasResult) {
                                Audio119304.this.lastBadUrl = null;
                            }
                            else if (hasResult) {
                                Audio119304.this.lastBadUrl = null;
                            }
                            else {
                                Audio119304.this.lastBadUrl = pendingItem.uri;
                            }
                            Audio119304.this.showTrackInfoDialog(pendingItem, resultFrom);
                        }

                        @Override
                        public final void onError(final String s, final int code) {
                            // The failure also comes to onDownloaded, with a null result.
                        }
                    });
                    // The Downloader is stored as pendingTask, so cancelling dialog 3 or onDestroy
                    // can cancel it.
                    this.pendingTask = downloader;
                    downloader.execute(new String[] { pendingItem.uri });
                    return;
                }
                this.showTrackInfoDialog(pendingItem, DownloadResult.empty());
                return;
            }
            // Every other item gets its tags read, and the shared listener below fills dialog 2
            // from them.
            this.pendingItem = pendingItem;
            final TrackInfoListener audioTaskListener = new TrackInfoListener() {
                @Override
                public final void onTrackInfo(final TrackInfo bundle) {
                    if (Audio119304.this.pendingTask != null) {
                        Audio119304.this.pendingTask = null;
                        Audio119304.this.pendingItem = null;
                        // Without tags (null) the artist, album and year are cleared.
                        Audio119304.this.removeDialog(3);
                        Audio119304.this.trackInfoTitle = pendingItem.title;
                        Audio119304.this.trackInfoArtist = bundle != null ? bundle.artist : "";
                        Audio119304.this.trackInfoAlbum = bundle != null ? bundle.album : "";
                        Audio119304.this.trackInfoYear = bundle != null ? bundle.year : "";
                        Audio119304.this.trackInfoShoutcast = "";
                        Audio119304.this.trackInfoDescription = pendingItem.description;
                        Audio119304.this.trackInfoScrollY = 0;
                        Audio119304.this.showingTrackInfo = true;
                        Audio119304.this.showDialog(2);
                    }
                }
            };
            // Bundled assets are read through an opened AssetFileDescriptor; anything else is read
            // by RemoteInfoTask from its uri.
            if (pendingItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(audioTaskListener);
                this.pendingTask = assetInfoTask;
                try {
                    final String uri = pendingItem.uri;
                    // Asset paths are folder + "/" + uri, or the bare uri when folder is null or
                    // empty or the playlist is still loading; for example folder "a" and uri
                    // "b.mp3" give "a/b.mp3".
                    final String folder = this.playlist != null ? this.playlist.folder : null;
                    String assetPath;
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + uri;
                    }
                    else {
                        assetPath = uri;
                    }
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    return;
                }
                catch (IOException ex) {
                    // When the asset cannot be opened, the fetch is abandoned and dialog 2 shows
                    // just the title and description.
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio119304.this.showTrackInfoDialog(pendingItem, DownloadResult.empty());
                            }
                        });
                    }
                    return;
                }
            }
            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(audioTaskListener);
            this.pendingTask = remoteInfoTask;
            remoteInfoTask.execute(new String[] { pendingItem.uri });
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is shown; repeat modes other than ONE_TRACK and ALL_TRACKS check the off entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem shuffleChoice = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatSubMenu.findItem(itemId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission and map to sound types 1, 2 and
        // 4. A denied or empty result does nothing. The pending fields are cleared for every
        // request code, including those passed to super.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back to the screen, an expandable playlist is refreshed by the
        // manager's status. EXPANDED starts another expand, SAVED reloads the file with a 24-hour
        // max age, and any other status does nothing; AdLoader is reset first.
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus read = Audio119304_PlaylistManager.readStatus(this);
            if (read == PlaylistStatus.EXPANDED) {
                this.expandPlaylistService();
            }
            else if (read == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is set while the activity is kept across a configuration change; onPause
        // clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the keys onCreate reads back. The scroll offset is read from the live dialog view
        // only while track info is showing; otherwise the last stored offset is saved.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // playerType is read again from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so the service is bound only once.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unless cacheBound; its connection callback starts the sync
        // task.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has removed it, so the
        // listeners are in place only between onStart and onStop.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119304.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Redraws the controls now; until the service connects they show the idle state.
        this.updatePlayerUi();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, so a
        // running job is not doubled.
        if (this.playlistExpandable && !Audio119304_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        // Cancels the cache sync, then unbinds both services and resets their flags so the next
        // onStart binds again.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, the blinker stops and the spinner is
        // hidden.
        this.titleView = null;
        this.seekBar = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.hideRefreshItem();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means there is no toolbar colour. textColor goes to applyColorTheme, where -1
        // selects the theme-derived accent.
        if (toolbarColor != -1) {
            // The colour is kept in toolbarColor and used as the controls bar background.
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // audio_main holds the controls stub, the recycler and the ad layout that onCreate looks
        // up.
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the stored modes, sync it into the service and redraw. NOT_LOADED starts an
     * expand, and an ERROR whose STATUS is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before the field is replaced. The service gets the
                // reload when it has no playlist or when it holds this screen's previous one.
                final boolean updateService = Audio119304.this.audioService != null && (Audio119304.this.audioService.getPlaylist() == null || Audio119304.this.audioService.getPlaylist().isSamePlaylist(Audio119304.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio119304.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio119304.this.getShuffleMode();
                final Playlist currentPlaylist = Audio119304_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio119304.this.playlist = currentPlaylist;
                    // The stored shuffle and repeat modes override whatever the loaded playlist
                    // carried.
                    Audio119304.this.playlist.repeatMode = repeatMode;
                    Audio119304.this.playlist.shuffleMode = shuffleMode;
                    Audio119304.this.syncServicePlaylist(Audio119304.this.playlist);
                    Audio119304.this.refreshList();
                    Audio119304.this.updateShuffleIcon(Audio119304.this.getShuffleMode());
                    Audio119304.this.updateRepeatIcon(Audio119304.this.getRepeatMode());
                    Audio119304.this.savePlaylistState();
                    if (updateService) {
                        Audio119304.this.audioService.setPlaylist(Audio119304.this.playlist);
                        Audio119304.this.audioService.startPosition = 0;
                    }
                    Audio119304.this.updatePlayerUi();
                    // When the service is paused on this playlist, the blinker is stopped,
                    // matching onServiceConnected.
                    if (Audio119304.this.audioService != null && Audio119304.this.isCurrentPlaylistPlaying() && Audio119304.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio119304.this.blinker != null) {
                        Audio119304.this.blinker.stop();
                    }
                }
                return;
            }
            if ("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio119304.this.expandPlaylistService();
                return;
            }
            // Handled like LOADED, except that nothing is saved here, since the expand was asked
            // to save itself.
            if ("com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio119304.this.audioService != null && (Audio119304.this.audioService.getPlaylist() == null || Audio119304.this.audioService.getPlaylist().isSamePlaylist(Audio119304.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio119304.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio119304.this.getShuffleMode();
                final Playlist currentPlaylist = Audio119304_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio119304.this.playlist = currentPlaylist;
                    Audio119304.this.playlist.repeatMode = repeatMode;
                    Audio119304.this.playlist.shuffleMode = shuffleMode;
                    Audio119304.this.syncServicePlaylist(Audio119304.this.playlist);
                    Audio119304.this.refreshList();
                    Audio119304.this.updateShuffleIcon(Audio119304.this.getShuffleMode());
                    Audio119304.this.updateRepeatIcon(Audio119304.this.getRepeatMode());
                    if (updateService) {
                        Audio119304.this.audioService.setPlaylist(Audio119304.this.playlist);
                        Audio119304.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                Audio119304.this.hideRefreshItem();
                return;
            }
            if (!"com.ElraRia.Audio119304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.ElraRia.Audio119304.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                    if (stringExtra == null) {
                        return;
                    }
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio119304.this.hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * screen's playlist; broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio119304.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; a missing
                // extra makes valueOf throw NullPointerException.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ElraRia.extra.STATE"));
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows pause, starts blinking and resets the position, while the
                    // title takes the service's text.
                    case Preparing: {
                        if (Audio119304.this.audioService != null) {
                            Audio119304.this.setTrackTitleText(Audio119304.this.audioService.getNowPlayingText());
                        }
                        Audio119304.this.updatePlayPauseVisibility(true);
                        Audio119304.this.startBlinking();
                        if (Audio119304.this.seekBar != null) {
                            Audio119304.this.seekBar.setProgress(0);
                        }
                        Audio119304.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the position, shows play and blanks a real title, leaving the
                    // no_track text alone.
                    case Stopped: {
                        if (Audio119304.this.seekBar == null) {
                            Audio119304.this.seekBar = (SeekBar)Audio119304.this.findViewById(R.id.seekbar);
                        }
                        if (Audio119304.this.seekBar != null) {
                            Audio119304.this.seekBar.setProgress(0);
                        }
                        Audio119304.this.setCurrentTimeText("0:00");
                        Audio119304.this.updatePlayPauseVisibility(false);
                        Audio119304.this.startBlinking();
                        if (Audio119304.this.statusText != null && !Audio119304.this.statusText.equals(Audio119304.this.getString(R.string.no_track))) {
                            Audio119304.this.setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing runs a full updatePlayerUi, which also restarts the progress loop.
                    case Playing: {
                        Audio119304.this.updatePlayerUi();
                        Audio119304.this.updatePlayPauseVisibility(true);
                        Audio119304.this.startBlinking();
                        break;
                    }
                    case Paused: {
                        Audio119304.this.updatePlayPauseVisibility(false);
                        if (Audio119304.this.blinker != null) {
                            Audio119304.this.blinker.stop();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws the list so row states follow playback.
                final RecyclerView.Adapter adapter = Audio119304.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and label only while a seek bar is cached.
            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio119304.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    Audio119304.this.seekBar.setProgress(seekPosition);
                    Audio119304.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. With the service stopped and a real
                // title showing, the title is blanked instead of updated.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = Audio119304.this.getString(R.string.no_track);
                }
                else if (Audio119304.this.audioService != null && Audio119304.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio119304.this.statusText != null && !Audio119304.this.statusText.equals(Audio119304.this.getString(R.string.no_track))) {
                    stringExtra = "";
                }
                Audio119304.this.setTrackTitleText(stringExtra);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message in the title when one
            // is given.
            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action) && "com.ElraRia.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio119304.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Reconciles cache records with the files on disk and with what AudioService is playing, on a
     * background thread, reading the activity's fields through activity. It returns whether any
     * record changed. isCancelled is checked before each item, so onStop's cancel ends the loop
     * early.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        Audio119304 activity;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            // Needs both a playlist and cacheService; otherwise it reports no change.
            if (playlist != null && this.activity.cacheService != null) {
                // When NetworkState.isDownloadAllowed() is true, QUEUED items below are started
                // again.
                final boolean roaming = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    final boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With a different playlist in the service, the current item becomes
                    // AudioItem.empty(), and sameAs gates every playback-state update below.
                    final AudioItem current = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        final AudioItem itemAt = playlist.getItem(n);
                        if (itemAt != null) {
                            final String uri = itemAt.uri;
                            final boolean matches = itemAt.matches(current);
                            if (this.activity.cacheService.isItemDownloaded(uri)) {
                                final CacheItem item = this.activity.cacheService.getItem(uri);
                                // A flagged download keeps its flag only while the cached file
                                // still exists. Otherwise the flag is cleared.
                                if (item.cached) {
                                    if (!this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                if (roaming && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(itemAt.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused; other states leave it as it is.
                            if (sameAs && matches) {
                                if (audioService.isPlaying()) {
                                    this.activity.cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the file checks run. Flagged records whose file
                    // vanished lose the flag, and DOWNLOADED records gain the flag or drop to
                    // NONE.
                    final int size = playlist.size();
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        final AudioItem itemAt = playlist.getItem(n);
                        if (itemAt != null) {
                            final String uri = itemAt.uri;
                            if (this.activity.cacheService.isItemDownloaded(uri)) {
                                final CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    if (this.activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(item.fileName)) {
                                        this.activity.cacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // The Boolean is doInBackground's changed flag. The list is redrawn only when
            // something changed, the task was not cancelled and the recycler still exists.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
