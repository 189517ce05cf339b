/*
 * Shows a playlist of audio tracks as a scrolling list with play, pause, previous, next, shuffle,
 * repeat and a seek bar, and offers per-track actions such as track info, setting a track as a
 * ringtone, notification or alarm sound, sharing and caching. Playback runs in AudioService and
 * caching in AudioCacheService; both are bound in onStart and unbound in onStop.
 * Audio119276_PlaylistManager loads, expands and saves the playlist on request by intent, and its
 * results come back as local broadcasts to PlaylistManagerReceiver. The `playlist` field is the
 * shared state: most UI paths compare it with the service's list through isSamePlaylist to decide
 * whether the controls reflect real playback. Track info runs from the context menu to progress
 * dialog 3, a background lookup started in onPrepareDialog, then showTrackInfo or its listener,
 * and finally dialog 2.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes `this` three times
 * when it builds the adapter.
 */
public class Audio119276 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Static
    private static boolean sInitialFlag = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // State
    int themeId = -1;
    /**
     * Request code of a set-sound action waiting on a permission step: 1 ringtone, 2 notification
     * sound, 3 alarm, and -1 when nothing is pending. It outlives the dialogs and the settings
     * page so the action can resume in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending set-sound action applies to, -1 when none; it is set
     * and cleared together with pendingRequestCode on every path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast object.
     */
    private Toast toast = null;
    /**
     * Colour of the play, pause, previous and next icons and of the title and time texts;
     * applyToolbarColors replaces these starting values.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators while their mode is off; applyToolbarColors
     * derives it from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop unbinds or the connection reports a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to AudioService is requested, so onStart does not bind a second time
     * while the first connection is still pending; cleared only in onStop together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Gates both adding the ringtone entry to the track context menu and acting on it in
     * onContextItemSelected; the notification, alarm and share flags below work the same way for
     * their entries.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned to the bar
     * or removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker runnable each time it runs, so the current time alternates between
     * shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so its posts run on the thread that created the
     * activity; the track info listeners use it to move dialog work back there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set in onCreate; the three receivers below are registered with it in onStart and
     * unregistered in onStop, and each receiver field is null whenever it is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever comes first, the service connection or refreshList, plays it and
     * resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Request to start the first track once both playlist and service are ready; it is cleared
     * after each attempt, whether or not a track started.
     */
    private boolean autoPlayPending;

    // Shared state
    private boolean retainingConfig;

    // UI state
    private int toolbarColor;

    // Async tasks
    TrackInfoTask pendingTask;
    /**
     * Item whose info dialog is being prepared. onPrepareDialog reads it when dialog 3 is shown,
     * and onSaveInstanceState stores it so a recreated activity can run the lookup again.
     */
    AudioItem pendingItem;
    /**
     * URL of a live stream whose metadata request failed with a bad address or a connection error;
     * isNewUrl compares against it so that stream is not queried again. Being volatile, a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog; reset to 0 for each new dialog and
     * carried across recreation so onPrepareDialog can scroll back.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled before showDialog(2), read by onPrepareDialog and kept in
     * onSaveInstanceState, so a recreated dialog shows the same text; a null or empty string hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // List view
    protected RecyclerView recyclerView;
    /**
     * Both are set in onCreate; refreshList, playTrackAt and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Last text put in the title line; refreshPlayerUi overwrites it with the service's
     * now-playing text only when it is null or the no-track string.
     */
    private String statusText;

    /**
     * Whether the playlist is built from expandable resources; decides whether onStop saves it and
     * onRestart reloads or rebuilds it.
     */
    private boolean playlistExpandable;

    // Audio service
    private AudioService audioService;

    // Playlist
    private Playlist playlist;
    /**
     * Running reconciliation of cache entries; started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader playlistLoader;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Tells onStop whether cacheConnection must be unbound and onStart whether a new bind is
     * needed.
     */
    private boolean cacheServiceBound;

    // Music controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily and kept; trackTitleView and seekBar are dropped in
     * onStop so they are found again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives AudioService. On connect it refreshes the controls, reconciles the service's
     * playlist with the local one and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can give null, which the null checks below allow for; serviceBound
            // is still set to true in that case.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects the service's list as it
            // stood; playTrackAt below refreshes the UI again when a track starts.
            refreshPlayerUi();

            // Resume blinking when the service is paused on this playlist
            if (audioService != null) {
                // A player paused on this same playlist gets the blinking time, the same state
                // AudioServiceReceiver sets on a Paused broadcast.
                if (isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Restore audioService playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A missing or empty service list takes the local one with auto-play off, so
                // connecting alone never starts audio.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds this playlist, its copy is adopted so the
                    // current index and state reflect what is really playing, and the adapter is
                    // pointed at that copy; a different playlist in the service is left as it is.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Auto-play by index wins over auto-play of the first track; both are consumed
                // here so refreshList does not start the track a second time.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // In case controller was used to change these while audioService was disconnected
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives AudioCacheService and starts the first reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is set and the older per-activity file merged before the sync
            // task starts, since that task reads entries through owner.cacheService.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119276_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist, both
            // services and cachedFileExists through it.
            cacheSyncTask.owner = Audio119276.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Only cacheServiceBound and playlistLoader are reset; cacheService keeps its
            // reference.
            playlistLoader = null;
        }
    };

    // Blinker
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run shows the time if blinkVisible is true and hides it otherwise, then flips
            // the flag, so successive runs alternate; nothing happens until currentTimeView has
            // been looked up.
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

    // Updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself a second later only while the service reports playing, so the
            // loop ends by itself on pause or stop; a position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Inflates the list screen; the music controls come from a ViewStub in this layout that
        // onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses
     * with empty parts skipped, then the URI for remote items. With title "Song", no artist, album
     * "Live" and year "1999" the part before any URI is "Song (Live, 1999)". A track without a
     * title gives only its URI, and the result is passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only if at least one of artist, album or year is present;
                // with none the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items add their address after a space; local items never expose their
                // file name here.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the URI is used if it is not empty; otherwise the text stays
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the storage permission step of a set-sound action. Both arguments are stored first,
     * because the answer may come later through a dialog or onRequestPermissionsResult, which read
     * the fields instead of these parameters.
     */
    private void handleSetSoundPermission(int requestCode, int trackIndex) {
        // Remember the track and the requested sound type
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // WRITE_EXTERNAL_STORAGE must be granted; if it is not, the user is asked, with an
        // explanation dialog first when the system says one should be shown.
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (shouldShowRationale) {
                // Show an explanation to the user before requesting the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Yes requests the permission under the stored code so
                                // onRequestPermissionsResult can tell which sound type was meant;
                                // No, and any other button, drops the pending action.
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The result arrives in onRequestPermissionsResult()
                                    ActivityCompat.requestPermissions(Audio119276.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog with back or a tap outside drops the pending
                        // action too.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Do the thing
            switch (requestCode) {
                // Codes map 1 to ringtone, 2 to notification sound and 3 to alarm; any other code
                // does nothing but still clears the pending state below.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With the permission already held the action runs at once, and the pending fields are
            // cleared as on every path that ends the flow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the oldest
     * acceptable age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.ElraRia.Audio119276.PlaylistManager.action.LOAD", null, this, Audio119276_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119276_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info lookup for a live stream. The pending fields are cleared at once and the
     * dialog swap is posted to the main thread, since the caller may be a download listener; there
     * dialog 3 is removed and dialog 2 is shown with the station data.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult response) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty result stands for no lookup done: only the title is shown and the
                    // station text is blank, which hides that section.
                    if ((response != null) && (response != DownloadResult.empty())) {
                        // Show Shoutcast data
                        String newline = System.getProperty("line.separator");

                        // Title
                        String status = response.getSongTitle();
                        // A non-empty song title goes under the item title after a blank line, so
                        // a stream titled "Station" playing "Now Song" shows "Station", an empty
                        // line, then "Now Song".
                        boolean hasStatus = status.length() > 0;

                        if (hasStatus) {
                            trackInfoTitle = item.title + newline + newline + status;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status
                        String shoutcastText = (response.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        // Online when response.status is non-zero, offline otherwise; a line
                        // separator follows each part except the last, giving five lines: status,
                        // listeners, peak, maximum and bitrate.
                        shoutcastText += newline;

                        // Listeners
                        String listeners = getString(R.string.metadata_current_listeners,
                            Integer.valueOf(response.currentListeners), Integer.valueOf(response.uniqueListeners));
                        shoutcastText += listeners + newline;

                        // Peak listeners
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(response.peakListeners));
                        shoutcastText += peakListeners + newline;

                        // Max listeners
                        String maxListeners = getString(R.string.metadata_max_listeners,
                            Integer.valueOf(response.maxListeners));
                        shoutcastText += maxListeners + newline;

                        // Bitrate
                        String bitrate = getString(R.string.metadata_bitrate,
                            Integer.valueOf(response.bitrate));
                        shoutcastText += bitrate;

                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Station data carries no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's list, updates the
     * indicator, stores the mode and shows msg when it is not empty. Only a switch to SHUFFLE
     * reorders anything; going back to SEQUENTIAL just changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled again when it already has the local order, as
                // when both fields refer to the one Playlist that was just shuffled above.
                boolean sameOrder = (playlist != null) ? audioServicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);

        // Stored by enum name under "PLAYLIST_MODE"; readSavedPlaylistMode turns it back with
        // valueOf, and the stored mode wins over the playlist's own mode in getPlaylistMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL tints with inactiveColor and SHUFFLE with activeColor; SHUFFLE keeps whatever
     * drawable the view already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int newColor = 0;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;

                case SHUFFLE:
                    newColor = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, stores
     * the mode under "REPEAT_MODE" and shows msg when it is not empty. Either object may be
     * absent; the stored mode is written regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in activeColor, since the filter set after the switch
     * replaces any earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int newColor = 0;
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds a yes/no alert. The same click listener serves both buttons, so callers switch on
     * `which`; the cancel listener covers back and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows one of play and pause and hides the other. isPlaying is forced false unless the
     * service is on this playlist, so a different list playing in the service leaves the play
     * button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Check isPlaying only after checking audioService and playlist
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Play- show/hide?
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause- show/hide?
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * A null URL never counts as new.
     */
    private boolean isNewUrl(String url) {
        // True if this differs from the last address that returned bad metadata
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * The && chain keeps getItemPath from being called without a service or with a null or empty
     * file name; only then is the file checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * Used when the app may not yet change system settings: after confirmation it opens the system
     * page for this package under request code 50. onActivityResult then checks the permission
     * again and resumes handleSetSoundPermission with the stored fields.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remember the track and the requested sound type
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Load the permission settings page
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's current track and
     * state. Nothing happens without a service or a result. When the service's list matches the
     * playlist field, result only takes its playback state; when it instead is the same playlist
     * as result, the current track is also looked up in result; in any other case the method
     * returns and the service keeps its list. A service with no list just receives result.
     */
    private void loadPlaylistFromSaved(Playlist result) {
        if ((audioService != null) && (result != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(result)) {
                        return;
                    }
                    // Find the service's current track in the loaded playlist
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The stored index is kept only while the loaded list's item there is still the
                    // service's current item. Otherwise the item is looked up again, first by
                    // equality, then by URI. For example, if the service plays index 4 and the
                    // reloaded list gained an entry before it, indexOf finds it at 5.
                    if ((trackIndex == -1) || (!result.isValidIndex(trackIndex)) ||
                            (!AudioItem.areSame(result.getItem(trackIndex),
                                             audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = result.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = result.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index found nowhere in result leaves result's own current index
                    // unchanged.
                    if (result.isValidIndex(trackIndex)) {
                        result.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the list rows show what the service is doing.
                result.playbackState = audioService.getState();
            }
            // startPosition is reset to 0 here, as everywhere this class hands a playlist to the
            // service.
            audioService.setPlaylist(result);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String newTime) {
        // Set text view label to time text
        if (totalTimeView == null) {
            // Looks up the total time view on first use and keeps it.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Applies the toolbar's text colour to the music controls. -1 means no swatch colour: the
     * primary text colour of the toolbar theme is used, and if that theme attribute does not
     * resolve, activeColor keeps its value. inactiveColor is the theme's secondary text colour
     * derived from activeColor, or activeColor itself when the theme does not resolve.
     */
    private void applyToolbarColors(int newColor) {
        // Title
        if (newColor == -1) {
            // Invalid swatch color, use theme color
            int textAppearanceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textAppearanceId != 0) {
                newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, textAppearanceId));
                activeColor = newColor;
            }
        } else {
            // Use the swatch color as the active title color
            activeColor = newColor;
        }

        inactiveColor = activeColor;
        int textAppearanceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textAppearanceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, textAppearanceId),
                activeColor);
        }

        // Music controls
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the cached view fields, so painting here leaves the fields
        // untouched.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are painted in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator later set the colour that matches each mode.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound after
     * checks in this order: external storage mounted, playlist present, index valid, not a live
     * stream, and for a ringtone a phone radio. Each failed check shows its own toast and stops.
     * The service's answer arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) :
                    null;
                if (item != null) {
                    // The live-stream message names the sound type through getSoundTypeName, which
                    // accepts only the three RingtoneManager types used here.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on any device; a ringtone needs
                    // hasPhone(), so a tablet without telephony gets the wifi message instead.
                    if (hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent requestIntent = new Intent(this, SetRingtoneService.class);

                        // Data for service
                        requestIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder travels with the item so the service can find asset files
                        // stored under it.
                        requestIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        // Tell service what type of sound to set
                        requestIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Start service
                        startService(requestIntent);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setCurrentTimeText(String newTime) {
        // Set text view label to time text
        if (currentTimeView == null) {
            // Looks up the current time view on first use and keeps it; the blinker and progress
            // updater also rely on this field.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Starts a track of the local playlist by index. The current index is set first, then the item
     * is read from the adapter, and only if both item and service exist is the playlist handed
     * over and the play action sent. startService keeps playback running after this activity
     * unbinds.
     */
    private void playTrackAt(int index) {
        // Mark changed
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter shows the same list as playlist, so indexes line up; without an adapter
        // nothing plays, yet the current index has already changed.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent requestIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );

            // The service picks the track from this extra, not from the playlist's current index.
            requestIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);

            // Start play from beginning of new track
            startService(requestIntent);

            // Dropped so the next setTrackTitleText looks the view up again.
            trackTitleView = null;
            // When no binding is active the method binds now and returns; onServiceConnected
            // refreshes the UI once the service is reached.
            if (!serviceBound) {
                bindRequested = true;
                bindService(requestIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private static String getEventKey() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strId = 0;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            strId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            strId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            strId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(strId);
    }

    private void setTrackTitleText(String newTitle) {
        // Set text view label to title text
        statusText = newTitle;

        if (trackTitleView == null) {
            // statusText is updated even when the view cannot be found, so refreshPlayerUi still
            // knows what was last set.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist carrying this screen's id, the current modes and the owner
     * class is first set as the manager's current playlist. Completion arrives as
     * PLAYLIST_EXPANDED, and the spinner started here is hidden there or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent requestIntent = new Intent(
            "com.ElraRia.Audio119276.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio119276_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist straight from resources.
        expander.id = "Audio119276/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist goes through the manager's static slot before startService, so it is in
        // place when the request is handled.
        Audio119276_PlaylistManager.setCurrentPlaylist(expander.build());

        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119276_track_files);
        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119276_track_titles);
        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119276_track_descriptions);
        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119276_track_types);
        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119276_playlist.json");
        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(requestIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist afterwards, then the saved scroll position is restored. A pending auto-play starts
     * only if the player is stopped, or paused on a different list, so a refresh never cuts into
     * something playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio119276
                )
            );
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a pending auto-play track
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylistAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playerStopped = audioService.isStopped();
                boolean notPlayingRefreshedList = audioService.isPaused() && !samePlaylistAsAudioService;
                if (playerStopped || notPlayingRefreshedList) {
                    playTrackAt(autoPlayIndex);
                }
                // The index is consumed even when playback was not started.
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylistAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playerStopped = audioService.isStopped();
                boolean notPlayingRefreshedList = audioService.isPaused() && !samePlaylistAsAudioService;
                if (playerStopped || notPlayingRefreshedList) {
                    playTrackAt(0);
                }
            }
            // Cleared once playlist and service both exist, whether or not a track was started.
            autoPlayPending = false;
        }
    }

    /**
     * The shared modes live in this named file, apart from the list
     * position, which getPreferences keeps in the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. readSavedRepeatMode returns null only when getPrefs does, since a
     * missing key defaults to OFF, so the playlist, the service and finally OFF are fallbacks for
     * that case alone.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order for the shuffle mode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = readSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
        // constant; the shuffle reader below behaves the same way.
        return (prefs != null) ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    private Playlist.ShuffleMode readSavedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to the top, index 0.
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's playback state and
     * current track. NO_POSITION, as on an empty list or when no row fits completely on screen, is
     * stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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
     * The test used throughout to decide whether service state belongs to this screen: both
     * objects present and the service list is the same playlist as the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Older versions need no runtime check
        boolean canWriteSettings = true;

        // Settings.System.canWrite exists from API 23; below that the permission is granted at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Treats a device as having a phone unless the TelephonyManager reports PHONE_TYPE_NONE; if
     * the manager cannot be obtained, the answer is true.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a spinning ProgressBar. Before the menu exists,
     * progressRunning records the request and onCreateOptionsMenu calls this method again.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressRunning = false;
        } else {
            // Refresh menu item is not set yet: set flag instead
            progressRunning = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up afresh on each call. When the service is absent or on another playlist,
     * everything is reset to an idle state with the no-track title and the method returns early.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                // Disable seekbar
                seekBar.setEnabled(false);
                // A disabled bar at 0 ignores drags until this playlist is playing.
                seekBar.setProgress(0);

                // Update play/pause buttons
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                startBlinking();

                // Rows are redrawn so none still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Init and enable seekbar
            seekBar.setEnabled(true);
            // The bar's range is the track duration, the same unit as getPosition and seekTo;
            // without a loaded track the bar is enabled but left at 0.
            if (audioService.hasTrack()) {
                int maxTime = audioService.getDuration();
                seekBar.setMax(maxTime);

                // Set status text if not already set by an intent
                if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                    // The service's text is used only when nothing meaningful was set before, so a
                    // title just received from a broadcast or restored state is kept.
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeStr = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeStr);

                int totalTime = audioService.getDuration();
                timeStr = "0:00";
                // A duration of -1 shows 0:00.
                if (totalTime != -1) {
                    timeStr = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(timeStr);

                // Keep the progress updated while playing
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater; it stops itself when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The time label follows the drag in any case, but the
                    // service seeks only when it plays this playlist.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Final play/pause state, again limited to this playlist by updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager to be written to the playlist file; the object
     * goes through the manager's static current playlist, set before startService, since only the
     * file name travels in the intent.
     */
    private void savePlaylist() {
        Intent requestIntent = new Intent(
            "com.ElraRia.Audio119276.PlaylistManager.action.SAVE",
            null,
            this,
            Audio119276_PlaylistManager.class
        );
        requestIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119276_playlist.json");
        Audio119276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(requestIntent);
    }

    /**
     * Stops the blinker and leaves the current time visible; until currentTimeView has been looked
     * up it does nothing.
     */
    private void startBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String event = getEventKey();
        String eventValue = getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index adds no entries; the info entry needs a
     * real item, and the ringtone entry needs a phone as well as its flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    6,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(
                    1,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationMenuEnabled) {
                menu.add(
                    2,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmMenuEnabled) {
                menu.add(
                    3,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareMenuEnabled) {
                menu.add(
                    4,
                    index,
                    Menu.NONE,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119276_activity_title);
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
     * Class names of possible parent activities, from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for the "material" variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings page. If writing is now allowed and an action
     * is pending, the set-sound flow resumes at its storage permission step; otherwise the pending
     * action is dropped. This case has no break, so the default branch also hands the result to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Returning from the write settings page
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this playlist, and otherwise just move the local
     * current index and redraw rows without sound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the local playlist and starts at its current index, or at 0
                    // without a playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent requestIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    int index = ((playlist == null) ? 0 : playlist.getCurrentIndex());
                    requestIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                    requestIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(requestIntent);

                    String event = getEventKey();
                    String eventValue = getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
            } else if (vId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // With neither a service on this list nor a local playlist there is nothing to
                    // move, so the user is told.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's own field.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
     * Dispatches a track context entry by group id, using the item id as the track index. Item id
     * -1 and unknown groups go to the superclass; every handled group returns true, even when its
     * checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int contextMenuTrackIndex = item.getItemId();
        if (contextMenuTrackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info: only the item is recorded here; showing dialog 3 runs onPrepareDialog,
            // which starts the lookup.
            case 6:
                // Show track info dialog
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(contextMenuTrackIndex);
                    if (trackInfoItem != null) {
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone, notification and alarm share one flow: the write-settings permission first
            // if it is missing, then the storage permission, then the request to
            // SetRingtoneService.
            case 1:
                if (ringtoneMenuEnabled) {
                    // Check permission and conditions
                    if (canWriteSettings()) {
                        handleSetSoundPermission(1, contextMenuTrackIndex);
                    } else {
                        handleWriteSettingsPermission(1, contextMenuTrackIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    // Check permission and conditions
                    if (canWriteSettings()) {
                        handleSetSoundPermission(2, contextMenuTrackIndex);
                    } else {
                        handleWriteSettingsPermission(2, contextMenuTrackIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    // Check permission and conditions
                    if (canWriteSettings()) {
                        handleSetSoundPermission(3, contextMenuTrackIndex);
                    } else {
                        handleWriteSettingsPermission(3, contextMenuTrackIndex);
                    }
                }
                break;

            // Share builds the describeItem text, falling back to the app name from ThemeResolver
            // when that text is empty; a plain-text ACTION_SEND intent is started only when an
            // item was found.
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                        if (selectedItem != null) {
                            shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                // Use app title
                                String titleName = ThemeResolver.getName(this, themeId);
                                shareText = getString(R.string.listening_to, titleName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download then play, for remote, non-live items only. A play intent for AudioService,
            // with track index, playlist id, manager prefix and title, is wrapped in a
            // PendingIntent and passed to the cache service with the download request, together
            // with a second PendingIntent that reloads the playlist file.
            case 11:
                // Cache the file, then let the cache service start playback
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // Create intent to issue from the cache service
                        final int requestCode = IdGenerator.next();
                        final Playlist requestPlaylist = playlist;
                        final String requestTitle = selectedItem.title;
                        Intent requestIntent = new Intent(
                            "com.ElraRia.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        requestIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", contextMenuTrackIndex);
                        requestIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (requestPlaylist != null) {
                            requestIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", requestPlaylist.id);
                        }

                        requestIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119276_PlaylistManager.getActionPrefix());
                        if (requestTitle != null && (!requestTitle.isEmpty())) {
                            requestIntent.putExtra("com.ElraRia.extra.TITLE", requestTitle);
                        }
                        Intent loadIntent = Audio119276_PlaylistManager.createLoadIntent(this, "Audio119276_playlist.json");
                        requestIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // requestCode, taken from IdGenerator.next(), keeps this PendingIntent
                        // apart from earlier ones; with flags 0, a matching intent under a reused
                        // code would give back the existing PendingIntent.
                        PendingIntent playPendingIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            requestIntent,
                            0
                        );
                        if (playPendingIntent != null) {
                            // With the service bound the request is a direct call; otherwise the
                            // same request travels as a DOWNLOAD intent, which also starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", playPendingIntent);

                                // Issue request for cache service
                                startService(cacheIntent);
                            }

                            String event = getEventKey();
                            String eventValue = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, for the same remote, non-live items, with AUTOPLAY false when sent as
            // an intent.
            case 12:
                // Cache the file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.ElraRia.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);

                            // Issue request for cache service
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel caching
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrackAt(contextMenuTrackIndex);

                String event = getEventKey();
                String eventValue = getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the current track
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds; for any other row nothing happens.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(contextMenuTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop the current track
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(contextMenuTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    // Rewind: the current track seeks to 0 in the service and its stored cache
                    // position is reset; for any other track only the cached position is reset,
                    // which needs the cache service. Rows are redrawn only when something changed.
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(contextMenuTrackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(contextMenuTrackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(contextMenuTrackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuTrackIndex);
                    if (selectedItem != null) {
                        // Delete uses the bound service when present and a DELETE intent
                        // otherwise.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.ElraRia.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", selectedItem.uri);

                            // Issue request for cache service
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                // If we didn't handle it, let our superclass handle it
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views, restores state and starts getting the playlist. Controls and list come first
     * so later steps can use them, then saved state, then the auto-play request, then playlist
     * loading, then ads, display rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119276_activity_title);

        // Music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            // The controls layout is inflated into the stub; if inflate gives null, the stub is
            // hidden.
            View inflatedStub = musicControls.inflate();
            if (inflatedStub == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set play/pause controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // saveListPosition and restoreListPosition depend on this layout manager's position
        // queries.
        recyclerView.setLayoutManager(layoutManager);

        // Get theme id
        if (themeId == -1) {
            // Resolved once; the share fallback uses it for the app name.
            themeId = ThemeResolver.resolve(this);
        }

        // Restore state
        boolean mustLoadPlaylist = false;
        if (savedInstanceState != null) {
            // Restore saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was in progress, so the playlist is loaded at once whatever its age.
            mustLoadPlaylist = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once and kept in statusText so refreshPlayerUi does not
            // replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load playlist, either assets or cached
        if (Audio119276_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is already busy and its result will arrive as a broadcast. Only a fresh
            // start sets the two flags here, since recreation restored them.
            if (savedInstanceState == null) {
                // Receiver will receive result
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119276_track_types, R.array.Audio119276_track_files);
            }
            if (Audio119276_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119276_track_types, R.array.Audio119276_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load at once when track info is being restored, else only if older than a day
                long maxAgeMillis = ((showingTrackInfo || mustLoadPlaylist) ? 0L : 86400000L);
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119276/playlist_6";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(
                    this,
                    R.array.Audio119276_track_files,
                    R.array.Audio119276_track_titles,
                    R.array.Audio119276_track_descriptions,
                    R.array.Audio119276_track_types
                );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshList();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad into the content layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

        // Get initial display orientation
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the theme colours until onToolbarSwatchReady brings a swatch colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
     * during a lookup. A managed dialog is built once and reused, with onPrepareDialog called
     * before each showing, so contents are filled there; removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // Track info dialog
            LayoutInflater trackInfoInflater = LayoutInflater.from(this);
            trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

            // The contents are filled in onPrepareDialog()
            android.support.v7.app.AlertDialog.Builder itemInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = itemInfoBuilder.
                setTitle(R.string.audio_context_menu_track_info).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }
                ).
                setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).
                create();
            break;

        case 3:
            // Progress while getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            // Show progress and Cancel button
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel stops the running lookup and forgets the item; removing the dialog
                    // makes the next showDialog(3) build it again and run onPrepareDialog.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;

                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Sets up the share and refresh items. The refresh item is kept in refreshMenuItem only when
     * needed, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu item
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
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
        // Any running lookup is cancelled and the service reference dropped before the superclass
        // tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. The shuffle entries leave handled false, so the superclass is asked as well;
     * repeat entries count as handled only with a playlist; stop counts as handled even without a
     * service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Refresh saves the list position first so restoreListPosition can return to it once the
        // expanded list arrives.
        case R.id.refresh:
            // Save list position and get an updated playlist
            saveListPosition();
            expandPlaylist();

            String refreshEvent = getEventKey();
            String refreshEventValue = getActivityTitleForAnalytics();
            handled = true;
            break;

        // Share prefers the service's now-playing text and remote URI, then the local current
        // item, then the app name. The service's track is used even when it belongs to another
        // playlist.
        case R.id.share:
            String shareText = "";

            // Prefer the service's current track for share info, if any
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !(title.equals(getString(R.string.no_track)))) {
                    shareText = getString(R.string.listening_to, title);
                }

                // Add share URI if any
                AudioItem selectedItem = audioService.getCurrentItem();
                if ((selectedItem != null) && selectedItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += selectedItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem selectedItem = playlist.getCurrentItem();
                shareText = describeItem(selectedItem);
            }
            if (shareText.length() == 0) {
                // Use app title
                String titleName = ThemeResolver.getName(this, themeId);
                shareText = getString(R.string.listening_to, titleName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                // Change controller and audioService
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                // Change controller and audioService
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                // Change controller and audioService
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        // True if the event was handled, false otherwise.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved on every pause so refreshList can restore it later.
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it back to true.
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each section's heading, divider line and text are shown together
        // only when its text is non-empty and hidden together otherwise; a missing title shows the
        // no-title string instead.
        if (id == 2) {
            // Fill in the track info dialog
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                // Artist
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Status, Listeners, Peak listeners, Max listeners, Bitrate
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore scrolled position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // If pending request, start new task
            final AudioItem item = pendingItem;
            // Dialog 3 picks a lookup by item kind: live streams ask for station metadata unless
            // the URL failed before, assets and remote files are read for tags. Each path ends in
            // showTrackInfo or the info listener, which remove dialog 3 and show dialog 2.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream, make Shoutcast request
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener handler = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult response) {
                                showTrackInfo(item, response);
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
                        Downloader task = new Downloader(handler);
                        // The task is kept so cancelling dialog 3 or onDestroy can stop it.
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // A stream known to fail skips the request and shows the dialog without
                        // station data.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener infoHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Fields are cleared before posting, so a state save in between no
                            // longer records the item.
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            // A null info falls back to the item's own artist,
                                            // album and year.
                                            trackInfoArtist = (info != null) ? info.artist : item.artist;
                                            trackInfoAlbum = (info != null) ? info.album : item.album;
                                            trackInfoYear = (info != null) ? info.year : item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                );
                            }
                        }
                    };
                    if (item.isAsset()) {
                        // Asset track, read it through the asset manager
                        AssetInfoTask task = new AssetInfoTask(infoHandler);
                        pendingTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist's folder when it has one: folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            if ((folder != null) && !("".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // No descriptors
                            pendingTask = null;
                            // The asset could not be opened, so the request is dropped and the
                            // info dialog shows the title and description alone.
                            pendingItem = null;
                            // The failure path still shows the dialog, with title and description
                            // only.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Remote track
                        RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Pending task was canceled, dismiss dialog
                if (mainHandler != null) {
                    // Without a pending item, as after a cancel, dialog 3 is removed on a later
                    // pass of the main loop and an error toast is shown.
                    mainHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio119276.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Check the current setting
                int shuffleOptionId;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionId = R.id.shuffle_mode_off;
                } else {
                    shuffleOptionId = R.id.shuffle_mode_on;
                }
                item = shuffleMenu.findItem(shuffleOptionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Check the current setting
                int repeatOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatOptionId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatOptionId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                item = repeatMenu.findItem(repeatOptionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request; the codes are the sound types from
     * handleSetSoundPermission. The track comes from pendingTrackIndex, and the pending fields are
     * cleared whether the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Do the thing
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Do the thing
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Do the thing
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped activity an expandable playlist is refreshed: rebuilt when its last
     * status was EXPANDED, reloaded when SAVED and older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119276_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Set when a configuration change hands over its instance; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, failed URL, dialog texts and flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // State of info dialog option
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scrolled position
        if (showingTrackInfo && (trackInfoView != null)) {
            // The description scroll is saved only while the dialog is showing; otherwise the key
            // is absent and onCreate reads 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        boolean startProgressWhenActionReady = progressRunning;
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers, then refreshes the controls. The
     * connection callback comes later and refreshes again, so this first refresh works from
     * whatever audioService reference the activity still holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind already pending from playTrackAt or an earlier
        // onStart is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                "com.ElraRia.audio.action.START",
                null,
                this,
                AudioService.class
            );
            playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound whenever it is not bound yet; unlike the audio service
            // there is no pending flag.
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ElraRia.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ElraRia.Audio119276.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // Shows the controls for the current state, or the idle state when no service is known.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the cache sync, unbinds both services, unregisters receivers, forgets
     * cached views, stops blinking and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Audio119276_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop syncing cache state
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is cleared with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        if (blinkController != null) {
            blinkController.stop();
        }
        hideRefreshAction();
    }

    /**
     * A real swatch colour, anything but -1, also becomes the controls bar background;
     * bodyTextColor is passed on, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Also apply to music controls bar
            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Inner classes

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, samePlaylist is computed from the
     * old field before it is replaced: true when the service had no list or was on the previous
     * local one. The saved modes are then put on the new list so the file's modes do not override
     * the user's.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = ((audioService != null) ?
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSamePlaylist(playlist))) :
                    false
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist result = Audio119276_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;

                    // Reapply the saved modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Carries the service's current track into the new list, then shows it and
                    // syncs the indicators.
                    loadPlaylistFromSaved(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update saved playlist
                    savePlaylist();

                    // Update audioService playlist
                    if (samePlaylist) {
                        // Only a service that was idle or on this playlist gets the new list; one
                        // playing another list keeps it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After a load the controls are refreshed, and a player paused on this list
                    // gets the blinking time, as after a new connection.
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // Blink the time while paused
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If playlist is not present, issue command to expand default one
                expandPlaylist();
            } else if ("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED runs the same steps as LOADED except the save, since the expand request
                // already asked the manager to save, and it hides the spinner.
                boolean samePlaylist = ((audioService != null) ?
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSamePlaylist(playlist))) :
                    false
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist result = Audio119276_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;

                    // Reapply the saved modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    loadPlaylistFromSaved(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update audioService playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.ElraRia.Audio119276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119276.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf; only
                // ERROR_EXPANDING hides the spinner.
                String hint = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (hint != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(hint);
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls; every one is ignored unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts about other playlists
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                int playerType = intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, or valueOf throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's name and the pause button, stops the blinker
                    // and resets progress and time.
                    case Preparing:
                        // Show the name of the new track
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitleText(trackName);
                        }

                        updatePlayPauseButtons(true);

                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and time, shows the play button and blanks a real
                    // title while keeping the no-track text.
                    case Stopped:
                        // Show initial state
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing refreshes every control, which also starts the progress updater;
                    // Paused starts the blinker instead.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the extra with 0 as default, in the same unit as the
                    // seek bar.
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. In Stopped a real title already shown is blanked
                // rather than replaced.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            // If we are in Stopped state set status text to empty
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // Player errors take over the title line.
                String errorMsg = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the disk and the player on a background
     * thread. It reads owner's fields directly, so owner must be set before execute.
     * doInBackground returns whether any entry changed, and onPostExecute redraws the rows only
     * then.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio119276 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;

            // Synchronize playlist item cache state with cache service
            if ((playlist != null) && (owner.cacheService != null)) {
                // Cached files are checked on disk whatever the network type.
                boolean autoCache = NetworkState.isDownloadAllowed();

                // With a service, each entry also receives the player state when its item is the
                // one playing.
                if (audioService != null) {
                    // Also update the state of the service's current item
                    boolean playerWorking = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, no item counts as current;
                    // isCurrentItem is read only together with playerWorking.
                    AudioItem currentItem = playerWorking ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop ends early once cancel(true) from onStop takes effect.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String requestKey = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (owner.cacheService.isItemDownloaded(requestKey)) {
                            CacheItem cacheItem = owner.cacheService.getItem(requestKey);
                            // A cached flag whose file is gone is cleared; a DOWNLOADED entry
                            // becomes cached if its file exists and falls back to NONE if not.
                            if (cacheItem.cached) {
                                // Clear the cached flag if the file is gone
                                boolean exists = owner.cachedFileExists(cacheItem.fileName);
                                if (!exists) {
                                    owner.cacheService.setItemCached(requestKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = owner.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    owner.cacheService.setItemCached(requestKey, true);
                                } else {
                                    owner.cacheService.setItemStatus(requestKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED entries of remote, non-live items are downloaded again when
                            // the network allows it; a PLAYING or STREAMING entry that is not the
                            // current item of this list is set to STOPPED.
                            if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playerWorking || !isCurrentItem)) {
                                owner.cacheService.setItemStatus(requestKey, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped player leaves its entry as it is.
                        if (playerWorking && isCurrentItem) {
                            CacheItem.CacheState nextState;
                            if (audioService.isPlaying()) {
                                nextState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    // The continue skips only this item's player state; the loop
                                    // goes on with the next item.
                                    continue;
                                }
                                nextState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setItemStatus(requestKey, nextState);
                            changed = true;
                        }
                    }
                } else {
                    // No audio service, so just update disk cache state
                    int n = playlist.size();
                    // Without a service only the disk checks run, with the same rules as above.
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String requestKey = item.uri;

                        if (owner.cacheService.isItemDownloaded(requestKey)) {
                            CacheItem cacheItem = owner.cacheService.getItem(requestKey);
                            if (cacheItem.cached) {
                                boolean exists = owner.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    continue;
                                }
                                owner.cacheService.setItemCached(requestKey, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean exists = owner.cachedFileExists(cacheItem.fileName);
                                if (exists) {
                                    owner.cacheService.setItemCached(requestKey, true);
                                } else {
                                    owner.cacheService.setItemStatus(requestKey, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
