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
 * The activity is its own click listener for the transport buttons and the item-click and
 * context-menu listener for its PlaylistAdapter rows, so row taps and long-press menus come back
 * into onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio119460 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queuing a second one.
     */
    private Toast toast = null;
    /**
     * Both start from the same literal until applyThemeColors derives them from the toolbar theme
     * or a swatch; primaryColor tints play, pause, prev, next and the time and title texts,
     * secondaryColor tints the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * bindRequested stops onStart from issuing a second bindService while the first is still
     * pending; onServiceConnected sets serviceBound, and onStop clears both together when it
     * unbinds.
     */
    private boolean serviceBound = false, bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request code of a sound change waiting on a permission step: 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound, -1 when nothing is pending. It survives the rationale
     * dialog and the trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the chosen group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by the timeBlinker runnable on each tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    private SeekBar seekBar;
    /**
     * Constructed with no looper argument, so it posts to the thread that built the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there after a lookup callback.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * The trackInfo fields hold exactly what the track info dialog shows; showTrackInfo fills
     * them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be rebuilt with the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; non-null while a lookup is running, and a non-null
     * value restored in onCreate marks the lookup as still in progress (isLoading).
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl; a live-stream uri equal to it skips the download and shows empty
     * stream details. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    /**
     * Holds the playlist index picked in the context menu, which applySoundType and
     * onRequestPermissionsResult later pass to setAsSound as audioIndex; -1 when nothing is
     * pending.
     */
    private int pendingSoundType = -1;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager rather than built directly; it controls the load path in onCreate, saving in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share actions use it to name
     * the app when no track text is available.
     */
    int themeId = -1;
    /**
     * Set only while the refresh action is kept in the options menu; startRefreshSpinner swaps its
     * action view for a ProgressBar and stopRefreshSpinner removes it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it once refreshMenuItem is available; also saved in instance state.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists in onCreate
     * and restored from instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be showing; its OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; it may be swapped for the service's own instance when both
     * describe the same list, so index and state changes made by the service show up here.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Rotation of the default display captured at creation.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * On connection the service instance is read from the binder, the playback UI is refreshed,
     * the service's playlist is reconciled with this screen's, and any pending autoplay is
     * started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is not cleared on disconnect or on unbind in onStop, only in onDestroy,
            // so later code can still reach a previous service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // A paused track of this playlist should show a steady time label rather than
                    // a blinking one.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service holds nothing yet, so it is handed this playlist with start
                    // position 0 and autoplay off, ready for a later play intent.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // For the same playlist the screen adopts the service's instance, so the
                        // service's current index and playback state drive the list rows; the
                        // adapter is pointed at it too. A different playlist leaves the service
                        // untouched.
                        boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isSamePlaylist) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An index from the launching intent takes priority over a generic pending
                    // autoplay; each is cleared after use so it fires once. Example: autoPlayTrack
                    // 4 plays track 4 and resets to -1 even if autoPlayPending was also set.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are refreshed here because the service may now supply modes that were
            // not available before the connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference remains until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * The cache connection must complete before the sync task runs, since CacheSyncTask reads
     * audioCacheService from the activity and skips all reconciliation when it is null.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is selected first and the older per-activity cache file is
            // merged into it, so the sync below sees all entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119460_cache.dat");
            // The task keeps a reference to this activity and is cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119460.this;
            cacheSyncTask.execute();
        }
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // Dropping the cache connection also drops the loader reference.
            playlistLoader = null;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing;
     * compared with the no_track string to decide whether a title may be replaced or cleared, and
     * saved in instance state.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds "title (album, artist, year)" plus the uri for remote items, then wraps it in the
     * listening_to string. Example: title "Song", album "A", no artist, year "2001", remote uri
     * "u" gives "Song (A, 2001) u". Without a title the uri alone is used, with no remote suffix;
     * with neither, the empty text is still formatted into listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            text = audioItem.title;
            // A null or empty title switches to the uri, so the album, artist and year details are
            // used only when a title exists.
            if (text == null || text.length() <= 0) {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            } else {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts are joined with ", " and only non-empty parts appear, so an item with just
                // a year gets "Title (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items get their uri appended after a space so a shared text points
                // listeners at the stream itself.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first so every permission path can finish it later. With storage write
     * permission already granted, the request code 1, 2 or 3 selects ringtone, notification or
     * alarm and the item index goes to setAsSound; otherwise the system permission request is
     * made, with a confirm dialog first when the platform asks for a rationale.
     */
    private void applySoundType(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        // Writing a sound needs WRITE_EXTERNAL_STORAGE in addition to the write-settings
        // permission checked by the caller.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's Yes button requests the permission with pendingRequestCode;
            // No, any other button and cancelling all clear both pending values so a later result
            // finds nothing to apply.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio119460.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                // Returns with the pending values still set, because onRequestPermissionsResult
                // needs pendingSoundType once the user answers.
                return;
            } else {
                // The same request code comes back in onRequestPermissionsResult, which maps 1, 2
                // and 3 to sound types there and clears the pending values afterwards.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes other than 1, 2 and 3 apply nothing here but still clear the pending
            // values below.
            switch (requestCode) {
                case 1:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent loadIntent = new Intent("com.ElraRia.Audio119460.PlaylistManager.action.LOAD", null, this, Audio119460_PlaylistManager.class);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit is forwarded unchanged in milliseconds; onCreate passes 86400000 (24
        // hours), or 0 when a track info dialog or lookup is being restored.
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Ends a lookup and opens the track info dialog. The lookup state is cleared at once, while
     * the dialog work is posted to handler so it runs on the handler's thread even when the
     * callback arrives from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these first means a recreation from this point no longer restores a lookup in
        // progress.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // No dialog is shown if handler is null.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String title;
                    String shoutcastInfo;
                    // Only a result that is not the DownloadResult.empty() instance (compared by
                    // identity) adds stream details; a non-empty song title is placed below the
                    // item title after a blank line.
                    if (result != null && result != DownloadResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The status block lists online or offline (status non-zero means online),
                        // current and unique listeners, peak and maximum listeners and bitrate,
                        // one per line.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoTitle = title;
                    // Album, artist and year are reset to empty, which makes onPrepareDialog hide
                    // those three sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog for TRACK_INFO_DIALOG, which copies the
                    // fields set above into the dialog views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the secondary color; SHUFFLE keeps the current
     * icon and uses the primary color, so the same glyph reads as on or off by color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                // Any other mode falls back to the off look and returns early, skipping the shared
                // color filter below.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, refreshes the
     * indicator, stores the choice and optionally shows a toast. Switching to SHUFFLE reorders
     * each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when this screen has no playlist or
            // the two do not match, so a matching list that was just shuffled above is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE; getShuffleMode reads this value before
                // any playlist or service mode. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and so shows no toast, while the shuffle button passes a
        // confirmation text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the repeat icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The filter applied in this case is followed by the shared primary-color filter
                // at the end of the switch.
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, refreshes the indicator, stores the enum
     * name under REPEAT_MODE, and toasts when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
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
     * Yes and No share one listener, which tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); dismissing with back or outside touch calls the cancel listener
     * instead.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when isPlaying is
     * true and the service holds this screen's playlist. The buttons are looked up once and cached
     * in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying from the caller alone is not enough, since the service may be playing another
        // screen's playlist.
        boolean serviceIsPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or for a null or empty path; otherwise the cache service
     * maps the name to a full path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadUrl. A null uri therefore counts as
     * not new, and the lookup shows empty stream details.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for the
     * package. The answer comes back in onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST,
     * which replays applySoundType if permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for the package named in the data uri.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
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
     * A color of -1 means derive the primary color from the toolbar theme's primary text color;
     * any other value is used directly. The secondary color comes from the toolbar theme's
     * secondary text color for that primary, or equals primary when the theme attribute is
     * missing.
     */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme attribute, primaryColor keeps its previous value, which is
        // the field's initial literal on the first call.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // Set to primary first so it has a value even when no toolbar theme resolves below.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for ringtones. Each failed check shows a long toast naming the
     * problem; passing all hands the work to SetRingtoneService.
     */
    private void setAsSound(final int audioIndex, int targetType) {
        AudioItem audioItem = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(audioIndex)) {
                    audioItem = playlist.getItem(audioIndex);
                }
                if (audioItem != null) {
                    // A live stream has no finite file to copy, so it cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(targetType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A device without telephony cannot use a ringtone, while notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && targetType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The service receives the item itself, the playlist folder needed to
                            // locate bundled files, and the RingtoneManager type; its result is
                            // reported by broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", targetType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(targetType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the playlist cursor to trackIndex, then, when the adapter has an item there and a
     * service reference exists, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. Nothing is sent while audioService is still null.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is dereferenced without a check, so this must not run before onCreate has
        // set it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        // The item is read from the adapter, so trackIndex is an adapter position; it must line up
        // with the playlist index sent to the service.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes refreshPlaybackUi rewrite the title from the service,
            // because it replaces the title whenever trackTitleView is null.
            trackTitleView = null;

            // After onStop unbinds, audioService still points at the old instance, so this path
            // rebinds; the connection callback then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Produces "audio_event" by lowercasing the joined literal.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int audioType) {
        int messageId;
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(audioType));
        }
        return getString(messageId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, THEME);
    }

    /**
     * Builds an empty playlist shell carrying the id, current modes and owner class, hands it to
     * the manager, and asks the manager service to fill it from the four resource arrays and save
     * it. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ElraRia.Audio119460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119460_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_NAME;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The receiver later reads the expanded list back through getCurrentPlaylist.
        Audio119460_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119460_track_files);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119460_track_titles);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119460_track_descriptions);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119460_track_types);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // If the options menu is not ready yet, this only records the request and
        // onCreateOptionsMenu shows the spinner later.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as both item-click and context-menu
     * listener, or swaps the playlist into the existing one, then restores the scroll position. It
     * then serves a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119460);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll index is applied after the adapter has its data, so the position
        // exists.
        restoreListPosition();
        // Autoplay fires only when the service is stopped, or paused on a different playlist, so
        // an ongoing or paused session of this same list is not restarted. Example: service paused
        // on this list with autoPlayTrack 2 leaves playback alone and still resets autoPlayTrack
        // to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The request index is consumed whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an index, track 0 is started only when autoPlayPending was set.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A private preferences file shared under a fixed name, separate from the activity-scoped
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The fallbacks to the playlist, then the service, then OFF apply
     * only when readSavedRepeatMode returns null, which happens only without a preferences object;
     * a missing key already yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        // Same priority order as getShuffleMode, whose fallback ends at SEQUENTIAL.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // A missing key falls back to OFF's name, so a first run reads OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls the list to the index stored by saveListPosition, or to 0 if none was stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, and when a playlist exists
     * also its playback state name and current index. Nothing is stored before layoutManager
     * exists.
     */
    private void saveListPosition() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is fully visible, for example with an empty list.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored under KEY_PLAYER_STATE and "currentTrack" in the activity-scoped
                        // preferences.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service's playlist is the same list as this screen's, not that audio is
     * playing; callers combine it with isPlaying where needed.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 the system grant is queried; earlier versions need no grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager also counts as having telephony; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the spinner shows at once and the flag stays false; without it
     * the flag is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        boolean makeActive = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            // Only the deferred case leaves refreshSpinnerActive true.
            makeActive = false;
        }
        refreshSpinnerActive = makeActive;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this playlist, the
     * seek bar is enabled and set from the track, and progress updates are scheduled while
     * playing. Otherwise everything is reset to no track, with a blinking time label and a redrawn
     * list.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, since onStop clears the cached seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The service must both exist and hold this screen's playlist; another screen's
            // playback leaves these controls in the idle state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when the view is not
                    // cached yet or the shown text is missing or the no_track string, so a title
                    // set from an error broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    // A position of -1 means the service has none to report, shown as 0 progress
                    // and the default time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = DEFAULT_CURRENT_TIME;
                    }
                    setCurrentTime(currentTime);
                    int trackDuration = audioService.getDuration();
                    String totalTime = DEFAULT_CURRENT_TIME;
                    // An unknown duration of -1 also shows the default time for the total.
                    if (trackDuration != -1) {
                        totalTime = TimeFormatter.format(trackDuration);
                    }
                    setTotalTime(totalTime);
                    // progressRunnable reposts itself every second while playing, so one post here
                    // starts the update loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user act; the service seeks only while it holds this
                // playlist, while the time label follows the drag whenever a service reference
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime(DEFAULT_CURRENT_TIME);
                setTotalTime(DEFAULT_CURRENT_TIME);
                setTrackTitle(getString(R.string.no_track));
                startCurrentTimeBlink();

                // The rows are redrawn so none keeps a playing look after playback has moved
                // elsewhere.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager receives the playlist object before the SAVE intent is sent; completion arrives
     * as a PLAYLIST_SAVED broadcast, which PlaylistManagerReceiver takes no action on.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ElraRia.Audio119460.PlaylistManager.action.SAVE", null, this, Audio119460_PlaylistManager.class);
        saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio119460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1,
     * 2 and 3.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final String THEME = "material";
    /**
     * Also used for the total time when the duration is unknown.
     */
    private static final String DEFAULT_CURRENT_TIME = "0:00";
    private static final String PLAYLIST_NAME = "Audio119460/playlist_130";
    private static final String PLAYLIST_FILENAME = "Audio119460_playlist.json";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Track to start once the service and playlist are ready; read from the AutoPlayTrack intent
     * extra on a fresh start, -1 when none.
     */
    int autoPlayTrack = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts onto the controls for state, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped when the service holds another playlist, so playback started
            // elsewhere does not alter this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state name is parsed with valueOf, which throws for a name that is not a
            // PlaybackState constant.
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button; Stopped and Paused show play.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // While preparing, the title comes from the service, the position resets, and
                    // the time label blinks until playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(DEFAULT_CURRENT_TIME);
                    }
                    break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(DEFAULT_CURRENT_TIME);
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        // A track title is cleared to empty, but a no_track text stays as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // A full refresh also re-reads the duration and restarts the per-second
                    // progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                    }
                    break;
                    // Blinking stops so the time label no longer toggles while paused.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing or paused look
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text means no track; while stopped a new text is blanked, unless the
                // title already reads no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title area; TRACK_CHANGED broadcasts
                // cause no change here.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick toggles the time label's visibility while the view is known; Blinker decides the
     * tick timing.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * The label is made visible as blinking starts, so the first toggle begins from a shown label.
     * Nothing happens before currentTimeView has been looked up by setCurrentTime.
     */
    private void startCurrentTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Carries playback position from the service onto a freshly loaded or expanded list and
         * then gives that list to the service. If the service holds a different playlist that is
         * not the same list as the new one, the method returns and the service keeps its own.
         */
        private void populatePlaylistPlayingState(Playlist currentPlaylist) {
            // Restore track index and state if playing same playlist
            if (audioService != null && currentPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // When the service's list matches the screen's playlist, the index search is
                    // skipped and only the playback state is copied.
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                            return;
                        }
                        // The service's own index is kept only while the new list holds the
                        // service's current item there. Otherwise the current item is looked up in
                        // the new list, first by identity and then by uri. For example, index 3
                        // holding X while Y plays leads to a search for Y; if Y sits at 5, the
                        // index becomes 5.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (!currentPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = currentPlaylist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index that is still invalid after the searches, such as -1, leaves
                        // the new list's current index unchanged.
                        if (currentPlaylist.isValidIndex(currentIndex)) {
                            currentPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The state is copied whenever the service holds a playlist and the method did
                    // not return early.
                    currentPlaylist.playbackState = audioService.getState();
                }
                // Reached when the service had no playlist or holds this same list, so the new
                // instance replaces it with start position 0.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
            }
        }

        /**
         * Handles the manager's broadcasts: LOADED installs the list and saves it, NOT_LOADED
         * falls back to expansion, EXPANDED installs the list without saving, and ERROR stops the
         * spinner for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistSame = false;

            if ("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and either
                // holds no playlist or holds the same list as the old one. Example: a service with
                // a null playlist gives true.
                isPlaylistSame = (audioService != null &&
                        !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio119460_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list takes the saved shuffle and repeat modes, which win over
                    // whatever the file stored.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    populatePlaylistPlayingState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved right after loading so the file reflects the applied modes and
                    // restored playback state.
                    savePlaylist();

                    // The service is handed the new instance a second time so it uses the list
                    // that now carries the applied modes.
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The play controls are rebuilt from the service, and a paused track of this
                    // list keeps a steady time label.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, but without an explicit save, since the expand
                // request already asked the manager to save afterwards.
                isPlaylistSame = (audioService != null &&
                        !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio119460_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    populatePlaylistPlayingState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119460.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING needs handling here, since only expansion starts the spinner.
                String playlistStatus = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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

    /**
     * Runs about once a second while the service plays, updating bar and label, and stops
     * rescheduling itself as soon as isPlaying is false.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position is known; the label then shows the default time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(DEFAULT_CURRENT_TIME);
                    }
                    // Rescheduling on the seek bar's queue ties the loop to that view; onStop
                    // clears seekBar, which ends the loop at its next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * This activity leaves window coloring to the base class defaults.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The suggested primary color becomes the background of the music controls, and the secondary
     * suggestion becomes the tint for the controls on top of it.
     */
    @Override
    protected void onToolbarSwatchReady(int suggestedPrimaryColor, int suggestedSecondaryColor) {
        // -1 means no suggestion; the controls keep their current background.
        if (suggestedPrimaryColor != -1) {
            toolbarColor = suggestedPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Passing -1 through makes applyThemeColors fall back to the toolbar theme's text colors.
        applyThemeColors(suggestedSecondaryColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Every instance of this screen uses the shared audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119460_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialization order matters: the controls stub is inflated before the buttons are
        // looked up, the RecyclerView and layout manager exist before any refreshPlaylistView, and
        // saved state is read before choosing how to obtain the playlist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119460_activity_title);
        // The stub's layout is replaced with the music controls layout before inflation; a null
        // inflated view hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in their fields here, and updatePlayPauseButtons
        // reuses them.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that item changes do not change its own size, so it
        // can skip relayout of the list container.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value set before onCreate is kept.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean isLoading = false;

        // Recreation restores the track info dialog content, the last bad url, a lookup in
        // progress, the status text and the refresh menu state, using the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means the GETTING_TRACK_INFO_DIALOG will be prepared again for
            // it, so the playlist load below must not be throttled by age.
            if (gettingTrackInfoItem != null) {
                isLoading = true;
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
            // Restores a spinner requested before the menu was built, so onCreateOptionsMenu shows
            // it again.
            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // The autoplay index is read only on a fresh start, so a rotation does not replay the
        // requested track.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared each creation; only code paths that set it later trigger track 0.
        autoPlayPending = false;

        // Retrieve the existing playlist or create a default one.
        if (!Audio119460_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file,
            // 86400000 ms being 24 hours, or with age 0 when restoring a dialog or lookup; a plain
            // playlist is built right away from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119460_track_types,
                    R.array.Audio119460_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!(showingTrackInfo || isLoading) ? 86400000L : 0L);
            } else {
                // A non-expandable list needs no manager round trip, so it is built synchronously
                // and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio119460_track_files,
                        R.array.Audio119460_track_titles,
                        R.array.Audio119460_track_descriptions,
                        R.array.Audio119460_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is sent; its result arrives through
            // the receiver registered in onStart. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119460_track_types,
                        R.array.Audio119460_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119460_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Records the default display's current rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them;
     * onPrepareDialog fills them on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel aborts the
        // lookup; TRACK_INFO_DIALOG inflates the info layout and keeps it in trackInfoView for
        // onPrepareDialog and onSaveInstanceState.
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling without a running task leaves the dialog to close on its own
                        // and changes no state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and cancelling clear the flag, so a recreation
                        // afterwards does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Each showing of the progress dialog starts a lookup suited to the item type, and each
     * showing of the info dialog copies the saved fields into its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG: {
                // The item was set by the context menu or restored from saved state; null means
                // there is nothing to look up.
                final AudioItem audioItem = gettingTrackInfoItem;

                if (audioItem != null) {
                    // For remote items, a uri equal to lastBadUrl skips the download and shows
                    // empty stream details at once.
                    if (audioItem.type.isLiveStream()) {
                        // Live streams are queried through Downloader with the stream uri; the
                        // callback receives the outcome.
                        boolean isNew = isNewUrl(audioItem.uri);
                        if (isNew) {
                            gettingTrackInfoItem = audioItem;
                            Downloader.DownloadListener callback = new Audio119460_DownloadListener(this, audioItem);
                            Downloader downloader = new Downloader(callback);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            // A known bad url skips the network and shows the item with empty
                            // stream details.
                            DownloadResult result = DownloadResult.empty();
                            showTrackInfo(audioItem, result);
                        }
                    } else {
                        // Non-stream items use a track info callback, read from an asset file
                        // descriptor for bundled files or from the uri for remote ones.
                        gettingTrackInfoItem = audioItem;
                        TrackInfoListener callback = new Audio119460_TrackInfoListener(this, audioItem);
                        // trackInfoTask is stored so cancelling the dialog or destroying the
                        // activity can stop the task.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Bundled files live under the playlist folder when one is set.
                                // Example: folder "sounds" with uri "a.mp3" opens "sounds/a.mp3";
                                // a null or empty folder opens "a.mp3".
                                String filePath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the package.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is cleared and the info dialog opens
                                // with empty details, posted so it runs after this preparation
                                // returns.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are read by uri on a background task.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item the progress dialog is discarded and a toast reports that no
                    // info is available.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                Toast.makeText(Audio119460.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
            // The title falls back to track_has_no_title; each other section's heading, divider
            // and text are shown only when its field is non-empty, so showTrackInfo's empty album,
            // artist and year hide those sections.
            case TRACK_INFO_DIALOG:  {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title shows the placeholder string.
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Heading, divider and text change together so a hidden section leaves no
                        // stray heading or rule.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // Only the description can be long enough to scroll, so the saved
                                // offset is restored when it is present.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll is applied after the dialog has been
                                    // laid out; before layout the view has no height to scroll
                                    // within.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Supplies the class names the base activity uses when checking its parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed; the refresh item stays
     * only when needRefreshAction is set, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is true by default, so the share item is kept unless the field is
        // changed.
        if (showShareAction) {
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
        // refreshMenuItem is cleared when the item is removed, so later spinner calls fall back to
        // the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A deferred request made before the menu existed takes effect here.
            if (refreshSpinnerActive) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * follow changes made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL counts as on.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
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
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu ids map to actions here; unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry shows a toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is stored first so restoreListPosition can return to it after
            // the rebuilt list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // Share text comes first from the service's current track (title plus uri if
                // shareable), then from the playlist's current item. As a last resort it uses the
                // display name for themeId.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track the playlist's current item is described with
                    // getNowPlayingText, which adds album, artist, year and remote uri.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }
                // Falls back to naming the app through themeId when no text was produced.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode change the item also goes
            // to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Sends a stop intent to the service class; with no service reference nothing is sent
            // but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Handled items return true; the rest go to the base class.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action: 1 to 3
     * sound types, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download,
     * 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        // -1 is not a playlist index, so such items go to the base class.
        if (index != -1) {
            Intent intent = null;

            // Each known group is marked handled even when its checks fail, so the base class does
            // not act on it.
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // The group number doubles as the request code, which applySoundType maps
                        // back to the ringtone type; without write-settings permission the
                        // settings screen is offered first.
                        if (canWriteSettings()) {
                            applySoundType(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            applySoundType(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                // Shares one item's description, not the playing track.
                case 4: {
                    // Share
                    if (shareEnabled) {
                        // getItem is called without a range check, so the index must be valid for
                        // this playlist.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // getNowPlayingText wraps its text in listening_to, so this
                                // fallback applies only if that string itself is empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                    handled = true;
                }
                break;
                // The item is stored before showDialog, because onPrepareDialog starts the lookup
                // from gettingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                // Download and then play: the play intent names the track, player type, playlist
                // id, manager prefix and title, plus a pending intent that reloads the playlist
                // file, and the cache service fires it once the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-stream items can be fetched; others are ignored
                        // silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per click keeps each PendingIntent distinct,
                            // since PendingIntents differing only in extras would otherwise be
                            // treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (currPlaylist != null) {
                                playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currPlaylist.id);
                            }
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119460_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                            }
                            // The load intent lets the audio service rebuild the playlist from the
                            // saved file before playing.
                            Intent playlistIntent = Audio119460_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // A second IdGenerator value keeps the load PendingIntent distinct
                            // from the play one.
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is requested through a DOWNLOAD intent
                                // that starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download without playing, with the same eligibility rules as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; without one the request is dropped.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Both groups start the chosen track through playTrackAt.
                case 14:
                case 15:
                    playTrackAt(index);
                    handled = true;
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) or stop (17) acts only when the item is the current index of the
                // playlist the service holds; on another item it does nothing.
                case 16:
                case 17:
                    if (audioService != null && playlist != null) {
                        // Both parts are needed: the same list in the service and the chosen row
                        // being its current one.
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            // The intent starts as pause and is replaced by stop for group 17.
                            if (item.getGroupId() == 17) {
                                action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                            startService(action);
                        }
                    }
                    handled = true;
                    break;
                // Rewind: for the playing item the service seeks to 0 and the stored cache
                // position is reset; for another item only the stored position is reset, which
                // needs the cache service. Rows are redrawn only when something changed.
                case 18: {
                    boolean changed = false;

                    if (audioService != null && playlist != null) {
                        // Same current-item test as groups 16 and 17.
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingCurrentPlaylist) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Without the cache service a non-playing item cannot be rewound and
                            // changed stays false.
                            audioCacheService.setItemPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;
                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // that starts the cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                }
                break;
            }
        }

        return (handled ? handled : super.onContextItemSelected(item));
    }

    /**
     * Binds both services, registers the three local receivers once each, and refreshes the
     * controls; onStop reverses all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 creates the service if needed through
        // BIND_AUTO_CREATE.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // audioCacheBound becomes true only in onServiceConnected, so this binds whenever that
        // callback has not yet arrived.
        if (!audioCacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach the receivers; the null checks keep each from being registered twice.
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

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers every manager result: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connection completes, so on a fresh start it shows the idle
        // state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The scroll position is saved on each pause so restoreListPosition can bring it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        // Cleared here and set by onRetainCustomNonConfigurationInstance during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is already busy, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager saves or expands, so two writes of the same file do not
        // overlap.
        if (playlistExpandable) {
            if (!Audio119460_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the loop between items and makes onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so onStart binds again; the audioService reference itself is kept.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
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

        // Cleared so refreshPlaybackUi and setTrackTitle look the views up again after restart.
        trackTitleView = null;
        seekBar = null;

        // A spinner showing when the screen stops is removed; its state is not carried forward.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running lookup so its callback does not reach a destroyed activity, and stops the
     * blinker before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The only place the service reference is cleared.
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back; the dialog's scroll offset is captured from the
     * live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without a showing dialog the saved offset is omitted and onCreate restores it as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored under StartProgressWhenActionReady and read back into refreshSpinnerActive.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * On return to an expandable playlist the ad loader is reset and the manager status decides
     * the refresh: EXPANDED expands again, SAVED reloads the file with a 24 hour age limit, any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Plain playlists are built from resources and need no refresh here.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio119460_PlaylistManager.readStatus(this);
            // Expansion resends the resource arrays and starts the spinner.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Returning from the write-settings screen, permission is checked with canWriteSettings rather
     * than the result code; if granted and a request is pending, applySoundType continues with the
     * storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST:
                // A refusal clears the pending request so a later permission result does nothing.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        applySoundType(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 come from applySoundType; a grant sets pendingSoundType, the item
     * index, as the matching sound type. An empty grantResults array, which a cancelled request
     * returns, applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked because one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones forwarded to the base class.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Row taps start that track through the same path as the play context actions.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored before playTrackAt uses them as an adapter position.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: the item id is the playlist index and the group id is the action
     * that onContextItemSelected dispatches on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the row has an item; the header falls back
                    // to a generic title otherwise.
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is hidden on devices without telephony, matching the check in
                // setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches the transport and indicator buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and starts at the playlist's current index,
                    // or 0 without a playlist.
                    int startIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = startIndex;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the playlist cursor, which prev and next move even while
                    // the service holds another list.
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : startIndex);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist it handles prev and next; otherwise only
                // the local cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by audioCacheConnection before execute; the task reads the playlist, audio service
         * and cache service through it from the background thread.
         */
        Audio119460 activity;

        /**
         * Walks the playlist and brings cache entries in line with the files and the player. With
         * a service it also queues downloads and sets playing, streaming, paused or stopped
         * statuses; without one it only reconciles the cached flags. It returns whether any entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Without a cache service nothing is reconciled and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once, so queued downloads start only if downloading is allowed when the
                // pass begins.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list a placeholder item stands in for the
                    // current one; isCurrentPlaylist also guards every use of isCurrentItem below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // Checking isCancelled on each item lets onStop end the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Compared per item, so the current item keeps or gains a live status
                            // while other entries are corrected.
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Only items with a cache entry marked downloaded have their flags and
                            // statuses checked; others can still receive the current-item status
                            // below.
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag is cleared when the file is gone. A DOWNLOADED
                                // status without the flag gets the flag if the file exists, and is
                                // reset to NONE otherwise.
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
                                // The status is read from the entry fetched above, before any
                                // change made in this pass.
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries are requested again only when downloading is
                                // allowed and the item is a downloadable non-stream file.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING status on anything but the service's
                                    // current item is stale and becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Example: the service paused on
                            // item 2 of this list sets item 2 to PAUSED and marks the pass
                            // changed.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Any state other than playing or paused leaves the current
                                    // item's status unchanged.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled, with the same rules
                    // as the first loop.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag with its file present needs no change; a missing
                                // file clears the flag.
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                } else {
                                    // A DOWNLOADED status without the flag either gains the flag
                                    // if the file exists or is reset to NONE.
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
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Holds false when no entry changed; returned as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass and redraws the list only when the
         * pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A null recyclerView skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
