/*
 * Runs an Android screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The playlist
 * comes either straight from resource arrays or, when it can be expanded, from
 * Audio119270_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver; AudioServiceReceiver keeps the controls in step with the service's
 * playback state. A bound AudioCacheService tracks downloaded copies, and CacheSyncTask reconciles
 * their states with files and playback in the background. Long-pressing a track offers track
 * details, sharing, and setting it as ringtone, notification or alarm sound, which first passes
 * through write-settings and storage permission requests. Services are bound and receivers
 * registered in onStart and released in onStop, so the fields that reference them only hold live
 * objects while the screen is started.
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
 * The activity is itself the click listener for the control buttons and the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with list positions that index into playlist.
 */
public class Audio119270 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * string material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Action bar components
    private MenuItem refreshItem;

    // Music list views
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Data members
    int themeId = -1;
    /**
     * The activity's own track list. onServiceConnected replaces it with the service's instance
     * when both describe the same playlist, and PlaylistManagerReceiver replaces it with the
     * manager's loaded or expanded list, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    // Audio views
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Audio service components
    private AudioService audioService;
    /**
     * serviceBound is set only when the connection callback runs, while bindRequested is set as
     * soon as bindService is called, so onStart does not issue a second bind while one is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Misc. flags
    private boolean needRefreshAction;
    /**
     * True when the resource track types say the playlist can be expanded; the list is then loaded
     * and saved through the playlist manager, the refresh action is offered, and onRestart and
     * onStop act on it. Saved as PlaylistIsExpandable, so a restored instance keeps it while the
     * manager is still loading.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the spinner. Saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * When true and no explicit autoPlayTrack is set, the first track starts once both the
     * playlist and the service are available, in refreshList or onServiceConnected. onCreate sets
     * it false.
     */
    private boolean autoPlayPending;

    // Uri whose stream info could not be read last time
    volatile String lastBadUrl;

    /**
     * Text shown by the track details dialog (id 2). showTrackInfo or the tag callback in
     * onPrepareDialog fill these fields, onPrepareDialog copies them into the views, and
     * onSaveInstanceState stores each one so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the
     * view while the dialog shows, onPrepareDialog reapplies it after layout, and each new set of
     * details resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and cleared when results arrive or the fetch is
     * cancelled; it is saved as a parcelable so a recreated activity fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details fetch, a Downloader, AssetInfoTask or RemoteInfoTask. Cancelling the
     * progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the details dialog is meant to be open; its OK button and cancel listener clear
     * it. Saved as ShowingTrackInfo, and on restore it forces a maximum age of 0 for the playlist
     * load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the details dialog, inflated in onCreateDialog(2) and null before that;
     * onPrepareDialog and onSaveInstanceState look up its sections inside it.
     */
    private View trackInfoView;

    // Services
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects and cleared by onStop after unbinding or by a disconnect;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Created and started on each cache service connection and cancelled in onStop; an AsyncTask
     * can execute only once, so each connection needs a new one.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Serves all three receivers below. onStart registers each receiver only while its field is
     * null, and onStop unregisters it and nulls the field, so a null field means not registered.
     */
    private LocalBroadcastManager broadcastManager;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // UI element customization
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors replaces them from the toolbar theme or the palette
     * colour. accentColor paints play, pause, previous, next, the title and both times; iconTint
     * paints the shuffle and repeat indicators in their inactive state.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * Palette colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a real title is showing, and it is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * These flags gate the ringtone, notification sound, alarm sound and share entries of the
     * long-press menu, and onContextItemSelected checks the same flags before acting.
     * shareInActionBar decides in onCreateOptionsMenu whether the share action is pinned to the
     * bar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility the blinker applies next to the current-time text; it flips on each blink.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Track to play automatically once the playlist is ready
    private int autoPlayTrack = -1;

    // Pending ringtone request while asking for permissions
    private int pendingRequestType = -1;
    /**
     * Permission flows keep the pending request here while a dialog or a system screen is open,
     * and -1 in either field means none. The request type is 1, 2 or 3 and becomes ringtone type
     * 1, 2 or 4 when the track is finally set.
     */
    private int pendingTrackIndex = -1;

    // UI element callback handlers
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's, runs any pending auto-play and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and audioService may still be null
            // after the get, which each use below checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, and a service paused on this playlist is shown by
            // blinking the current time.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that is the same playlist as ours, the
            // activity adopts the service's instance so both share current track and state. If the
            // service holds nothing, ours is handed over. A different non-empty playlist in the
            // service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic pending flag,
                // and both are cleared so auto-play happens once. Example: AutoPlayTrack 3 plays
                // index 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are repainted last, after the service and playlist fields
            // are settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file, folds this screen's
     * older cache file into it and starts a background sync of cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Order matters here: the current file is chosen, the per-screen file is merged, and
            // only then does CacheSyncTask start reading item states.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119270_cache.dat");
            // The task gets the activity through its field before execute, because doInBackground
            // reads everything through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119270.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    // Makes the current time blink while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the text alternates between
            // visible and invisible; nothing happens until the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while the service plays; the chain ends
     * by itself when playback is no longer playing, and updateSeekBar starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known, and the time text then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so the next tick runs on the UI thread
                        // after 1000 ms; once onStop has cleared seekBar a tick does nothing and
                        // the chain ends.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the sharing text for a track: the title with any of artist, album and year in
     * parentheses, followed by the uri for remote tracks. Example: title Intro, artist Band, album
     * Live and no year gives Intro (Band, Live). Without a title the uri alone is used, and the
     * result is always wrapped in the listening_to string, even when the inner text is empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String trackInfo = title;
                // Present parts are joined with commas in artist, album, year order; with no
                // artist the parentheses start with the album, and with neither they hold the year
                // alone.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                }

                // Remote tracks get their uri appended after a space.
                if (audioItem.isRemote()) {
                    text = (trackInfo.length() > 0 ? trackInfo + " " : trackInfo) + audioItem.uri;
                } else {
                    text = trackInfo;
                }
            } else {
                // No title: the uri is used instead, or an empty string when there is none.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm sound (3) once external
     * storage write permission is held. The pending pair is stored first, so the rationale dialog,
     * onRequestPermissionsResult or onActivityResult can finish the job later; it is cleared here
     * once the job has run.
     */
    private void applyTrackAs(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a yes/no dialog explains first;
            // only yes requests the permission, while no or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio119270.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No rationale needed: the permission is requested directly and the method returns;
            // the result callback finishes or discards the pending request.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // Request type 3 maps to ringtone type 4, matching getTypeLabel, which accepts only 1, 2
        // and 4.
        switch (requestType) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;

            case 2:
                setAsRingtone(trackIndex, 2);
                break;

            case 3:
                setAsRingtone(trackIndex, 4);
                break;

            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Example: 86400000 is 24 hours, the value used on a fresh start and in onRestart;
     * onCreate passes 0 when track details are being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.ElraRia.Audio119270.PlaylistManager.action.LOAD",
                null, this, Audio119270_PlaylistManager.class);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119270_playlist.json");
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Shows the details dialog for a live stream after its status fetch has ended. The work is
     * posted to the activity's handler so the dialogs are touched from the handler's thread, and
     * the progress dialog (3) is removed before the details dialog (2) is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcastStatus = "";
                    // A null result and the shared empty result both leave only the item title.
                    // Otherwise a non-empty song title is appended after a blank line: station X
                    // playing song Y gives X, two line separators, then Y.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; current and unique listeners, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcastStatus = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcastStatus += lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcastStatus += lineSeparator + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcastStatus += lineSeparator + getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcastStatus += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Tag fields do not apply to streams and are cleared, and the scroll offset
                    // restarts at the top.
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle toggle: sequential shows the plain shuffle icon in iconTint, shuffle
     * keeps the current drawable and uses accentColor, and any other mode resets icon and tint and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, repaints the
     * toggle, stores the mode under PLAYLIST_MODE and shows the toast when one is given.
     * getShuffleMode reads this stored value before any other source, so storing it is what makes
     * the choice stick.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = newShuffleMode;
            // The service list is shuffled only when there is no activity list or its order
            // differs from the activity list's, so a list already in the same order is not
            // shuffled a second time.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !otherPlaylist.hasSameOrder(playlist))) {
                otherPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newShuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Paints the repeat indicator: off shows the repeat icon in iconTint, one-track the repeat-one
     * icon and all-tracks the repeat icon, both ending in accentColor; any other mode resets to
     * the plain icon and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's list, repaints the indicator and
     * stores the mode under REPEAT_MODE, which getRepeatMode reads before any other source.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Yes and no share one click listener, so each listener branches on which; the cancel listener
     * covers back presses and outside touches, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when playing is true and the
     * service is on this playlist. Example: while the service plays another screen's list, this
     * screen shows play even though playing is true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean state = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (state) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (state) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or for the uri whose stream status last came back null, which lets
     * onPrepareDialog skip refetching a stream that just failed.
     */
    private boolean isNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Reached only when canWriteSettings is false, which can happen from API 23 on. It stores the
     * pending pair and, on yes, opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks the request up from there, while no or cancelling
     * drops it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no list, or with a list that matches, simply receives the new one; a
        // service list that is the same playlist but differs gets its current track carried over
        // first; a service list of some other playlist is kept and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while the new list's item at that
                    // index is the item it is actually playing. Otherwise the playing item is
                    // looked up in the new list, first as an item and then by its uri alone. A null
                    // current item leaves the index at -1.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !newPlaylist.isValidIndex(currentTrack)
                            || !AudioItem.areSame(newPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // startPosition is reset to 0 after the hand-over, as in the other places in this
            // class that call setPlaylist.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it; null or empty text is ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Colours the music controls. A colour of -1 means the accent comes from the primary text
     * colour of the toolbar theme, and if that theme cannot be resolved the previous accent stays.
     * iconTint then takes the theme's secondary text colour, with the accent passed as fallback,
     * and is applied only to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // iconTint starts equal to the accent, so without a toolbar theme the indicators and the
        // controls share one colour.
        iconTint = accentColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for ringtones (type 1), that the device has
     * telephony; each failure shows a long toast and returns. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached afterwards.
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
     * Starts the track at position. The index is set on the activity's list first so the list
     * handed to the service points at it. Nothing is started unless the adapter has an item there
     * and audioService is known. If the service is not bound, the same play intent is used to bind
     * and the connection callback refreshes the controls; otherwise updateSeekBar runs at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a ringtone type to its label string: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so callers must pass the mapped type, never
     * the menu request type 3.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;

            case 2:
                labelId = R.string.notification_sound;
                break;

            case 4:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(labelId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into
     * onSaveInstanceState and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist
     * carrying id, stored modes and owner class is published with setCurrentPlaylist first, then
     * the EXPAND intent names the resource arrays and asks for a save afterwards. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then or until an
     * ERROR_EXPANDING broadcast.
     */
    private void loadExpandedPlaylist() {
        Intent serviceIntent = new Intent("com.ElraRia.Audio119270.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119270_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119270/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119270_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119270_track_files);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119270_track_titles);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119270_track_descriptions);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119270_track_types);
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119270_playlist.json");
        serviceIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, scrolls to the
     * saved row and then handles auto-play. Auto-play starts only when the service is stopped, or
     * paused on a different playlist; a service paused on this same playlist keeps its paused
     * track. Example: a launch with AutoPlayTrack 2 while the service is stopped plays index 2.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio119270));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist, because && binds tighter than
                // ||.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                // The explicit track is consumed whether or not it was played, so a later refresh
                // cannot fire it again.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With nothing pending the method returns here, before the flag is cleared.
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared mode store for this kind of screen; the list position is kept separately in
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode when preferences exist. Because the stored read defaults to
     * OFF, the playlist and service fallbacks are used only when preferences are unavailable. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, which defaults to SEQUENTIAL, then
     * the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Null only when getPrefs returns null; a missing key yields OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved under listIndex by saveListPosition, or to row 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * playback state and current index; onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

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

    /**
     * True only when the service is known and holds the same playlist as this screen; most control
     * updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having telephony; only a reported phone type of none
     * blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item exists it is replaced by a spinner now; otherwise progressRunning
     * records the request and onCreateOptionsMenu shows the spinner when the menu is built.
     */
    private void showRefreshProgress() {
        boolean setting;
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            setting = false;
        } else {
            setting = true;
        }

        progressRunning = setting;
    }

    /**
     * Restores the refresh item's normal look and forgets any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        progressRunning = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is looked up on each call because onStop clears the field. When the service is on this
     * playlist the bar is enabled, sized to the track duration and the once-a-second ticker
     * started if playing; otherwise everything resets to 0:00 and no_track and the list is
     * redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no real title is showing
                    // yet, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int trackDuration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The return skips the reset path below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Persists the playlist through the manager service. The list itself is published with
     * setCurrentPlaylist before SAVE starts, since the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119270.PlaylistManager.action.SAVE",
                null, this, Audio119270_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119270_playlist.json");
        Audio119270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Repaints both indicators from the stored modes, with the fallbacks of getShuffleMode and
     * getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Leaves the time visible after stopping, since the blinker may have hidden it last; nothing
     * happens before the view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tapped row starts playing; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action (6
     * details, 1 ringtone, 2 notification, 3 alarm, 4 share) and the row position as its item id,
     * which onContextItemSelected decodes. Details are offered only when the row has an item, and
     * ringtone only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119270_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used; the
     * permission is checked again, and if it is now held the pending request restarts in
     * applyTrackAs, which may still ask for storage permission. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    applyTrackAs(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's list to the service and starts it at the list's
                // current index, or 0 without a list, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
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
                // While the service plays this playlist, previous and next go through it;
                // otherwise only the activity's list index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Shuffle toggles between sequential and shuffle, and any mode other than
                // sequential counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles off, one track, all tracks, then off again, each step with its own
                // toast.
                switch (getRepeatMode()) {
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
     * Handles long-press menu choices. The group id picks the action and the item id is the row
     * position, while an item id of -1 goes to the superclass. Group 6 starts a details fetch
     * through the progress dialog, 1 to 3 set the track as a system sound once settings and
     * storage permissions allow, 4 shares, and 11 to 19 download, play, pause, stop, rewind or
     * delete through the services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // onPrepareDialog(3) reads pendingTrackItem to start the fetch, so it must be
                    // set before showDialog.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings permission is checked here first; applyTrackAs then checks
                    // storage permission.
                    if (canWriteSettings()) {
                        applyTrackAs(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyTrackAs(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyTrackAs(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = buildTrackDescription(audioItem);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, ThemeResolver.getName(this, themeId))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are downloaded and queued
                    // for playback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents that differ only in extras do not replace one another.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119270_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }

                        // Besides the track index, player type, playlist id, manager action prefix
                        // and optional title, the play intent carries a PendingIntent that loads
                        // this playlist file.
                        Intent loadIntent = Audio119270_PlaylistManager.buildLoadIntent(this,
                                "Audio119270_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service downloads directly with the play PendingIntent
                            // as its auto-play action; without one, a DOWNLOAD intent with
                            // AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without auto-play, through the bound service when there is one
                        // or through a DOWNLOAD intent otherwise.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only when the service plays this playlist and the row is its
                // current track; stop below uses the same test.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Restarting the current track seeks the service to 0 and resets the stored
                // position; for any other row only the cache service's stored position is reset,
                // and only when it is bound. The list is redrawn if either happened.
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
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The cached copy is deleted through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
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

    /**
     * Sets up the screen. Controls are inflated and wired, saved state is restored, and then the
     * playlist is obtained: loaded or expanded through the manager when the resources allow
     * expansion, otherwise built directly from the resource arrays. Volume keys, the content ad,
     * the rotation and the colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119270_activity_title);

        // Load our music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep its
        // own id, and if inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are laid out vertically by the layout manager; the adapter is created later in
        // refreshList.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is resolved once and later used for the fallback share text.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // restoringTrackInfo is true when the track-info dialog was showing or an info fetch was
        // running when state was saved. In that case the playlist load below asks for a maximum
        // age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // ShowingTrackInfo and a saved GettingTrackInfo item both count as restoring details.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back on screen at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play extras are read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, its broadcast will deliver the list; otherwise this
        // screen starts a load itself or builds the list at once.
        if (!Audio119270_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119270_track_types,
                    R.array.Audio119270_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 (24 hours), while restoring an open or
                // pending details dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // with the stored modes and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119270/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio119270_track_files,
                        R.array.Audio119270_track_titles,
                        R.array.Audio119270_track_descriptions,
                        R.array.Audio119270_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; a restored instance keeps its
            // saved value.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119270_track_types, R.array.Audio119270_track_files);
            }

            // An expansion in progress shows the spinner until PLAYLIST_EXPANDED or an expansion
            // error arrives.
            if (Audio119270_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the details dialog and 3 the indeterminate progress
     * shown while details load. Their content is filled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Builds the action bar menu. Share is pinned or removed according to shareInActionBar, and
     * refresh is kept only when needRefreshAction is set, in which case a deferred spinner request
     * is honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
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

    /**
     * Cancels any details fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles action bar items. Refresh saves the list position and re-expands the playlist. The
     * shuffle items return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean dealtWith;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dealtWith = true;
                break;

            case R.id.refresh:
                saveListPosition();
                loadExpandedPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                dealtWith = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    dealtWith = true;
                } else {
                    dealtWith = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    dealtWith = true;
                } else {
                    dealtWith = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    dealtWith = true;
                } else {
                    dealtWith = false;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text, unless it is no_track,
                // followed by the uri of a remote current item; without a service track the
                // activity list's current item is described, and with neither the screen name is
                // shared.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ThemeResolver.getName(this, themeId))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                dealtWith = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                dealtWith = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                dealtWith = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                dealtWith = true;
                break;

            default:
                dealtWith = false;
                break;
        }

        return dealtWith || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on each pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs just before they show: for 2 the stored details are copied into
     * the view, and for 3 the fetch for pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local so the callbacks work on this item even if the field changes
            // meanwhile.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams have their status fetched with Downloader, unless this uri failed
                // last time; then the details show with the empty result straight away.
                if (trackItem.type.isLiveStream()) {
                    if (isNewStatus(trackItem.uri)) {
                        Downloader downloadTask = new Downloader(new Downloader.DownloadListener() {

                            @Override
                            public void onDownloaded(DownloadResult result) {
                                // A null result marks the uri as bad, so the next details request
                                // for it skips the fetch.
                                if (result == null) {
                                    lastBadUrl = trackItem.uri;
                                }

                                showTrackInfo(trackItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        });
                        infoTask = downloadTask;
                        downloadTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    showTrackInfo(trackItem, DownloadResult.empty());
                    return;
                }

                // Tag results for files: a null TrackInfo leaves artist, album and year empty, and
                // the stream status is blank.
                TrackInfoListener callback = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        // Without tags (null) the artist, album and year are cleared.
                        trackInfoTitle = trackItem.title;
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are opened under the playlist folder when one is set; folder audio and
                // file a.mp3 give audio/a.mp3.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String assetFilename = trackItem.uri;
                        String partialPath = playlist != null ? playlist.folder : null;
                        String path = partialPath != null && !"".equals(partialPath)
                                ? partialPath + "/" + assetFilename : assetFilename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        showTrackInfo(trackItem, DownloadResult.empty());
                        return;
                    }
                }

                // Any other track is read by its uri in RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(callback);
                infoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast says so.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio119270.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the menu entries that match the current shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from applyTrackAs: codes 1, 2 and 3 set the pending
     * track as ringtone type 1, 2 or 4 when granted, and an empty result counts as denied. The
     * pending pair is cleared afterwards for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED re-runs expansion, SAVED loads the saved file with a 24-hour limit,
     * and other statuses do nothing. The ad loader is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio119270_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the details dialog or restart its fetch, the refresh state
     * and the title text. The scroll offset is taken from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services unless already bound or requested, registers the three local receivers
     * when not registered, then refreshes the controls. The player type is read from podcast
     * preferences into playerType.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Keep a connection to the audio service while visible
        if (!serviceBound && !bindRequested) {
            // bindRequested holds off a second bind until the connection completes and onStop
            // resets it.
            bindRequested = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register listener for AudioService broadcasts
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register listener for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register listener for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119270.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed now and again by onServiceConnected once the bind completes.
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving. Cached title and seek bar views are forgotten so they are looked up again
     * after a restart, the blinker stops and the refresh spinner is removed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio119270_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        if (blinker != null) {
            blinker.stop();
        }
        hideRefreshProgress();
    }

    /**
     * A palette colour of -1 means none was found and the control background is left as it is;
     * applyThemeColors then uses defaultColor, where -1 again means the accent comes from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int defaultColor) {
        if (paletteColor != -1) {
            toolbarColor = paletteColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the result broadcasts of SetRingtoneService, matching the set and error actions.
     */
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
     * Applies playlist manager results: loaded and expanded lists replace the activity's list, a
     * failed load falls back to expansion from resources, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced: true when the service exists and holds
                // either no list or the same playlist as the old one. Example: no service gives
                // false, while a service with no list gives true.
                boolean audioServicePlaylistMatches = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is saved back through the manager.
                    savePlaylist();

                    // A service that was on this playlist, or on none, is handed the new list
                    // again after syncServicePlaylist.
                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file: the list is rebuilt from resources.
                loadExpandedPlaylist();
            } else if ("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioServicePlaylistMatches = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119270_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (audioServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner ends once expansion has reported back, whether or not a list was
                // available.
                hideRefreshProgress();
            } else if ("com.ElraRia.Audio119270.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ElraRia.Audio119270.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls and ignores all of them while the service is not
     * on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and resets progress, Stopped resets and blanks a real
                // title, Playing refreshes through updateSeekBar, which restarts the ticker, and
                // Paused shows play and blinks the time. A missing or unknown state name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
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

                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra(
                            "com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackName = intent.getStringExtra(
                        "com.ElraRia.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track, while a non-empty text is blanked
                // instead when the service is stopped and a real title is showing.
                if (newTrackName != null && newTrackName.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTrackName = "";
                    }
                } else {
                    newTrackName = getString(R.string.no_track);
                }

                setTrackTitle(newTrackName);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.ElraRia.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with files and playback
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads the playlist, the services
         * and the cache state through it.
         */
        Audio119270 activity;

        /**
         * Runs off the UI thread and returns whether any row's cache state changed. With the
         * service known it also marks the playing item; without it only the cached flags are
         * corrected. Both loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean needToRefreshDisplay = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The cached flag is kept only while downloads are allowed and the file exists.
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                boolean wifiAvailable = NetworkState.isWifi();
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist the empty item stands in as the
                    // current one, and the checks below also require isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = currentPlaylist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrackMatches = item.matches(currentItem);
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Cached but not usable, because downloads are not allowed or the
                                // file is gone: the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        needToRefreshDisplay = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not flagged: it is flagged when usable and
                                    // otherwise reset to NONE; either way the rows need redrawing.
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needToRefreshDisplay = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when on Wi-Fi, provided they are
                                // downloadable and not live.
                                if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !currentTrackMatches)) {
                                    // A playing or streaming mark left on an item that is not the
                                    // service's current track becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needToRefreshDisplay = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED; a
                            // stopped service leaves it untouched and flags no redraw for it.
                            if (isCurrentPlaylist && currentTrackMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                needToRefreshDisplay = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled, and items that are already consistent are skipped.
                    int numTracks = currentPlaylist.size();

                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needToRefreshDisplay = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return needToRefreshDisplay;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needToRefreshRecyclerAdapter = (Boolean) result;
            if (!isCancelled() && needToRefreshRecyclerAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
