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

public class Audio119316 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean active = true;

    /**
     * One checker is shared by all instances of this screen; isParentReachable asks it whether the
     * parent screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the trip to the system write-settings screen; onActivityResult matches it,
     * and it is kept apart from the codes 1 to 3 that onRequestPermissionsResult reads as
     * ringtone, notification and alarm requests.
     */
    static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Theme attribute that applyControlColors resolves to find the toolbar theme whose primary and
     * secondary text colours tint the player controls.
     */
    private static final int TOOLBAR_THEME_ATTR_ID = R.attr.toolbar_theme;

    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setStatusText, kept even when the title view is not there; several
     * branches compare it with the R.string.no_track text before overwriting it, and
     * onSaveInstanceState stores it so the title survives recreation.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so nearly every path that talks to playback checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service; when it is null, download and delete requests are sent as intents that
     * start the service instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a stopped screen
     * does not keep walking the playlist in the background.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for dialog 2 and reused by onPrepareDialog to fill its sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows; they are filled by fillStreamInfo or the
     * file-info callback before showDialog(2), and saved in onSaveInstanceState so a recreated
     * screen can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3; set before the dialog opens,
     * read by onPrepareDialog, cleared when the result arrives or the dialog is cancelled, and
     * saved so a recreated screen knows a lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, kept so that cancelling dialog 3 or destroying the screen can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose status query last failed with a connection or URL error;
     * shouldQueryStatusUrl returns false for it, so asking again for that stream's details skips
     * the network and shows only what the item holds.
     */
    volatile String lastBadStatusUrl;
    /**
     * Decided in onCreate from the track type and file arrays and saved across recreation; when
     * true the playlist comes from the manager service, is saved in onStop and may be reloaded in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; each path
     * that acts on it clears it, so it fires at most once.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, holding a ProgressBar as its action view while an
     * expansion runs; null before the menu is built and when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees the flag, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open or should reopen after recreation; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen lists; after the service connection adopts the service's copy it can be
     * the very object the service holds, so changes to its index or modes can reach playback
     * directly.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the theme; share texts use it to name the app when no track text
     * is available.
     */
    int themeId = -1;
    /**
     * Pending sound request kind (1 ringtone, 2 notification, 3 alarm) and the track position it
     * applies to, kept while a permission dialog or the settings screen is showing; -1 in both
     * means nothing is pending, and each path that finishes or refuses a request resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; these starting values hold only until
     * applyControlColors runs at the end of onCreate.
     */
    private int controlColor = 0xDFFFFFFF;
    private int inactiveControlColor = 0xDFFFFFFF;

    /**
     * Bound is true between onServiceConnected and unbinding in onStop; binding is set when
     * bindService is called and cleared in onStop with it, so onStart and playTrack do not bind
     * again while a connection is pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Per-action switches checked both when the context menu is built and when an entry is chosen;
     * shareEnabled governs the share entry of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread's looper; dialog
     * work coming from lookup callbacks is routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation seen in onCreate; autoPlayTrack is the track index requested through the launch
     * intent, -1 when none, and it is cleared once served.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service; on connect it reconciles the screen's playlist with the
     * service's, serves any pending auto-play and refreshes the controls and mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            // Controls are refreshed before the playlist work, so the screen reflects the service
            // even when it has no playlist yet.
            updateControls();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as this one is adopted, so both
                // sides share current index and state; a different non-empty playlist is left
                // untouched, and an empty or absent one is replaced by this screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The start position is reset and auto-play turned off so that adopting or
                        // handing over the playlist does not start playback by itself; playback
                        // starts only through the explicit playTrack calls below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested index wins over the first-track flag, and both are cleared so a
                // later reconnect, such as after onStop and onStart, does not play the track
                // again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Receives the cache service, prepares its cache files and starts reconciling it with
            // the playlist.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is set before the per-screen file is handed to
            // mergeAndDeleteCache, and CacheSyncTask starts only after both calls, so it reads the
            // cache after that step.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119316_cache.dat");
            // The activity reference is handed over as a field rather than through a constructor;
            // the task reads the playlist and both services from it on its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119316.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Tick runnable for the paused-time blink: each call flips the current-time view between
     * visible and invisible, and it does nothing before that view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and time text; it
     * reposts itself only while isPlaying is true, so after a pause or stop the loop ends until
     * updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 from the service means none is known, and the time text shows
                // 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling happens only here, so the loop ends on its own once playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles replies from Audio119316_PlaylistManager; the manager passes the playlist itself
     * through its static loaded-playlist slot, and the broadcast only says what happened.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or is on this screen's current one, so after the swap the service
                // follows the new copy, while a service on another playlist is left alone.
                boolean expand = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap and copied onto the loaded playlist, so a
                // stored shuffle or repeat choice outlives a reload.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio119316_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again here; the expanded branch does not save
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (expand)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so it is rebuilt from the resource arrays,
                // which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean expand = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio119316_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (expand)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the slot was empty, so a failed handoff does not
                // leave it running.
                stopRefreshProgress();
            }
            else if ("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            // Response to error while expanding.
            else if ("com.ElraRia.Audio119316.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is an enum name, and valueOf throws IllegalArgumentException
                // for a name PlaylistStatus does not have; only ERROR_EXPANDING stops the spinner.
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this screen's playlist, so playback
            // started from another playlist does not move these controls.
            if (!isPlaylistActive()) return;

            // Player state change
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is absent or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // While preparing, the pause button shows, any paused blink ends and the seek
                    // bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared, except when it already shows the
                        // no-track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their per-track marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            // Position change
            else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need the seek bar; after onStop cleared it they are dropped
                // until updateControls looks it up again.
                if (seekBar == null) return;
                int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            // Title change
            else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label; a real title is blanked when the service
                // is stopped and the current text is not the no-track label, so a stopped player
                // shows an empty title rather than a stale one.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setStatusText(title);
            }
            // Track change
            else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            // Error
            else if ("com.ElraRia.broadcast.ERROR".equals(action))
            {
                // An error replaces the title with its message; a broadcast without a message
                // changes nothing.
                String errorText = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setStatusText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the set-ringtone result and error actions; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, sending maxAge as
     * MAX_AGE_MILLISECS; callers pass 0, one day as 86400000, or the same value written as 24 × 60
     * × 60 × 1000. Replies reach PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent;
        intent = new Intent("com.ElraRia.Audio119316.PlaylistManager.action.LOAD", null, this, Audio119316_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119316_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and shows the
     * refresh spinner; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ElraRia.Audio119316.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119316_PlaylistManager.class);
        // The expander fixes the playlist id, source, modes and owner class; the same id string is
        // used in onCreate when the playlist is built directly from resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119316/playlist_62";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist goes into the manager's static slot before startService, so it is in
        // place when the EXPAND intent is processed; the intent itself carries only resource ids
        // and the file name.
        Audio119316_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119316_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119316_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119316_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119316_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119316_playlist.json");
        // This request to save after expanding is why the PLAYLIST_EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows exactly one of play and pause: pause only when live is true and the service is on this
     * playlist, play otherwise; for example, live true while another playlist plays leaves play
     * visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean live)
    {
        boolean showPause = (live && isPlaylistActive());
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Blinking current time while paused */
    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * The blinker is stopped only once the time view exists, and the view is forced visible so a
     * stop during the hidden phase does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker == null) return;
        if (currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when needed, since this can run after onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share line: the title, then whichever of album, artist and year are non-empty in
     * parentheses joined by commas, then the URI for remote items; without a title the URI alone
     * is used. Example: title "Song", artist "Band", year "1999" and no album give "Song (Band,
     * 1999)". The message always passes through the listening_to string, even when it is empty.
     */
    private String getShareText(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    message = title + " (";
                    if (hasAlbum)
                    {
                        message += album;
                        if (hasArtist)
                        {
                            message += ", " + artist;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        message += artist;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }
                    message += ")";
                }
                else
                {
                    message = title;
                }
                // Remote items get their URI appended after a space, so the shared text carries
                // the track's address.
                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Returns "audio_event": the fixed name lower-cased plus the suffix.
     */
    private static String getAnalyticsEventName()
    {
        String simpleName;

        simpleName = "Audio";

        return simpleName.toLowerCase() + "_event";
    }

    /**
     * The text is stored before the view is touched, so statusText stays right even when the title
     * view does not exist yet.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleText == null) trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, looking the seek bar
     * up on every call because onStop clears it. With no service or another playlist playing,
     * everything resets to zero and the no-track title; otherwise the bar's range becomes the
     * duration, the title is filled only if unset, and the progress loop starts while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isPlaylistActive())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The now-playing text is written only when the title view was not looked up yet or
            // shows the no-track text, so an error message or a title already shown is not
            // overwritten here.
            if (trackTitleText == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
            {
                String text = audioService.getNowPlayingText();
                setStatusText(text);
            }
            int position = audioService.getPosition();
            String s;
            if (position != -1)
            {
                seekBar.setProgress(position);
                s = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTime(s);
            // The same variable now holds the duration, and -1 again shows 0:00.
            position = audioService.getDuration();
            s = position != -1 ? TimeFormatter.format(position) : "0:00";
            setTotalTime(s);
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // A fresh listener replaces the previous one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only drags by the user act; the service seeks only when it is on this playlist,
                // but the time text follows the thumb either way.
                if (fromUser && audioService != null)
                {
                    if (isPlaylistActive())
                    {
                        audioService.seekTo(progress);
                    }
                    //update time
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar)
            {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to save it under
     * the file name loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent;
        intent = new Intent("com.ElraRia.Audio119316.PlaylistManager.action.SAVE", null, this, Audio119316_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119316_playlist.json");
        Audio119316_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and holds the same playlist as this screen; control paths
     * use it to choose between sending intents to the service and acting on the local playlist.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shuffle and repeat choices live in this preference file, whose name has no per-screen part,
     * so any code opening the same name sees the same modes.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; valueOf throws for a stored
     * name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode readShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Works like readShuffleMode for the repeat mode, stored under REPEAT_MODE with OFF as the
     * default.
     */
    private Playlist.RepeatMode readRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            repeat = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when the preference read returns null, which happens only if no preferences object comes
     * back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = readShuffleMode();
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same order as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = readRepeatMode();
        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * okAction receives button clicks and reads which button from its which argument; cancelAction
     * runs when the dialog is cancelled.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okAction, final DialogInterface.OnCancelListener cancelAction)
    {
        (new AlertDialog.Builder(this))
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, okAction)
        .setNegativeButton(android.R.string.no, okAction)
        .setOnCancelListener(cancelAction)
        .create()
        .show();
    }

    /**
     * Changing system settings needs a separate grant only from API 23 (M) on; below that it
     * counts as granted.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int stringId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                {
                    stringId = R.string.alarm_sound;
                    break;
                }
            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    stringId = R.string.notification_sound;
                    break;
                }
            case RingtoneManager.TYPE_RINGTONE:
                {
                    stringId = R.string.ringtone;
                    break;
                }
            default:
                {
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
                }
        }
        return getString(stringId);
    }

    /**
     * True only in the MEDIA_MOUNTED state, so read-only or removed media give false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean available = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            available = true;
        }
        return available;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as telephony; the ringtone entry and
     * ringtone setting depend on it.
     */
    private boolean hasTelephony()
    {
        boolean telephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            telephony = true;
        }
        else
        {
            int phoneType = telephonyManager.getPhoneType();
            telephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephony;
    }

    /**
     * False for a null URL and for the URL that last failed; for example, after a connection error
     * on a stream's URL, a second request for it returns false and the details open from the item
     * alone.
     */
    private boolean shouldQueryStatusUrl(String url)
    {
        return url != null && url.equals(lastBadStatusUrl) == false;
    }

    /**
     * Builds the per-track menu: each entry's group id names the action and its item id carries
     * the track position, which onContextItemSelected reads back. Only the track-info entry needs
     * a real item; the sound and share entries are added for any valid position and check the item
     * again when chosen.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The kind and position are stored first because the permission answer arrives later, through
     * the rationale dialog or onRequestPermissionsResult; with the storage permission already
     * granted the sound is set at once and the pending pair cleared.
     */
    private void setSoundWithPermission(final int requestType, final int position)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, an explanation comes first; OK requests the permission with
            // the stored kind as request code, and any other answer or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // "OK"
                                ActivityCompat.requestPermissions(Audio119316.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // "Cancel"
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            // The request code is the kind itself, 1, 2 or 3, which onRequestPermissionsResult
            // maps back to a ringtone type; the pending pair stays set until that result arrives.
            return;
        }
        switch (requestType)
        {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user lets this package
     * change settings; the result returns to onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST, which resumes the stored request, while any other answer
     * or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int requestType, int position)
    {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // "OK"
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at the com.ElraRia package.
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // "Cancel"
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid item exist, the
     * item is not a live stream and, for ringtones, that telephony exists; each failure shows a
     * toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the type, and its replies go to SetRingtoneReceiver.
     */
    private void setSound(int position, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            // An invalid position yields a null item, reported as an unreadable selection.
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches context menu choices using the item id as track position and the group id as
     * action; id -1 and unknown groups go to the superclass, and each group handled here returns
     * true even when its checks stop it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info fetches nothing here: it records the item and opens progress dialog 3, whose
        // onPrepareDialog starts the lookup.
        if (groupId == 6)
        {
            // Track information
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
            {
                // Sound entries first need the system write-settings grant; with it,
                // setSoundWithPermission checks storage access, and without it
                // requestWriteSettings asks and keeps the request pending.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            // Share sends plain text through ACTION_SEND; an empty share text is replaced by one
            // naming the app from the theme.
            case 4:
            {
                if (shareTrackEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String messageText = getShareText(audioItem);
                            if (messageText.length() == 0)
                            {
                                messageText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    // Download and play applies only to downloadable items that are not live
                    // streams; a PLAY intent for the track is wrapped in a PendingIntent handed to
                    // the cache side with the download, together with a PendingIntent that reloads
                    // the playlist file.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Separate request codes keep the two PendingIntents distinct, since the
                        // system hands back an existing PendingIntent when request code and intent
                        // match.
                        int requestCode = IdGenerator.next();
                        Playlist expansionPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (expansionPlaylist != null)
                        {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", expansionPlaylist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119316_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio119316_PlaylistManager.newLoadIntent(this, "Audio119316_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A plain download follows the same direct-or-intent pattern, with
                        // AUTOPLAY false.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs the bound cache service; without a connection the choice
                    // does nothing.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the chosen track through playTrack.
            case 14:
            case 15:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // Pause and stop act only on the track now current in the service's copy of
                    // this playlist; other rows are ignored.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18:
            {
                // Rewind to the start
                if (audioService != null && playlist != null)
                {
                    // On the current track the service seeks to 0 and the cached resume position
                    // is reset; on any other track only the cached position is reset, which needs
                    // the cache service, and the list redraws only if one of these happened.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
            {
                // Delete download
                if (playlist != null)
                {
                    // Deleting a download uses the same direct-or-intent pattern as downloading.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Attaches or refreshes the adapter, restores the saved scroll and then serves any pending
     * auto-play. A requested track plays only when the service is stopped, or paused on another
     * playlist; for example, a service paused on this same playlist stays paused, yet
     * autoPlayTrack is still cleared so the request is not retried. Without a requested track the
     * first-track flag follows the same rule.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, item click listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119316));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirstTrack)
                {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state name and current index to this activity's preferences; commit writes
     * synchronously before onPause returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Makes the track current on the playlist, hands the playlist to the service and sends PLAY
     * with the index. If the adapter has no item there or the service is not known yet, it stops
     * after updating the index; when the service is not bound, the same intent is bound and
     * onServiceConnected updates the controls later.
     */
    private void playTrack(int position)
    {
        int trackIndex = position;

        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item is taken from the adapter, so an index outside the shown list stops here.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent;
        intent = new Intent(audioService.getPlayAction(), null, Audio119316.this, audioService.getClass());
        intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached title view makes the next updateControls treat the title as unset
        // and write the new now-playing text.
        trackTitleText = null;
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateControls();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service's
     * playlist differs from this screen's by matches but is the same playlist as the loaded one,
     * the service's current index is reused if it points at the same item in the loaded copy;
     * otherwise the item is searched by identity, then by URI. Example: the service is on index 4
     * and the loaded copy gained a track before it, so index 4 holds another item and indexOf
     * finds 5.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    // A service on an unrelated playlist keeps its own.
                    if (!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    // Carry the service's current track over to the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !loaded.isValidIndex(index) || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loaded.indexOf(current);
                            if (index == -1)
                            {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's playback state, so rows and controls show
                // the same state after the swap.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Puts a ProgressBar into the refresh action; if the menu is not built yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Restores the refresh icon and cancels any deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Routes taps on the player controls. Play, pause and stop go to the service whenever it is
     * known; previous and next go to the service only while it is on this playlist, and otherwise
     * move this screen's selection without playing anything.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService == null) return;
            // Play hands this playlist to the service first, so playback starts from this screen's
            // current index, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, Audio119316.this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
        }
        else if (viewId == R.id.pause)
        {
            if (audioService == null) return;
            startService(new Intent(audioService.getPauseAction(), null, Audio119316.this, audioService.getClass()));
            return;
        }
        else if (viewId == R.id.stop)
        {
            if (audioService == null) return;
            startService(new Intent(audioService.getStopAction(), null, Audio119316.this, audioService.getClass()));
            return;
        }
        else if (viewId == R.id.prev)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPrevAction(), null, Audio119316.this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, Audio119316.this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's copy, then stores it; the service's
     * copy is shuffled only when this playlist is null or hasSameOrder reports a different order.
     * A null or empty text skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.hasSameOrder(playlist) == false))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Creates the toast once and then only changes its text, so each message replaces the previous
     * one.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The service takes the mode through its setter and this playlist through its field; the
     * indicator, the stored preference and the toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Shuffle on tints the icon with the active colour; off restores the default icon with the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Single-track repeat swaps in the repeat-one icon; all-tracks and off share the plain icon
     * and differ only by active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
            {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
            {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Row taps with a negative position are ignored; any other position plays that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returning from the write-settings screen resumes the stored sound request only if the grant
     * now exists and both pending values are set, and the request then still passes the storage
     * permission check; without the grant it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setSoundWithPermission, and a grant sets that
     * sound for the stored position; the pending pair is cleared after every result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the dialog fields for a live stream. Status data counts only when it is not null and
     * not the DownloadResult.empty() object, compared by reference; then the current song is added
     * to the title after a blank line when one is reported, and the status block lists state,
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked.
     */
    private void fillStreamInfo(AudioItem item, DownloadResult metadata)
    {
        String shoutcastText;
        if (metadata != null && metadata != DownloadResult.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // A non-zero status reads as online and zero as offline.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup, then on the handler swaps progress dialog 3 for details dialog 2 scrolled
     * to the top; posting moves the dialog work out of the download callback onto the handler's
     * looper.
     */
    private void showStreamInfo(final AudioItem item, final DownloadResult metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryStatusUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch of -1 means none was found, so the controls bar keeps its colour; the text colour
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    /**
     * Picks the control colours and tints each player control. A text colour of -1 means none was
     * given, so the toolbar theme's primary text colour is used when that theme resolves; the
     * inactive colour comes from the theme's secondary text colour, falling back to the control
     * colour. Shuffle and repeat start inactive until the indicator methods retint active modes.
     */
    private void applyControlColors(int textColor)
    {
        if (textColor == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, TOOLBAR_THEME_ATTR_ID);
            if (theme != 0)
            {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                controlColor = textColor;
            }
        }
        else
        {
            controlColor = textColor;
        }
        inactiveControlColor = controlColor;

        int theme = ThemeUtils.resolveResourceId(this, TOOLBAR_THEME_ATTR_ID);
        if (theme != 0)
        {
            inactiveControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(controlColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(controlColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119316_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the screen: inflates the controls, wires their taps, prepares the list, restores
     * saved fields and then obtains a playlist. If the manager is idle, an expandable playlist is
     * loaded from its saved file and any other is built from the resource arrays; if the manager
     * is busy, its broadcasts deliver the playlist later. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119316_activity_title);

        // The controls bar is a ViewStub replaced by the music_controls layout; if inflating
        // yields nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after inflation because they live in the inflated controls.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = ThemeResolver.resolve(this);
        }

        boolean trackInfoActive;
        // Restores the fields written by onSaveInstanceState and shows the saved title at once.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup running when the screen was recreated counts as active track info, which
            // decides how old a saved playlist may be below.
            if (gettingTrackInfoItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // Only when the manager is neither loading nor expanding does the screen start its own
        // load or build.
        if (Audio119316_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistIsExpandable = Playlist.isExpandable(
                    Audio119316.this,
                    R.array.Audio119316_track_types,
                    R.array.Audio119316_track_files);
            if (playlistIsExpandable)
            {
                // Expandable playlists offer the refresh action and are read from the saved file.
                needRefreshAction = true;
                // Reload immediately while track info is involved, otherwise allow a day-old playlist.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built here from the resource arrays with the stored
                // modes and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119316/playlist_62";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio119316_track_files,
                        R.array.Audio119316_track_titles,
                        R.array.Audio119316_track_descriptions,
                        R.array.Audio119316_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistView();
            }
        }
        else
        {
            // While the manager is busy, expandability is worked out only on a fresh start, since
            // after recreation the saved values already hold it; a running expansion also shows
            // the spinner.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(
                        Audio119316.this,
                        R.array.Audio119316_track_types,
                        R.array.Audio119316_track_files);
            }
            if (Audio119316_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Called with -1 so theme colours apply until onToolbarSwatchReady passes a real one.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a rotation after closing does not
                // reopen the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item;
                // with no task running the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the stored fields into the view, hiding each heading, divider and text
     * whose value is empty, and restores the saved scroll offset when a description is shown. For
     * dialog 3, starts the lookup for gettingTrackInfoItem: a status query for live streams, tag
     * reading from the asset or the URI for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the no-title text rather than a blank heading.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3)
        {
            // The item is copied to a final local so the callbacks below keep it after the field
            // is cleared.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream is queried only if its URL is not the last one that failed.
                    if (shouldQueryStatusUrl(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        Downloader.DownloadListener streamCallback = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onDownloaded(DownloadResult result)
                            {
                                showStreamInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL)
                                {
                                    lastBadStatusUrl = url;
                                }
                            }
                        };
                        Downloader streamTask = new Downloader(streamCallback);
                        trackInfoTask = streamTask;
                        // The Downloader is kept as trackInfoTask so cancelling the dialog can
                        // stop it; its result opens the stream details through showStreamInfo.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // For a URL that failed before, the details open straight away from the item,
                    // with no status block.
                    showStreamInfo(item, DownloadResult.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoListener fileCallback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        // Without tags (null) the playlist item's own fields are shown.
                        trackInfoTitle = item.title;
                        trackInfoAlbum = result != null ? result.album : item.album;
                        trackInfoArtist = result != null ? result.artist : item.artist;
                        trackInfoYear = result != null ? result.year : item.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are opened as descriptors under the playlist folder; for example,
                // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                // uses the uri alone.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the details still appear from the item's
                        // own fields, through showStreamInfo with null metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showStreamInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items read their tags from the URI in a RemoteInfoTask.
                RemoteInfoTask uriTask = new RemoteInfoTask(fileCallback);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed on the next handler pass
            // and a toast says so.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Audio119316.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Loads the content ad again into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any running lookup and drops the service reference so later callbacks find it null.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, and starts a spinner
     * that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; refresh saves the scroll position before expanding again, and the
     * shuffle entries leave handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh)
        {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.share)
        {
            // Sharing prefers the service's now-playing text and, for remote items, its URI;
            // without a service track it describes this playlist's current item, and if both give
            // nothing it names the app.
            String s = "";
            if (audioService != null && audioService.hasTrack())
            {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                {
                    s = getString(R.string.listening_to, text);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.isRemote())
                {
                    if (s.length() > 0) s += " ";
                    s += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem current = playlist.getCurrentItem();
                s = getShareText(current);
            }
            if (s.length() == 0)
            {
                s = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(intent);
            handled = true;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            // Repeat entries act only when a playlist exists.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fields onCreate restores; AutoPlayTrack is written from the field, which playing
     * clears to -1, and the details dialog's scroll offset is read from the live view while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("AutoPlayTrack", autoPlayTrack);
        if (gettingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so repeated starts
     * do not bind or register twice, then refreshes the controls, which show the no-track state
     * until onServiceConnected runs.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent only creates and binds the service; playback begins through later PLAY
        // intents.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119316.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Runs when the screen returns from stopped: for expandable playlists it resets the ad loader,
     * then expands again when the manager status is EXPANDED, or reloads the saved file accepting
     * one day of age (24 × 60 × 60 × 1000 ms) when it is SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Audio119316_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position each time the screen pauses and clears the retained-instance
     * flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * forgets cached views, which are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The paused-time blinker would otherwise keep ticking while stopped; onServiceConnected
        // starts it again when the screen comes back to a paused track.
        stopBlinking();
        if (playlistIsExpandable && Audio119316_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        // Leaves the refresh action idle; onCreate or onRestart starts the spinner again when an
        // expansion is running.
        stopRefreshProgress();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the files on disk. For
     * each item with a downloaded entry, a cached flag whose file is gone is cleared, and a
     * DOWNLOADED entry becomes cached if its file exists or goes back to NONE if not. With the
     * service known, queued items start downloading when allowed, other playing or streaming
     * entries become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute, then read from the background thread.
         */
        Audio119316 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cache = activity.audioCacheService;
                }
            }
            else
            {
                // Queued downloads start only when NetworkState allows downloads.
                boolean cacheOK = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the comparison item is
                    // AudioItem.empty() and isCurrent is false, so no row is marked as playing or
                    // paused.
                    AudioItem current = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem activeItem = currentPlaylist.getItem(index);
                        if (activeItem != null)
                        {
                            String url = activeItem.uri;
                            boolean matches = activeItem.matches(current);
                            if (activity.audioCacheService.isItemDownloaded(url) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean found = false;
                                    // The file counts as found only when the cache file exists.
                                    // Otherwise the downloaded flag is cleared.
                                    if ((activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))
                                    {
                                        found = true;
                                    }
                                    if (!found)
                                    {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = false;
                                    if ((activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))
                                    {
                                        found = true;
                                    }
                                    if (found)
                                    {
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheOK && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (activeItem.isDownloadable() && !activeItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(activeItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !matches))
                                {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the service whether or not it
                            // was downloaded.
                            if (isCurrent && matches)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    changed = true;
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    changed = true;
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and queue and playback states
                    // are left as they are.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem activeItem = currentPlaylist.getItem(index);
                        if (activeItem != null)
                        {
                            String url = activeItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(url) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean found = false;
                                    if ((activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))
                                    {
                                        found = true;
                                    }
                                    if (!found)
                                    {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = false;
                                    if ((activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()))
                                    {
                                        found = true;
                                    }
                                    if (found)
                                    {
                                        activity.audioCacheService.setItemCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() == true && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
