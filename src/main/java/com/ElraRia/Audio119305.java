/*
 * An Android activity that shows one fixed playlist of audio tracks, drives a bound playback
 * service, and keeps the track list, seek bar, title and transport buttons in step with that
 * service. During creation it either builds the playlist straight from four resource arrays or,
 * when those tracks are expandable, asks a playlist-manager service to load a saved JSON copy or
 * expand it, then waits for that service's local broadcasts. onStart binds the audio and cache
 * services and registers three receivers, and onStop undoes all of it, so every use of
 * audioService, audioCacheService or the cached views checks for null first. Playback updates
 * return through AudioServiceReceiver, which only touches the controls while the service holds
 * this activity's playlist. Context-menu entries set tones through a chain of write-settings and
 * storage permission prompts, share a description, open a two-stage track-info dialog, and start,
 * cancel or delete downloads in the cache service.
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

import java.io.File;
import java.io.IOException;

public class Audio119305 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file returned by getPlayerPreferences. It holds the shuffle
     * and repeat modes under the keys "PLAYLIST_MODE" and "REPEAT_MODE", stored as enum names so
     * that loadSavedShuffleMode and loadSavedRepeatMode can turn them back into constants with
     * valueOf.
     */
    private static final String PREFS_NAME              = "com.ElraRia.AudioActivity";
    /**
     * Keys for the activity's own getPreferences file, which saveListState writes on every pause.
     * Only KEY_LIST_INDEX is read back, by restoreListScroll, to put the list at the row that was
     * first fully visible before.
     */
    private static final String KEY_PLAYER_STATE        = "playerState";
    private static final String KEY_CURRENT_TRACK       = "currentTrack";
    private static final String KEY_LIST_INDEX          = "listIndex";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. They let an open track-info
     * dialog, its text and scroll offset, a lookup still in progress and the last failed stream
     * URL survive the activity being re-created, for example on rotation.
     */
    private static final String SHOWING_TRACK_INFO_KEY  = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY  = "GettingTrackInfo";
    private static final String LASTBAD7HTML_KEY        = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY    = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY    = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY   = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY     = "TrackInfoYear";
    private static final String TRACK_INFO_CAST_KEY     = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY     = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY  = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT         = "StatusText";

    /**
     * Bundle keys for the refresh-menu flags. Restoring them keeps the refresh item and any
     * pending spinner in place after re-creation, even when onCreate skips its own playlist setup
     * because the manager is still loading.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY       = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY       = "PlaylistIsExpandable";

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_INFO is an indeterminate progress dialog whose preparation starts the
     * metadata lookup; once the lookup ends, that dialog is removed and DIALOG_TRACK_INFO is shown
     * with the results.
     */
    private static final int DIALOG_TRACK_INFO    = 2;
    private static final int DIALOG_GETTING_INFO  = 3;

    /**
     * Group ids for the per-track context menu. onCreateItemContextMenu puts the track's playlist
     * position in each entry's item id, and onContextItemSelected switches on the group id to
     * choose the action. The same switch also handles groups 11 to 19 for download and playback
     * actions, though those groups are not added in onCreateItemContextMenu.
     */
    protected static final int MENU_GROUP_ID_RINGTONE     = 1;
    protected static final int MENU_GROUP_ID_NOTIFICATION = 2;
    protected static final int MENU_GROUP_ID_ALARM        = 3;
    protected static final int MENU_GROUP_ID_SHARE        = 4;
    protected static final int MENU_GROUP_ID_TRACK_INFO   = 6;

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it with this
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Theme id used for the fallback share text; -1 means unresolved, and onCreate resolves it
     * through ThemeResolver before anything reads it.
     */
    int themeId          = -1;
    /**
     * The tone request waiting on a permission prompt: one of the PERMISSIONS_REQUEST_* codes and
     * the playlist position it applies to. Both are -1 when nothing is pending, and every path
     * that finishes or drops a request puts both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex   = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the Bundle, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Bound playback service. onServiceConnected sets it, and only onDestroy clears it, so after
     * onStop it may still refer to a service that is no longer bound.
     */
    private AudioService audioService;
    /**
     * True between the cache service connecting and onStop or a disconnect; onStart binds the
     * cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Used to register and unregister all three receivers; it must be set in onCreate before
     * onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistLoader playlistLoader;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It decides whether onStop saves the playlist to file and whether onRestart reloads or
     * re-expands it, and it is kept in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the service exist.
     * refreshPlaylistAdapter and onServiceConnected each clear it when they handle it, and an
     * autoPlayTrack value takes priority over it.
     */
    private boolean autoStartPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * shows the spinner and clears the flag. It is saved in the Bundle so a spinner requested
     * before re-creation still appears.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item from the options menu, or null before the menu is built or when the item
     * has been removed; showRefreshProgress sets the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * This activity's playlist. onServiceConnected may replace it with the service's own object
     * when both are the same playlist, and after that the activity and the service share one
     * instance.
     */
    private Playlist playlist;

    /**
     * Background reconciliation started when the cache service connects and cancelled in onStop,
     * so it does not keep working after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One toast reused by showToast, so repeated taps on shuffle or repeat change the text of a
     * single toast.
     */
    private Toast  toast                   = null;
    /**
     * Tint for active controls, and below it the tint for inactive ones. Both start at a built-in
     * constant until applyThemeColors replaces them.
     */
    private int    activeColor             = -536870913;
    private int    inactiveColor           = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int    toolbarColor;

    /**
     * Play and pause share one slot in the layout: updatePlayPauseButtons keeps exactly one of
     * them visible. Both are looked up lazily and cached here.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service connection details
    private boolean audioServiceBound      = false;
    /**
     * Set when a bind to the audio service has been requested, together with audioServiceBound
     * above. The two stop onStart from binding a second time while a connection is still on its
     * way; only onStop clears this flag.
     */
    private boolean audioServiceBinding    = false;
    /**
     * These flags gate the matching context-menu entries and their handling in
     * onContextItemSelected. showShareMenu decides whether the toolbar share action is kept.
     */
    private boolean showRingtoneOption     = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption        = true;
    private boolean showShareOption        = true;
    private boolean showShareMenu          = true;

    /**
     * Toggled by blinkTimer on each tick to flash the current time while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; task
     * callbacks use it to swap dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track position from the "AutoPlayTrack" launch extra, or -1. It is played once when both a
     * playlist and the service are ready, and then reset to -1 so it cannot fire again.
     */
    private int autoPlayTrack = -1;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Used to save and restore the first fully visible row of the track list.
     */
    protected LinearLayoutManager layoutManager;

    // Permissions
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE      = 1;
    /**
     * Request codes for the storage permission prompt, one for each tone kind. The same values
     * serve as pendingRequestType; startRingtoneAction and onRequestPermissionsResult map them to
     * the RingtoneManager types ringtone, notification and alarm.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM        = 3;

    /**
     * Builds share text for one item and wraps it in the listening_to string. For example, title
     * "Song", album "A", no artist and year "2001" gives "Song (A, 2001)", and a remote item also
     * gets " " plus its uri. An item with no title uses its uri alone, and a null item gives an
     * empty description inside the format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title  = item.title;
            if (title != null && title.length() > 0) {
                // We have a title to use as the base for the description
                boolean hasDetails = false;
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;
                // Any one non-empty detail is enough to add the parenthesised part; with none, the
                // description is the bare title.
                if (album  != null && album.length()  > 0) hasDetails = true;
                if (artist != null && artist.length() > 0) hasDetails = true;
                if (year   != null && year.length()   > 0) hasDetails = true;
                description = title;
                if (hasDetails) {
                    description += " (";
                    // needComma puts ", " only between parts that are present, so title "T" with
                    // only a year "1999" gives "T (1999)".
                    boolean needComma = false;
                    if (album != null && album.length() > 0) {
                        description += album;
                        needComma = true;
                    }
                    if (artist != null && artist.length() > 0) {
                        if (needComma) description += ", ";
                        description += artist;
                        needComma = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (needComma) description += ", ";
                        description += year;
                    }
                    description += ")";
                }
                // Remote items carry their uri after the details so the shared text points at the
                // source.
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            } else {
                // If we have a URL, put it in the description
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    description = item.uri;
                }
            }
        }

        String msg = getString(R.string.listening_to, description);
        return msg;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the string "material" to the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. Callers use it to hide the ringtone entry and to refuse
     * ringtones on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false; // Wifi only supports alarm and notification sounds
            }
        }
        return true;
    }

    /**
     * From API 23 (M), setting a system tone needs the user's write-settings grant, checked with
     * Settings.System.canWrite; older releases always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Second stage of setting a tone; type is a PERMISSIONS_REQUEST_* code, not a RingtoneManager
     * type. The request is recorded first, so whichever prompt follows can finish it through
     * onRequestPermissionsResult. With storage already granted, the item is handed on at once and
     * the record is cleared. Otherwise a rationale dialog or a direct system prompt uses type as
     * the request code.
     */
    private void startRingtoneAction(int type, int position) {
        pendingRequestType = type;
        pendingItemIndex   = position;
        // See if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // We have permission, so we can create the ringtone
            switch (type) {
            // Each request code picks the matching tone kind; for example code 2 becomes
            // RingtoneManager.TYPE_NOTIFICATION.
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The request was finished synchronously, so nothing stays pending.
            pendingRequestType = -1;
            pendingItemIndex   = -1;
        } else {
            // The rationale check is true after the user has denied the permission before, so a
            // confirmation dialog explains why it is needed before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType still holds type here, so the permission
                                    // result comes back with the same code and is routed to the
                                    // right tone kind.
                                    ActivityCompat.requestPermissions(Audio119305.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // "No" drops the pending request so a later permission result
                                    // cannot act on a stale position.
                                    pendingRequestType = -1;
                                    pendingItemIndex   = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside tap drops the
                                // request in the same way.
                                pendingRequestType = -1;
                                pendingItemIndex   = -1;
                            }
                        }
                );

            } else {
                // With no rationale needed, the system prompt is shown straight away with type as
                // its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file. maxAgeMs goes into
     * the max-age extra: onCreate passes 0 while track info is shown or being fetched, and one day
     * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent("com.ElraRia.Audio119305.PlaylistManager.action.LOAD",
                null, this, Audio119305_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119305_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Finishes a live-stream lookup. It clears the running task and the pending item, then on the
     * main thread replaces the progress dialog with the track-info dialog. When there is a song
     * title it is appended after two line separators, so item "Radio" and song "News" give
     * "Radio", a blank line, then "News". The statistics text holds five lines: status, listeners,
     * peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask    = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String delimiter = System.getProperty("line.separator");
                    // Always show at least the item's title.
                    String shoutcast = "";
                    // A null result, or one that is the same reference as DownloadResult.empty(),
                    // shows only the item's title with no statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online, zero as offline.
                        shoutcast  = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delimiter;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + delimiter;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + delimiter;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups do not fill artist, album or year, so they are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Looks the indicator up on every call and returns quietly if the layout lacks it. SHUFFLE
     * tints it with activeColor; SEQUENTIAL and any other mode reset the icon and tint it with
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = null;
        indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        int resId = R.drawable.ic_shuffle_black_24dp;
        switch (mode) {
        case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(resId));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            indicator.setImageDrawable(getResources().getDrawable(resId));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's, then saves it. The
     * local list is shuffled whenever the new mode is SHUFFLE. The service's list is shuffled only
     * when hasSameOrder says it differs from the local one, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            boolean reshuffle = (newMode == Playlist.ShuffleMode.SHUFFLE);
            if (playlist != null) {
                reshuffle = reshuffle && !servicePlaylist.hasSameOrder(playlist);
            }
            if (reshuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // The mode is saved to player preferences so getShuffleMode returns it on later calls and
        // in new instances; commit writes synchronously.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null here, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;

        int resId = R.drawable.ic_repeat_black_24dp;
        switch (mode) {
        case OFF:
            indicator.setImageDrawable(getResources().getDrawable(resId));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(resId));
            indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            indicator.setImageDrawable(getResources().getDrawable(resId));
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * The service gets the mode first, so it applies to playback even when there is no local
     * playlist. The mode is then copied to the playlist, shown on the indicator and saved to the
     * "REPEAT_MODE" preference for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Yes/no dialog. Both buttons share one click listener, which must tell them apart by the
     * which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing by back or an outside tap
     * calls onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClick)
                .setNegativeButton(android.R.string.no, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     **/
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service reports playing and holds this activity's playlist.
        // For example, while another playlist plays, this screen still shows play.
        boolean showStop = false;
        if (isPlaying) {
            if (isCurrentPlaylistPlaying()) {
                showStop = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise true only
     * if a file exists at the path the cache service gives for that name. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean isFileCached(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * True for a non-null URL different from lastBadUrl, the last stream that failed with a
     * connection or URL error; a null URL gives false.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage that is mounted read-only or missing makes tone
     * setting fail early.
     */
    private static boolean isExternalStorageMounted() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        }
        return writable;
    }

    /**
     * First stage of setting a tone when write-settings is not granted. The request is recorded,
     * and if the user agrees, the system write-settings screen for this package opens with request
     * code 50. onActivityResult then continues with startRingtoneAction if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestType = type;
        pendingItemIndex   = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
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
                            // Declining drops the recorded request, so a later result with code 50
                            // finds nothing pending.
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null text is ignored; otherwise the single stored toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // If we have a toast pending, just change the text
            if (toast == null) {
                toast = Toast.makeText(Audio119305.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the control tints. A themeColor of -1 means derive activeColor from the toolbar theme's
     * primary text colour; if the toolbar_theme attribute resolves to 0, activeColor keeps its
     * previous value. inactiveColor is the toolbar theme's secondary text colour computed from
     * activeColor, or equals activeColor when there is no toolbar theme.
     */
    private void applyThemeColors(int themeColor)  {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = themeColor;
            }
        } else {
            this.activeColor = themeColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        // Transport buttons and the time and title texts take the active tint.
        ImageView playImage = null;
        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = null;
        title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        playImage = (ImageView) findViewById(R.id.prev);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.next);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        playImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playImage != null) {
            playImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        playImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (playImage != null) {
            playImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(activeColor);
        }
    }

    /**
     * Last stage of setting a tone. Each check that fails shows a toast and stops: external
     * storage, playlist, valid index, not a live stream, and for ringtones only, telephony. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Ringtone files are written to external storage
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // A live stream has no file to save, so it cannot become a tone.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // A device without a phone radio can still take notification and alarm sounds;
                    // only the ringtone kind is refused.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio119305.this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cached after the first lookup, like currentTimeView below.
     */
    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a position through the service. The local index is set first, then the item is read
     * from the adapter, and a null item ends the call. The service gets this playlist with start
     * position 0 and auto-play off, and a play intent carrying the track index. If the service is
     * not bound yet, the same intent is used to bind, and onServiceConnected refreshes the
     * controls later.
     */
    private void playTrackAt(int position) {
        AudioItem playItem = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate, so it is non-null from then on.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playItem = (AudioItem) adapter.getItem(position);
        }
        if (playItem == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio119305.this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBarAndControls treat the title as
            // unset and replace it with the service's now-playing text for the new track.
            trackTitleView = null;

            // Make sure we are connected to the service
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    private TextView currentTimeView;

    /**
     * Looks up and caches the current-time view on first use; stopTitleBlink and the blink timer
     * also rely on this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop; a null field means that
     * receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView trackTitleView;
    /**
     * True while the track-info dialog is open. OK or cancel clears it; it is kept in the Bundle,
     * and onCreate then loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved with the activity state and restored
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. A null or empty value hides that section, heading and
     * divider line included.
     */
    String  trackInfoTitle,
    trackInfoAlbum,
    trackInfoArtist,
    trackInfoYear,
    trackInfoShoutcast,
    trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a non-null value after
     * re-creation means a lookup was cut short.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL that failed with a connection or URL error. isNewUrl checks it so that
     * stream is not looked up again, and it is kept in the Bundle; volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastBadUrl;

    protected RecyclerView recyclerView;

    /**
     * Handles the service's local broadcasts. Every action is ignored unless the service's
     * playlist is this activity's, so playback of another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // This isn't our playlist, so leave the controls alone
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant, since
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is loading: show its title and the pause button, stop any blinking,
                // and reset the progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // Playing refreshes the seek bar's maximum, position and once-a-second
                    // updater, then shows pause.
                    updateSeekBarAndControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                case Paused:
                    // While paused, the blink timer flashes the current time.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                case Stopped:
                    // onStop nulls seekBar, so a Stopped broadcast may have to find it again
                    // before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // If statusText is not "No track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Set it to blank
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Update display for playing/paused track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row updates the marker on the playing or paused track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position uses the same units as the seek bar maximum, which
                // updateSeekBarAndControls takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped, real text is blanked
                // instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text if playback has stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // If statusText is not "No track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Set it to blank
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is already on its
     * way, and binds the cache service if needed. It then registers the three receivers, but only
     * when their fields are null, so a receiver is never registered twice. The final refresh uses
     * whatever audioService holds now; onServiceConnected refreshes again once the binding
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            // Bind to the playback service to get status updates while audio is playing
            audioServiceBinding = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START",
                    null, Audio119305.this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, Audio119305.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Subscribe to "Playback state has changed" broadcasts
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
            // Subscribe to ringtone result broadcast
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listen for broadcasts sent by the playlist manager
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar, buttons and title for the current service state.
        updateSeekBarAndControls();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager reports a save already
     * running. The sync task is cancelled, both services are unbound, and all three receivers are
     * unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio119305_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Nulling seekBar also ends the seekBarUpdater loop, which only reposts itself while
        // seekBar is set.
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Also clears startProgressWhenReady, so no spinner comes back when the menu is rebuilt.
        hideRefreshProgress();
    }

    /**
     * Scrolls to the saved first-visible row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (NO_POSITION).
     * With a playlist it also stores the playback state name and current index, and commit writes
     * them synchronously. It runs from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == RecyclerView.NO_POSITION) {
                current = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, current);
                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * An invalid position gives an empty menu. Each entry carries the track position as its item
     * id. Track info needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A playlist from an expander with the same id string used in onCreate, plus the
     * current modes and owner class name, is set as the manager's current playlist before the
     * EXPAND intent is sent. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119305.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119305_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119305/playlist_44";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio119305_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119305_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119305_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119305_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119305_track_types);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119305_playlist.json");
        // The expanded list is saved to the same JSON file that startPlaylistLoad reads.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as item-click and context-menu
     * listener; later calls only swap its playlist. After restoring the scroll, a pending autoplay
     * runs only if the service is stopped, or paused on a different playlist. For example, with
     * the service paused on this playlist and autoPlayTrack 2, nothing plays and autoPlayTrack is
     * still reset to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this
                    , this, this, playlist
                    , R.layout.audio_list_row_audio119305
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            // With both a playlist and the service present, the first-track request is dropped
            // whether or not it played.
            autoStartPending = false;
        }
    }

    /**
     * Connection for the audio service. On connect it stores the service and refreshes the
     * controls, restarts the blink if this playlist is paused, and then syncs playlists. An empty
     * service gets this playlist; the same playlist means the activity adopts the service's
     * object; a different playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateSeekBarAndControls();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            boolean refreshPlaylist = false;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on, the activity and the service share one playlist object, so
                        // index and shuffle changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        refreshPlaylist = true;
                    }
                    if (refreshPlaylist) {
                        // Get the RecyclerView contents in sync with the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // autoPlayTrack beats autoStartPending; unlike refreshPlaylistAdapter, these
                    // plays do not check whether the service is idle.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false; // let autoPlayTrack override it
                    } else if (autoStartPending) {
                        playTrackAt(0);
                        autoStartPending = false;
                    }
                }
            }
            // The indicators read saved preferences first, so they show the stored modes even when
            // the service's playlist was adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it makes "audio_cache.dat" the current cache
     * file and passes this activity's own cache file name to mergeAndDeleteCache. It then starts a
     * CacheSyncTask to line up the cache records with the files on disk and with the playback
     * state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119305_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio119305.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Clears the bound flag and playlistLoader.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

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
     * Receives playlist-manager broadcasts. A loaded or expanded playlist replaces the local one,
     * keeps the saved modes, is handed to the service with its position kept, and is shown in the
     * list; a missing saved playlist leads to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist is replaced. It is true when the service has no
                // playlist or holds this one, and only then is the service switched to the new
                // list.
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    playlistWasPlaying =
                            audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(Audio119305.this.playlist);
                }
                // The saved modes are read before the swap and stamped onto the loaded list, so
                // the user's choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistNowLoaded = Audio119305_PlaylistManager.getCurrentPlaylist();
                if (playlistNowLoaded != null) {
                    playlist = playlistNowLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateAudioServicePlaylistFromPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list goes back through the manager into the JSON file.
                    savePlaylistToFile();
                    // playlistWasPlaying can only be true when audioService was non-null above.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        // After the swap, a paused session of this playlist blinks the time again.
                        if (isCurrentPlaylistPlaying()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();

            } else if ("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here; the expand
                // request already asked the manager to save.
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    playlistWasPlaying =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(Audio119305.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistNowLoaded = Audio119305_PlaylistManager.getCurrentPlaylist();
                if (playlistNowLoaded != null) {
                    playlist = playlistNowLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateAudioServicePlaylistFromPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Cancel the refresh progress
                hideRefreshProgress();

            } else if ("com.ElraRia.Audio119305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ElraRia.Audio119305.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by ending the refresh spinner.
                String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches with this one,
     * whether that playlist is playing, paused or stopped; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                )
        {
            isPlaying = true;
        }
        return isPlaying;
    }

    /**
     * Background pass over every playlist item that lines up cache records with the files on disk
     * and with the service's playback state. owner must be set before execute. It returns a
     * Boolean that is true when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119305 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            AudioService ownerAudioService = owner.audioService;
            boolean playlistNeedsRefreshed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // cachedFileFound below reflects only whether the file is on disk.
                boolean online = NetworkState.isDownloadAllowed();
                if (ownerAudioService != null) {
                    boolean isCurrentPlaylistPlaying = ownerPlaylist.isSamePlaylist(ownerAudioService.getPlaylist());
                    // When another playlist is active, the empty item stands in as the playing
                    // item.
                    AudioItem playingAudioItem = AudioItem.empty();
                    if (isCurrentPlaylistPlaying) {
                        playingAudioItem = ownerAudioService.getCurrentItem();
                    }
                    int count = ownerPlaylist.size();
                    // The loop ends early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentTrack = item.matches(playingAudioItem);
                            if (owner.audioCacheService.isItemDownloaded(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
                                // A pinned (cached) item keeps the flag only while its file
                                // exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // Pinned items stay pinned only while the downloaded file exists
                                    boolean cachedFileFound = owner.isFileCached(cacheItem.fileName);
                                    if (!cachedFileFound) {
                                        owner.audioCacheService.setItemCached(uriString, false);
                                        playlistNeedsRefreshed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileFound = owner.isFileCached(cacheItem.fileName);
                                    if (cachedFileFound) {
                                        owner.audioCacheService.setItemCached(uriString, true);
                                    } else {
                                        // Our downloaded file has been deleted
                                        // so reset it so it will be re-downloaded
                                        // later if desired
                                        owner.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    playlistNeedsRefreshed = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // QUEUED items are queued again when downloading is allowed, but
                                // only downloadable items that are not live streams.
                                if (online && itemStatus == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING
                                        || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylistPlaying || !isCurrentTrack))
                                {
                                    owner.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    playlistNeedsRefreshed = true;
                                }
                            }
                            // Make sure the cache view is in sync with the actual playback state
                            if (isCurrentPlaylistPlaying && isCurrentTrack) {
                                if (ownerAudioService.isPlaying()) {
                                    if (ownerAudioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistNeedsRefreshed = true;
                                } else if (ownerAudioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    playlistNeedsRefreshed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run and no playback states
                    // change.
                    int count = ownerPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (owner.audioCacheService.isItemDownloaded(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean cachedFileFound = owner.isFileCached(cacheItem.fileName);
                                    if (cachedFileFound) {
                                        // A pinned item with its file present needs no change, so
                                        // the refresh flag is not set.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemCached(uriString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cachedFileFound = owner.isFileCached(cacheItem.fileName);
                                    if (cachedFileFound) {
                                        owner.audioCacheService.setItemCached(uriString, true);
                                    } else {
                                        // Our downloaded file has been deleted
                                        // so reset it so it will be re-downloaded
                                        // later if desired
                                        owner.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistNeedsRefreshed = true;
                            }
                        }
                    }
                }
            } else if (ownerPlaylist != null) {
                // No audioCacheService
            }
            return playlistNeedsRefreshed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; it redraws only when not cancelled, something changed and
            // the list still exists.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Gives "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands newPlaylist to the service without losing its place. Callers assign newPlaylist to
     * playlist first, so the matches check compares the service's list with the new one. A service
     * list that isSamePlaylist does not match is a different playlist, and the service is left
     * untouched.
     */
    private void updateAudioServicePlaylistFromPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list already matches, the index search is skipped and only
                // the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current position in the fresh copy of the playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while the new list still holds the item
                    // being played at that index. Otherwise the item is looked up in the new list,
                    // first as an item and then by source URI. For example, index 3 on a reordered
                    // list is replaced by the item's new position.
                    if (trackIndex == -1 || !newPlaylist.isValidIndex(trackIndex)
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Not found by item, so find by URI
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that could not be found leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result;
        result = getString(R.string.Audio119305_activity_title);
        return result;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the screen, then restores dialog and flag state from the Bundle, then sets up the
        // playlist. When the manager is not already loading, an expandable playlist is loaded from
        // file, and a fixed one is built at once from resources. When a load is already running,
        // no new one starts: its broadcast will deliver the playlist.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119305_activity_title);

        // Inflates the music controls into the stub; View.NO_ID lets the inflated view keep the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists is routed to onClick; missing views are skipped.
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
        ImageButton playImage = null;
        playImage = (ImageButton) findViewById(R.id.prev);
        if (playImage != null) {
            playImage.setOnClickListener(this);
        }
        playImage = (ImageButton) findViewById(R.id.next);
        if (playImage != null) {
            playImage.setOnClickListener(this);
        }
        playImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playImage != null) {
            playImage.setOnClickListener(this);
        }
        playImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playImage != null) {
            playImage.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean gettingCurrentTrackInfo = false;
        // A non-null pending item means a lookup was in progress when the state was saved; it also
        // makes the playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo    = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadUrl          = savedInstanceState.getString(LASTBAD7HTML_KEY);
            pendingTrackItem    = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                gettingCurrentTrackInfo = true;
            }
            trackInfoTitle       = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum       = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist      = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear        = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast   = savedInstanceState.getString(TRACK_INFO_CAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY     = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText           = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before any service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction      = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable     = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // The launch extra is read only on first creation, so a re-created activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        if (!Audio119305_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119305_track_types,
                    R.array.Audio119305_track_files
                    );

            if (playlistExpandable) {
                // Show the reload menu item
                needRefreshAction = true;

                // Load the saved playlist; refresh it if it is more than a day old,
                // unless track info is being shown
                long expansionAge = 0;
                if (!showingTrackInfo && !gettingCurrentTrackInfo) {
                    expansionAge = 86400000L; // one day
                }
                startPlaylistLoad(expansionAge);
            } else {
                // A fixed playlist is built at once from the four resource arrays, with the saved
                // modes and the same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119305/playlist_44";
                expander = expander.fromResources(
                        this,
                        R.array.Audio119305_track_files,
                        R.array.Audio119305_track_titles,
                        R.array.Audio119305_track_descriptions,
                        R.array.Audio119305_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading. On a fresh start the expandable and refresh flags
            // are worked out again; after re-creation the Bundle already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119305_track_types,
                        R.array.Audio119305_track_files);
                needRefreshAction      = playlistExpandable;
            }
            // If the running job is an expansion, the spinner is shown, or deferred until the menu
            // exists.
            if (Audio119305_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up publisher ad layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        // The current screen rotation is recorded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come from the toolbar theme for now; onToolbarSwatchReady applies them again
        // with the swatch tint.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped, an expandable playlist is brought up to date from the
        // manager's saved status. EXPANDED expands again, SAVED reloads with a one-day maximum
        // age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // Get the status of the playlist file
            PlaylistStatus status = Audio119305_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload it, refreshing if it is more than a day old
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        // The scroll row and playback state are stored every time the activity leaves the
        // foreground.
        super.onPause();
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * Saves the playlist through the manager service. The playlist is set as the manager's current
     * one before the SAVE intent is started, so the service has it when the intent arrives.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ElraRia.Audio119305.PlaylistManager.action.SAVE",
                null, this, Audio119305_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119305_playlist.json");
        Audio119305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem     = null;
        audioService             = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog state, flags and title. The scroll offset is read live only while the
        // dialog is open; otherwise no offset is written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LASTBAD7HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // If we're currently showing the dialog, save the scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        // Might be null
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_CAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. The share item is forced into the toolbar with its icon, or
        // removed when showShareMenu is off. The refresh item is kept only for refreshable
        // playlists, and a spinner requested earlier is shown now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the refresh icon with a spinner. Before the menu exists it only sets
     * startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            // Trigger it when the menu gets created again
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the shuffle menu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update the repeat mode menu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Defaults to OFF when nothing is saved. valueOf throws for a name that is not a RepeatMode
     * constant, and null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeID = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeID);
        }
        return mode;
    }

    /**
     * Same as above for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeID = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeID);
        }
        return mode;
    }
    /**
     * Because the saved-mode loader returns OFF when nothing is saved, the playlist and service
     * fallbacks only apply if getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Saved preference first, then the playlist, then the service
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preference first, then the playlist, then the service
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * A named preferences file shared by every instance of this activity, unlike getPreferences
     * used by saveListState.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts at its
     * current index. Previous and next go through the service when it holds this playlist, and
     * otherwise only move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio119305.this, audioService.getClass());
                // Without a playlist, play starts at index 0.
                intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio119305.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio119305.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        Audio119305.this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the highlighted current track without starting playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio119305.this, audioService.getClass()));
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 marks entries that do not belong to a track, so they go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Each entry's item id is the track's playlist position, set in onCreateItemContextMenu.
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the lookup.
        if (groupId == MENU_GROUP_ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
        // Each tone kind first needs write-settings and then storage. Without write-settings, the
        // settings screen is requested, and onActivityResult continues to the storage step
        // afterwards.
        case MENU_GROUP_ID_RINGTONE:
            if (showRingtoneOption) {
                if (canWriteSettings()) {
                    startRingtoneAction(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, itemId);
                }
            }
            break;

        case MENU_GROUP_ID_NOTIFICATION:
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    startRingtoneAction(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                }
            }
            break;

        case MENU_GROUP_ID_ALARM:
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    startRingtoneAction(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                }
            }
            break;

        // Shares describeTrack's text as plain text; a missing playlist or item shows an error
        // toast instead.
        case MENU_GROUP_ID_SHARE:
            if (showShareOption) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String shareText = describeTrack(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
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

        // Download then play. A pending play intent for AudioService, carrying the track index,
        // playlist id, the manager's action prefix, the title and a pending playlist-load intent,
        // goes with the download request. The bound cache service takes it directly, or a DOWNLOAD
        // intent carries it when the service is not bound. Each PendingIntent gets its own request
        // code from IdGenerator, so one does not replace another.
        case 11: {
            // Download the track, then play it
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio119305_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio119305_PlaylistManager.createLoadIntent(this, "Audio119305_playlist.json");
                    playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

        // Download only, with no autoplay; live streams and items that are not downloadable are
        // skipped.
        case 12: {
            // Download the track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        }

        // Cancels a download; this needs the bound cache service.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }

        case 14:
        case 15:
            playTrackAt(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the item is the service's current track of this playlist.
        case 16:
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

        // Rewind. For the current track the service seeks to 0, and the stored position is reset
        // when the cache is bound. For another track only its stored position is reset, and only
        // with the cache bound; the list redraws when anything changed.
        case 18: {
            // Rewind the track to the start
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemPosition(playlist.getUri(itemId), 0);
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
        }

        // Deletes the downloaded file, through the bound cache service or otherwise with a DELETE
        // intent.
        case 19: {
            // Delete the downloaded file
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        }

        default:
            // Unknown groups go to the superclass and return its answer; every group handled above
            // returns true.
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                AudioItem currentItem;
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackName);
                }
                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Nothing playing yet
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio119305.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        // Saves the scroll row before expanding, so refreshPlaylistAdapter restores it once the
        // new list arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The shuffle entries leave handled false, so super.onOptionsItemSelected runs after them
        // too.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat entries act only when a playlist exists; otherwise they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        // This entry only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(Audio119305.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTintColor) {
        // A background of -1 means no swatch colour, so the controls keep their background. The
        // tint is passed on, and -1 there again means derive it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTintColor);
    }

    // Permissions
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the write-settings screen opened with code 50. If the grant now holds and a
        // request is pending, it continues to the storage-permission step; otherwise the request
        // is dropped.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    startRingtoneAction(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex   = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone kind, and the position comes from pendingItemIndex. An
        // empty grantResults, as when the prompt is interrupted, counts as not granted.
        switch (requestCode) {
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        // The pending request is cleared in every case, granted or not.
        pendingRequestType = -1;
        pendingItemIndex   = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine    != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText    != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine    != null) artistLine.setVisibility(View.GONE);
                    if (artistText    != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine    = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine    != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText    != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine    != null) albumLine.setVisibility(View.GONE);
                    if (albumText    != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine    = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine    != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText    != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine    != null) yearLine.setVisibility(View.GONE);
                    if (yearText    != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine    != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText    != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine    != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText    != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine    != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText    != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // an immediate scrollTo could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine    != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText    != null) descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        // Live streams go to Downloader by URL, unless isNewUrl is false, in which case
        // an empty result is shown. Assets go to AssetInfoTask and other items to
        // RemoteInfoTask.
        case DIALOG_GETTING_INFO:
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    if (isNewUrl(url)) {
                        pendingTrackItem = item;
                        // Success shows the stream's statistics; an error shows no dialog change
                        // here.
                        Downloader.DownloadListener handler = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_CONNECTION || code == Downloader.ERROR_URL) {
                                    lastBadUrl = url;
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can stop it.
                        Downloader metadataTask = new Downloader(handler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{url});
                    } else {
                        // A URL that failed before is not asked again; the dialog shows just the
                        // item's title and description.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Shared by the asset and remote lookups. A null result clears artist, album
                    // and year, and the progress dialog is then swapped for the track-info dialog.
                    TrackInfoListener handler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // Without tags (null) the artist, album and year are cleared.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoDescription = item.description;
                            showingTrackInfo = true;
                            trackInfoScrollY = 0;
                            removeDialog(DIALOG_GETTING_INFO);
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened by path, prefixed with the playlist folder when one is
                    // set; folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(handler);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // If the asset cannot be opened, the dialog still shows the item's
                            // title and description.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        // Show at least the item's title
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        trackInfoScrollY = 0;
                                        showDialog(DIALOG_TRACK_INFO);
                                        removeDialog(DIALOG_GETTING_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items other than assets and live streams are looked up by uri.
                        RemoteInfoTask fileTask = new RemoteInfoTask(handler);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, for example after a restore without one, the progress
                // dialog is removed and the user is told the track info could not be had.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                            Toast.makeText(Audio119305.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Finds the seek bar again on every call, which restores it after onStop. While the service
     * holds this playlist it enables seeking, sets the maximum, times and title, and starts the
     * once-a-second updater if playing. Otherwise every control is reset to the no_track state.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // If no status, or status has not been set
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the position is unknown and is shown as 0:00; the duration below
                    // follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // If we're playing, set the seekbar to update itself once a second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only for this playlist; programmatic
                // progress updates are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only actually move the track on the service
                        // if the user initiated the change
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // This playlist is not the one handled by the player service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Update display for playing/paused track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looked up in updateSeekBarAndControls and in the Stopped branch, and nulled in onStop; the
     * updater and the position handler skip their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Updates the seek bar and the current time once a second. It reposts itself only while the
     * service is playing and seekBar is set, so pausing, stopping or onStop ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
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
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs only when the time view is known. It forces the time visible, so a blink stopped on its
     * hidden phase does not leave the time blank.
     */
    private void stopTitleBlink() {
        // If the blink timer is currently running, stop it
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible while playback is
     * paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the player display name
     */
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so it can be saved and compared
        // later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

}
