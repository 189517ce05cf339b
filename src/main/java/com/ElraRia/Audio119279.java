/*
 * Runs an audio playlist screen: a track list plus a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and times), driven by a bound playback service and a bound
 * download-cache service. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager service to load or expand it. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of that. The playback service,
 * the cache service and currentPlaylist are the shared state: the connection callback and the
 * playlist receiver reconcile the activity's playlist with the service's, and state broadcasts
 * from the service drive the controls. Per-track context menu entries fetch track info through a
 * progress dialog, set system sounds after a permission flow, share, download and reset positions,
 * while a background task reconciles cache entries with files on disk.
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

public class Audio119279 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean          debugFlag               = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker
                                    parentChecker           = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids: showDialog passes them to onCreateDialog once and to onPrepareDialog on
     * every show, and removeDialog discards the built dialog so the next show builds it again.
     */
    private static final int        ID_DIALOG_TRACKINFO     = 2;
    private static final int        ID_DIALOG_PROGRESS      = 3;
    /**
     * Context menu group for the track info entry; groups 1, 2 and 3 (ringtone, notification,
     * alarm) double as permission request codes, and group 4 is share.
     */
    private static final int        MENU_GROUP_TRACK_INFO   = 6;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int        RESULT_WRITE_SETTINGS   = 50;
    /**
     * Passed as the file name extra in every load, save and expand intent to the playlist manager,
     * so all three act on one stored playlist.
     */
    private static final String     PLAYLIST_FILENAME       = "Audio119279_playlist.json";

    /**
     * -1 until onCreate resolves it; the resolved id supplies the label used in share text when no
     * track text is available.
     */
    int                             themeId                 = -1;
    private int                     toolbarColor;
    int                             trackInfoScrollY;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting
     * on a permission dialog or the settings screen, or -1 when none is pending; pendingTrackIndex
     * holds the track index of the same request, and the two are set and cleared together.
     */
    private int                     pendingPermissionRequest= -1;
    private int                     pendingTrackIndex       = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it survives
     * in the saved instance state and can be compared against the no-track string.
     */
    private String                  statusText;
    private AudioService            audioService;
    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType              playerType              = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast                   toast                   = null;
    private boolean                 cacheBound;
    /**
     * Both start as a mostly opaque white (alpha 0xdf) and are replaced by applyToolbarColors;
     * primaryColor tints the transport buttons and texts, accentColor the shuffle and repeat
     * indicators in their off state.
     */
    private int                     primaryColor            = 0xdfffffff;
    private int                     accentColor             = 0xdfffffff;
    private AudioCacheService       audioCacheService;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop;
     * bindRequested is set when bindService is called so onStart does not bind a second time while
     * a bind is still pending.
     */
    private boolean                 serviceBound            = false;
    private boolean                 bindRequested           = false;
    /**
     * These gate which entries onCreateItemContextMenu adds and whether onContextItemSelected acts
     * on them; only share starts enabled, and shareActionEnabled keeps the toolbar share action.
     */
    private boolean                 ringtoneEnabled         = false;
    private boolean                 notificationEnabled     = false;
    private boolean                 alarmEnabled            = false;
    private boolean                 shareEnabled            = true;
    private boolean                 shareActionEnabled      = true;
    private LocalBroadcastManager
                                    broadcastManager;
    private AudioServiceReceiver
                                    audioServiceReceiver;
    private SetRingtoneReceiver
                                    setRingtoneReceiver;
    private PlaylistManagerReceiver
                                    playlistManagerReceiver;
    /**
     * Background pass started once the cache service connects; cancelled and cleared in onStop.
     */
    private CacheSyncTask           cacheTask;
    private View                    trackInfoView;
    /**
     * Toggled by every blinkTimer tick; it starts false, so the first tick hides the current time
     * and the next shows it again.
     */
    private boolean                 titleBlinkOn            = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; used to move dialog work out of download callbacks and out of dialog
     * preparation.
     */
    private final Handler           handler                 = new Handler();
    private Playlist                currentPlaylist;
    private PlaylistLoader          playlistLoader;
    /**
     * Set in onCreateOptionsMenu only while refreshNeeded is true, otherwise null;
     * startRefreshSpinner and stopRefreshSpinner swap its action view.
     */
    private MenuItem                refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * then, and the flag is saved across recreation.
     */
    private boolean                 refreshSpinning;
    /**
     * Whether the options menu keeps its refresh entry; set when the playlist can be expanded.
     */
    private boolean                 refreshNeeded;
    /**
     * Whether the track resource arrays describe a playlist the playlist manager expands; decides
     * between loading through the manager and building the list in place, and whether onStop saves
     * and onRestart reloads.
     */
    private boolean                 playlistExpandable;
    /**
     * Set false in onCreate; when true, the next service connection or playlist refresh plays from
     * index 0 and then clears it.
     */
    private boolean                 startFromBeginning;

    /**
     * Builds share text of the form title (album, artist, year), leaving out empty parts and
     * dropping the parentheses when all three are empty; remote items also get their URI appended
     * after a space. For example title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". With no title the URI alone is used, and a null item or one with neither
     * gives an empty value; the result is always formatted through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // Parts are joined only in the order album, artist, year, with a comma and space
                // before any part that follows another.
                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            title += artist;
                            if (showYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Applies only when the item has a title, so a titled remote item shows both its
                // title and its location.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Starts or finishes a sound request for one track; requestCode is the context menu group (1
     * ringtone, 2 notification, 3 alarm). Without storage write permission it either shows a
     * rationale first or asks the system directly, and the outcome arrives in
     * onRequestPermissionsResult, which reads the pending fields stored here. With permission
     * already granted it sets the sound at once; a code other than 1 to 3 does nothing except
     * clear the pending state.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored before any dialog so the rationale callback and onRequestPermissionsResult can
        // find the request; every exit path resets both to -1.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The stored code, not the parameter, is passed so the
                                    // permission result maps back to the same sound type.
                                    ActivityCompat.requestPermissions(
                                        Audio119279.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                // Any answer other than yes drops the pending request, so a later
                                // permission result finds nothing to do.
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission is already granted, just perform the operation
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a rationale and, on yes, opens the system screen where the user lets this app modify
     * system settings. onActivityResult receives RESULT_WRITE_SETTINGS and, if writing is now
     * allowed, continues with requestRingtonePermission using the stored code and track index. A
     * no or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names the app's package so the settings screen opens on
                            // this app's own entry.
                            intent.setData(Uri.parse("package:com.ElraRia"));
                            startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum age
     * in milliseconds the stored copy may have; onCreate passes 0 when a track info fetch or
     * dialog was in progress and one day otherwise. The outcome is handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ElraRia.Audio119279.PlaylistManager.action.LOAD", null,
            Audio119279.this, Audio119279_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Contents of the track info dialog: written by showTrackInfo or the track info listener, read
     * by onPrepareDialog, and saved and restored with the instance state so the dialog survives
     * recreation.
     */
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the track info context entry before the progress
     * dialog is shown, read in onPrepareDialog, and cleared when the info arrives, the fetch is
     * cancelled or the activity is destroyed. Saved under "GettingTrackInfo".
     */
    AudioItem                       pendingTrackItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask                   trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen by isNewUrl.
     */
    volatile String                 lastBadUrl;
    /**
     * True while the track info dialog should be shown with data; the OK button and cancel reset
     * it, and it is saved so a recreated activity refills the dialog.
     */
    boolean                         showingTrackInfo;

    /**
     * Shows track info for a stream after its metadata fetch. A null or empty result gives the
     * title alone and no station section; otherwise the title gains the current song and the
     * station section lists status, listeners, peak, maximum and bitrate, one per line. The task
     * and pending item are cleared at once, and the dialog work is posted to the handler so it
     * runs on the main thread.
     */
    private void showTrackInfo(final AudioItem track, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_PROGRESS);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // Example: track title "Radio One" and song "Tune" gives "Radio One", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio One".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                track.title + newline + newline + result.getSongTitle() :
                                track.title;
                        // A non-zero status reads as online and zero as offline.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    // Stream metadata carries no tag data, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACKINFO);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; once both are found,
     * updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton             playButton;
    private ImageButton             pauseButton;

    /**
     * Tints the shuffle indicator: sequential shows the shuffle icon in the accent color, shuffle
     * keeps the current drawable and uses the primary color, and any other mode resets to the icon
     * in the accent color and returns early.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            final int iconResId = R.drawable.ic_shuffle_black_24dp;
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(iconResId));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(iconResId));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * redraws the icon, stores the mode name under PLAYLIST_MODE and shows message if it is
     * non-empty. Switching to shuffle reorders the activity playlist first; the service playlist
     * is reshuffled only when there is no activity playlist or its order differs from the
     * activity's, so two playlists already in the same order are not shuffled again. commit writes
     * synchronously, so currentShuffleMode reads the new mode right after.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (
                (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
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
     * Picks icon and tint for the repeat indicator: off shows the repeat icon in the accent color,
     * one track the repeat-one icon in the primary color, all tracks the repeat icon in the
     * primary color; an unknown mode resets to the accent tint and returns early.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            final int iconRepeatResId = R.drawable.ic_repeat_black_24dp;
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(iconRepeatResId));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    final int iconRepeatOneResId = R.drawable.ic_repeat_one_black_24dp;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(iconRepeatOneResId));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(iconRepeatResId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(iconRepeatResId));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and to the activity's playlist, redraws the indicator,
     * stores the name under REPEAT_MODE so currentRepeatMode returns it from now on, and shows
     * message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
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
     * The same click listener serves yes and no, so it must tell them apart by its which argument;
     * a back press or outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener buttonClickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.yes, buttonClickListener)
            .setNegativeButton(android.R.string.no, buttonClickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playback is running on this activity's own playlist; if
     * the service is playing a different playlist, isPlaying true still shows the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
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
     * False when the cache service is not connected or the name is null or empty; otherwise asks
     * the service for the file's path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void showToast(String message) {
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
     * Receives the playback service once bindService connects. It reads the service object from
     * the binder's serviceRef, refreshes the controls, resumes the blinking time when the service
     * is paused on this playlist, and then reconciles playlists: an empty service list is replaced
     * by this activity's list without starting playback, while a matching service list replaces
     * the activity's own so both work on one object. Finally a requested auto-play track, or a
     * start from the beginning, is played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track shows its current time blinking; it is started here because this
            // screen may connect while the service is already paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // audio service has no playlist; hand it the activity's playlist without starting playback
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    final boolean similarPlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
                    if (similarPlaylist) {
                        // playlists match; use the service's one
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the launching intent; it is cleared after use so a
                // later connection does not replay it, and it takes precedence over
                // startFromBeginning.
                if (autoPlayTrack >= 0) {
                    // a start track has been specified. Start playback immediately.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else {
                    if (startFromBeginning) {
                        playTrackAt(0);
                        startFromBeginning = false;
                    }
                }
            }
            // Redrawn after the playlist may have been replaced.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the cache service. It selects "audio_cache.dat" as the service's current file,
     * hands it the per-screen cache file, and only then starts CacheSyncTask, so the pass runs
     * after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119279_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119279.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * The total-time view is found on first use and cached; onStop does not clear this reference.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Ticks while playback is paused on this playlist, toggling the current-time text between
     * visible and invisible; stopTimeBlink halts it and forces the text visible.
     */
    private Blinker                 blinkTimer              = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Sets the control colors. A primaryColor of -1 means none was given, so the toolbar theme's
     * primary text color is used; because -1 is also 0xFFFFFFFF, an opaque white argument takes
     * that theme path too. The accent starts as the primary and becomes the theme's secondary text
     * color, derived from the primary, when the toolbar theme attribute resolves. Transport
     * buttons and texts get the primary color; shuffle and repeat indicators get the accent.
     */
    private void applyToolbarColors(int primaryColor) {
        // When the theme attribute does not resolve, the earlier primaryColor value is kept.
        if (primaryColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.accentColor = this.primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at index: marks it current in the activity's playlist, looks the item up
     * through the list adapter, and only when both the item and the service exist hands the
     * playlist to the service and starts its play action with the index. If the service is not
     * bound yet it is bound first and onServiceConnected refreshes the controls; otherwise they
     * are refreshed here. Requires trackList to be set.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter trackListAdapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio119279.this,
                audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes setTrackTitle look the title view up again.
            titleView = null;
            if (!serviceBound) {
                // not bound; bind before updating UI
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; ringtone, notification and alarm are
     * accepted, and any other type throws IllegalArgumentException with the number in its message.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Sets the track at trackIndex as a system sound of ringtoneType by starting
     * SetRingtoneService with the item, the playlist's folder and the type. The checks run in
     * order and each failure ends with a long toast: external storage must be mounted, a playlist
     * must exist, the index must give an item, the item must not be a live stream, and a ringtone
     * needs a device with a phone radio. Notification and alarm sounds skip the phone check.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private TextView                titleView;
    private TextView                totalTimeView;
    private TextView                currentTimeView;
    protected RecyclerView          trackList;
    protected LinearLayoutManager   layoutManager;
    private SeekBar                 seekBar;

    /**
     * Records the text in statusText before touching the view, so it is kept even before the
     * layout has a title view.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Updates the controls from the playback service's local broadcasts. Every broadcast is
     * ignored unless the service is playing this activity's playlist, so another screen's playback
     * leaves these controls alone. State changes switch the buttons, seek bar, time text and
     * blinking; position broadcasts move the seek bar; now-playing text and error broadcasts set
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(intentAction)) {
                AudioService.PlaybackState state;
                String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to hold the exact name of a state constant.
                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // While a track prepares, the title is taken from the service and the position
                    // reset to zero, and pause is already shown.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped player blanks the title unless it already reads the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so the list reflects the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // seekBar is set only once updatePlaybackUi or a stopped broadcast has found it,
                // so earlier position broadcasts are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. When the service is stopped and the title
                // shows something other than no-track, the title is blanked instead of showing the
                // new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(intentAction)) {
                // A missing message leaves the title as it is.
                String text = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Track to play once the service and playlist are ready, read from the AutoPlayTrack extra on
     * a fresh start; -1 means none.
     */
    private int                     autoPlayTrack   = -1;
    /**
     * Polls the service position once per second while it is playing, moving the seek bar and
     * current time, and stops rescheduling itself as soon as the service is not playing. A
     * position of -1 shows "0:00" and passes -1 to the seek bar, which clamps it to its minimum.
     */
    private Runnable                progressRunnable= new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Hands playlist to the service and, when the service already plays an equal playlist, carries
     * over which track is playing. The receiver calls this after assigning currentPlaylist, so the
     * matches test compares the service list with the new list itself. A service list that neither
     * matches nor is the same playlist leaves the service untouched; with no service list the new
     * list is handed over directly. The service's playback state is copied only when the service
     * has a list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Keep the service's index only while the new playlist holds the playing item
                    // at that index. Otherwise search the new playlist, first by item and then by
                    // URL. For example, with the service index at -1 and the playing item at
                    // position 5 of the new list, the new list's index becomes 5.
                    if (currentTrack == -1 || !playlist.isValidIndex(currentTrack) || !AudioItem.areSame(
                        playlist.getItem(currentTrack),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = playlist.indexOf(item);
                            if (currentTrack == -1) {
                                // does current item have same url?
                                currentTrack = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            // startPosition is reset so the next play starts at the beginning of the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before currentPlaylist is replaced below. It is true when the service
                // is bound and either has no playlist or holds the same playlist as the outgoing
                // playlist. Only in that case is the service switched to the loaded playlist
                // further down, so a service busy with some other playlist keeps it.
                boolean playChange = (audioService != null) &&
                    ((audioService.getPlaylist() == null ? false : !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) == false);
                // Read before the swap so the loaded playlist takes over the modes; saved
                // preferences win, and the outgoing playlist's modes only matter when no
                // preferences can be read.
                final Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                final Playlist loadedPlaylist = Audio119279_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    // The list view is rebuilt before the icons and the save so the adapter shows
                    // the new playlist.
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The loaded playlist is written back through the playlist manager right away.
                    savePlaylist();
                    if (playChange) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // As on service connection, a paused track on this playlist resumes blinking
                    // its time.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // On a not-loaded broadcast the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Handled like a load except that nothing is saved here (the expand intent already
                // asks for a save) and no playback controls are refreshed; the spinner stops
                // whether or not a playlist arrived.
                boolean playChange = (audioService != null) &&
                    ((audioService.getPlaylist() == null ? false : !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) == false);
                final Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                final Playlist loadedPlaylist = Audio119279_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (playChange) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.ElraRia.Audio119279.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status name arrives as a string and must be an exact constant name for
                // valueOf; only an expansion error ends the spinner, other errors are ignored.
                String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * Asks the playlist manager to save the current playlist to the playlist file. The playlist
     * goes through the manager's static slot rather than the intent, and is placed there before
     * the service is started so it is in place when the save request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119279.PlaylistManager.action.SAVE", null,
            Audio119279.this, Audio119279_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // hand the current playlist to the playlist manager for saving
        Audio119279_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays. An empty
     * playlist shell carrying the id, the current shuffle and repeat modes and this class name
     * goes into the manager's static slot first; the intent carries the resource ids of the files,
     * titles, descriptions and types, the playlist file, and a request to save once expanded. The
     * refresh spinner runs until an expanded or error broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119279.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio119279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119279/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119279_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio119279_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio119279_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio119279_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio119279_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. When the service exists it may
     * start playback of autoPlayTrack, or of index 0 if startFromBeginning is set. Because &&
     * binds tighter than ||, playback starts when the service is stopped, or when it is paused on
     * a different playlist; paused on the same playlist, or playing, it is left alone.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                R.layout.audio_list_row_audio119279));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListState();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the requested track is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!startFromBeginning) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Cleared only when the service exists, so without one a later refresh or connection
            // still honours it.
            startFromBeginning = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the activity's playlist, then the service, then OFF. Since
     * savedRepeatMode defaults to OFF when the key is missing, the fallbacks are reached only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: saved preference, playlist, service, then SEQUENTIAL; a
     * missing key already yields SEQUENTIAL from savedShuffleMode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored value is written only by setRepeatMode as a constant's name, so valueOf turns it
     * back into that constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list to the position saved by saveListState, or to the top when none is saved.
     * It uses this activity's private preferences from getPreferences, not the file returned by
     * getPrefs.
     */
    private void restoreListState() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 covers both an empty list and a list where no row is fully visible; both store
            // row 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist is loaded, and the service's playlist is
     * the same playlist as the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True unless the telephony service reports no phone radio; a missing TelephonyManager counts
     * as a phone. A tablet with no cellular radio reports PHONE_TYPE_NONE and returns false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a progress spinner in place of the refresh action. When the menu item does not exist
     * yet, refreshSpinning records the request and onCreateOptionsMenu starts it later; once the
     * spinner is shown, refreshSpinning is false again.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        } else {
            // the menu item isn't ready yet; start once it is created
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Restores the plain refresh action and clears any pending spinner request; with no menu item
     * only the flag is cleared.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the seek bar, time texts, title and buttons from the service. When the service
     * plays this playlist the seek bar is enabled, sized to the track duration and positioned, the
     * title is replaced only when empty or showing no-track, polling starts while playing, and
     * dragging seeks. Otherwise everything returns to the idle state: disabled seek bar at 0, both
     * times "0:00", the no-track title and no blinking. Nothing happens when the layout has no
     * seek bar.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Each call made while playing posts another poll one second later.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // text still follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns from the write-settings screen. If writing is now allowed and a request is still
     * pending, the flow moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts only once the current-time view has been found; forcing it visible keeps a stopped
     * blink from leaving the time hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A negative index from the adapter is ignored; otherwise the tapped track plays.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id the
     * action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Nothing is added for an invalid index, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            final AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs a per-track action: the item id is the track index and the group id picks the action,
     * with -1 ids and unknown groups going to the base class. Sound entries first secure the
     * write-settings permission, then storage permission. Other groups show track info, share the
     * track's description, download it with or without playing it afterwards, cancel or delete its
     * download, play, pause or stop it, or reset its saved position to 0.
     */
    @Override
    public boolean onContextItemSelected(MenuItem id) {
        int trackNumber = id.getItemId();
        if (trackNumber == -1) {
            return super.onContextItemSelected(id);
        }
        int groupId = id.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.getItem(trackNumber);
                if (item != null) {
                    pendingTrackItem = item;
                    // Preparing the progress dialog starts the fetch for pendingTrackItem.
                    showDialog(ID_DIALOG_PROGRESS);
                }
            }
            return true;
        }
        Intent shareIntent = null;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings comes first; its result continues into the storage permission
                    // request.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, trackNumber);
                    } else {
                        requestRingtonePermission(groupId, trackNumber);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, trackNumber);
                    } else {
                        requestRingtonePermission(groupId, trackNumber);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, trackNumber);
                    } else {
                        requestRingtonePermission(groupId, trackNumber);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(trackNumber);
                        if (item != null) {
                            String title = describeTrack(item);
                            // An empty description falls back to the listening_to text built from
                            // the theme name.
                            if (title.length() == 0) {
                                String label = ThemeResolver.getName(Audio119279.this, themeId);
                                title = getString(R.string.listening_to, label);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio119279.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio119279.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    final AudioItem item = currentPlaylist.getItem(trackNumber);
                    // Only downloadable items that are not live streams are fetched.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, since PendingIntents that
                        // differ only in extras count as the same one and the first would be
                        // reused.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = item.title;
                        // Intent handed to the cache service with the download: it targets the
                        // playback service's play action for this track and playlist, and carries
                        // a pending load intent for the playlist file.
                        final Intent autoPlayIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                            Audio119279.this, AudioService.class);
                        autoPlayIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackNumber);
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio119279_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio119279_PlaylistManager.createLoadIntent(Audio119279.this, PLAYLIST_FILENAME);
                        final PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(Audio119279.this, IdGenerator.next(),
                                loadIntent, 0);
                        autoPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                            pendingPlaylistLoadIntent);
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download goes through it directly;
                            // otherwise a download intent starts the service with the same URI and
                            // auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    final AudioItem item = currentPlaylist.getItem(trackNumber);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Same download without an auto-play intent; the service is started with
                        // auto-play false when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                if (currentPlaylist != null && audioCacheService != null) {
                    final AudioItem item = currentPlaylist.getItem(trackNumber);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackNumber);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the index is
                // valid.
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                    currentPlaylist.isValidIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio119279.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                    currentPlaylist.isValidIndex(trackNumber)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio119279.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
            {
                boolean refreshPlaying = false;
                // When the service holds this playlist the player seeks to 0 and the saved
                // position is cleared if the cache service is bound; for another playlist only the
                // saved position is cleared, which needs the cache service. The list is redrawn if
                // either happened.
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isValidIndex(trackNumber)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(currentPlaylist.getUri(trackNumber), 0);
                        }
                        refreshPlaying = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(currentPlaylist.getUri(trackNumber), 0);
                        refreshPlaying = true;
                    }
                    if (refreshPlaying) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (currentPlaylist != null) {
                    final AudioItem item = currentPlaylist.getItem(trackNumber);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(id);
        }
        return true;
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index
     * (0 without a playlist); pause and stop go to the service. Previous and next go to the
     * service when it plays this playlist, and otherwise only move the current index of the
     * activity's playlist and redraw the list. Shuffle toggles between sequential and shuffle;
     * repeat cycles off, one track, all tracks, off.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio119279.this, audioService.getClass());
                        intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio119279.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio119279.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // do it on client only
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio119279.this, audioService.getClass());
                            startService(intent);
                    } else {
                        // do it on client only
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio119279.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                    // The toast names the mode being switched to: from sequential it reports
                    // shuffle on.
                    String name = getString(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.string.audio_shuffle_is_on :
                            R.string.audio_shuffle_is_off);
                    setShuffleMode(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, name);
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                    // Example: from OFF the next press sets ONE_TRACK and shows the
                    // repeating-current-song text; from ALL_TRACKS it returns to OFF.
                    switch (currentRepeatMode) {
                        case OFF:
                            name = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, name);
                            break;
                        case ONE_TRACK:
                            name = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, name);
                            break;
                        case ALL_TRACKS:
                            name = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, name);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119279_activity_title);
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

    /**
     * Checked through the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen. The control bar stub is inflated before any button lookup because the
     * buttons live in it, then the list gets a linear layout. Saved state restores the track info
     * dialog data, the title and the refresh flags. The playlist comes from a load through the
     * playlist manager when it is expandable, or is built from the resource arrays here; while the
     * manager is already loading only the flags and spinner are set. Last come the ad, the
     * rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119279_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with its own id from the layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Every later use of trackList depends on this lookup finding the recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean value = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = value;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see whether we were called by a notification bearing a flag in the extras
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // While the manager is already loading, no new request is sent and the playlist is left to
        // the receiver.
        if (!Audio119279_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119279_track_types, R.array.Audio119279_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Despite its name this is true when a track info fetch was pending or its dialog
                // was showing; in that case a maximum age of 0 is passed.
                boolean isPlayingCurrentPlaylist = gettingTrackInfo || showingTrackInfo;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long oneDay = 1000L * 60L * 60L * 24L;
                loadPlaylistIfStale(isPlayingCurrentPlaylist ? 0L : oneDay);
            } else {
                // Not expandable: the playlist is built synchronously from the resource arrays
                // with the current modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119279/playlist_8";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio119279_track_files,
                        R.array.Audio119279_track_titles,
                        R.array.Audio119279_track_descriptions,
                        R.array.Audio119279_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.ownerClassName = getClass().getName();
                currentPlaylist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags are set from the resource arrays; after recreation
                // the restored values stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119279_track_types, R.array.Audio119279_track_files);
            }
            if (Audio119279_PlaylistManager.isExpanding(this)) {
                // A running expansion shows the spinner, or queues it until the menu exists.
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(Audio119279.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors until onToolbarSwatchReady supplies a foreground color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates its view and keeps it in
     * trackInfoView for onPrepareDialog to fill; OK and cancel clear showingTrackInfo. The
     * progress dialog is indeterminate; cancelling it cancels the running fetch, drops the pending
     * track and removes the dialog so the next request builds a fresh one.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case ID_DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel closes the dialog but leaves it built.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ID_DIALOG_PROGRESS);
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
     * Inflates the options menu. The share item, when enabled, is always shown as an action with
     * its icon; otherwise it is removed. The refresh item is kept only when refreshNeeded, and a
     * spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again;
     * the shuffle and repeat submenus set modes directly (repeat only with a playlist loaded);
     * stop goes to the service. Share builds text from the service's now-playing text plus a
     * remote URI, or from the activity's current item when the service has no track, falling back
     * to the theme name. Items that leave result false also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio119279.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, Audio119279.this,
                        audioService.getClass());
                    startService(stopAudioIntent);
                }
                result = true;
                break;
            case R.id.share:
                Intent shareIntent;
                String title = "";
                // Example: now-playing text "Song" on a remote item gives the listening_to text
                // for "Song", a space, then the item's URI.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        title = describeTrack(currentItem);
                    }
                }
                if (title.length() == 0) {
                    String label = ThemeResolver.getName(this, themeId);
                    title = getString(R.string.listening_to, label);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause; retainingInstance stays false until the next retain
     * callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it appears. For track info, each of artist, album, year,
     * station data and description shows heading, line and text when non-empty and hides all three
     * when empty; the title falls back to the no-title string. For the progress dialog it starts
     * the fetch for pendingTrackItem: station metadata for live streams, tag reading for asset or
     * remote files. With no pending item the dialog is removed and an error toast shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // set the title text
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // set the artist line; or hide it if there is no artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View subtitle = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // set the album line; or hide it if there is no album
                heading = trackInfoView.findViewById(R.id.album_heading);
                subtitle = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // set the year line; or hide it if there is no year
                heading = trackInfoView.findViewById(R.id.year_heading);
                subtitle = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // set the station metadata line; or hide it if there is no data to show
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                subtitle = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // set the description line; or hide it if there is no data to show
                heading = trackInfoView.findViewById(R.id.description_heading);
                subtitle = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description has its
                            // height; the position comes from the saved state or 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (subtitle != null) {
                        subtitle.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ID_DIALOG_PROGRESS) {
            if (pendingTrackItem != null) {
                final AudioItem track = pendingTrackItem;
                // Live streams fetch station metadata unless this URL failed last time, in which
                // case the title is shown without fetching.
                if (track.type.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        pendingTrackItem = track;
                        final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // A null result marks the URL as failed so the next request skips
                                // the network; any result clears the mark.
                                lastBadUrl = result == null ? track.uri : null;
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        Downloader streamTask = new Downloader(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Without tags (null) the artist, album and year are cleared.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ID_DIALOG_PROGRESS);
                            trackInfoTitle = track.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(ID_DIALOG_TRACKINFO);
                        }
                    };
                    // Asset tracks are opened from the app's assets; other tracks are read by
                    // their URI.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the URI alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e1) {
                            // When the asset cannot be opened, the dialog still shows the title,
                            // through the posted showTrackInfo.
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Nothing to fetch, for instance when the dialog was recreated without a pending
                // item. The removal and toast are posted so they do not happen while the dialog is
                // still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_DIALOG_PROGRESS);
                            Toast.makeText(Audio119279.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown; repeat
     * falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {

                int resId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 set the pending track as ringtone,
     * notification or alarm sound when the first result is granted, and an empty result array sets
     * nothing. The pending request is cleared for every code, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted; perform the operation
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted; perform the operation
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted; perform the operation
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped activity with an expandable playlist comes back, the ad loader is reset and
     * the stored status decides: an expanded playlist is expanded again, and a saved one is
     * reloaded if its copy is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long oneDay = 1000L * 60L * 60L * 24L;
                loadPlaylistIfStale(oneDay);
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

    private boolean retainingInstance;

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog data, the failed stream URL, the title and the refresh flags. The track
     * info scroll position is captured only while the dialog is showing; otherwise the key is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int posY = view.getScrollY();
                trackInfoScrollY = posY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service (once, guarded by bindRequested) and the cache service, registers
     * each of the three local receivers that is not yet registered, and refreshes the controls,
     * which show the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bind to audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, Audio119279.this,
                AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, Audio119279.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register to receive local broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceStateIntents = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            audioServiceStateIntents.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceStateIntents.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            audioServiceStateIntents.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            audioServiceStateIntents.addAction("com.ElraRia.broadcast.ERROR");
            audioServiceStateIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceStateIntents);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneReceiverStateIntents = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverStateIntents.addAction("com.ElraRia.SetRingtoneService.ERROR");
            setRingtoneReceiverStateIntents.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverStateIntents);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerStateIntents = new IntentFilter("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerStateIntents.addAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerStateIntents.addAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerStateIntents.addAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerStateIntents.addAction("com.ElraRia.Audio119279.PlaylistManager.broadcast.ERROR");
            playlistManagerStateIntents.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerStateIntents);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds both services, unregisters the receivers, drops view references and
     * stops blinking and the spinner. The receivers are set to null so onStart registers fresh
     * ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved here; a resource-built one is rebuilt on every
        // create.
        if (playlistExpandable && !Audio119279_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared together with the bound flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        stopRefreshSpinner();
    }

    /**
     * Applies colors picked from the toolbar: a background other than -1 paints the control bar,
     * and the foreground goes to applyToolbarColors, where -1 selects theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // use background color
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // use foreground color
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the playlist and the files on disk off the main thread after
     * the cache service connects. For each downloaded entry, an on-device mark is dropped when its
     * file is gone, and a downloaded entry becomes on-device or resets to none depending on its
     * file. With a service, queued entries start downloading when the network allows, play states
     * on entries other than the current track become stopped, and the current track gets playing,
     * streaming or paused from the service. The loop ends early on cancel, and the result tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads this activity's fields directly.
         */
        Audio119279 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in so no track
                    // counts as current.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // An item marked on-device whose file is gone loses the
                                    // on-device mark.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download only when the network allows and the
                                // track is downloadable and not a live stream; entries still
                                // marked playing or streaming are stopped unless they are the
                                // current track of this playlist's playback.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A service that is neither playing nor paused leaves the
                                        // current item's state as it is.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left alone.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
