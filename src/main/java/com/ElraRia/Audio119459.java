/*
 * Shows one fixed playlist as a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. On create, the playlist is built
 * straight from resource arrays, or Audio119459_PlaylistManager is asked to load or expand it.
 * PlaylistManagerReceiver then adopts the resulting playlist, hands it to the service and redraws
 * the list. onStart binds the audio and cache services and registers local broadcast receivers,
 * and onStop undoes each of these and saves the playlist file. Shuffle and repeat choices persist
 * in shared preferences, and they take precedence over the modes of any loaded playlist. Each
 * row's context menu offers track info dialogs, sharing, cache actions and setting the track as a
 * system sound, which passes through a chain of permission steps. CacheSyncTask reconciles cache
 * records with files on disk and with the playback state.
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

public class Audio119459 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in serviceConnection and cleared in onDestroy; almost every method
     * null-checks it because it stays null until the bind completes.
     */
    private AudioService audioService;
    /**
     * Null means not registered: onStart registers a receiver only while this is null, and onStop
     * unregisters it and sets it back to null. The other two receiver fields follow the same rule.
     */
    private AudioServiceReceiver audioStateReceiver;
    /**
     * True between cacheConnection's connect callback and onStop; it keeps onStart from binding
     * the cache service a second time.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop, so the background loop does
     * not outlive the binding it reads from.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for each new track info, saved in the
     * bundle, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. An empty or null value hides that row's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved in the bundle,
     * and a recreated activity that finds it loads the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it
     * through this reference.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. Being volatile, a write from
     * one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays need the playlist manager to expand them; this decides whether
     * onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once a playlist and the service are both present. onCreate sets it
     * to false, and refreshTrackList or onServiceConnected clear it after use.
     */
    private boolean playOnLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later. It is also saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh menu entry; when false, onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog should be showing; it survives recreation through the
     * bundle, and OK or cancel on the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After the audio service connects, it may become the service's own
     * instance, so changes through either reference are shared.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it in.
     */
    int themeId = -1;
    /**
     * Pending system-sound request, carried through rationale dialogs, the settings screen and the
     * permission callback: 1 ringtone, 2 notification, 3 alarm, and -1 for none.
     * permissionTrackIndex holds the row, with -1 for none.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Initial value only; applyThemeColors replaces both colors from the theme or from the toolbar
     * swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when serviceConnection connects; serviceBinding marks a bind already
     * requested, so onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are added and which selected actions are carried
     * out; showShareAction decides whether the share action stays in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: the blink runnable flips it on each tick.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation as read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once a playlist and the service are ready; -1 means none. It is read from the
     * launch intent on a fresh start only, and cleared after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService; on connect it reconciles the activity's playlist with the
     * one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder carries a reference to the service; if that reference has been cleared,
            // audioService stays null and the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isTraceEnabled();
            // A paused service on this playlist makes the time label blink, just as a Paused
            // broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list is adopted, so the activity
                // and the service share one instance with the service's current index and state. A
                // different non-empty list is left in place and ours is not handed over.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it takes the activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // A pending autoplay request wins over playOnLoad; each flag is consumed here so
                // refreshTrackList does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. The sync task starts here, because CacheSyncTask
     * reads owner.cacheService and would do nothing before this reference exists.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Same binder pattern as the audio service: the service instance is read through
            // serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119459_cache.dat");
            isCacheEnabled();
            cacheTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist, the
            // services and the helper through it.
            cacheTask.owner = Audio119459.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
            isCacheEnabled();
        }
    };

    // Blinks the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (labelVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Progress loop: updates the seek bar and the time label from the service's position, then
     * reposts itself one second later while the service is playing. The first stop in playback
     * ends the loop, and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                final int milliseconds = audioService.getPosition();
                // A position of -1 means the service reports none; the bar gets -1 and the label
                // shows 0:00.
                if (milliseconds != -1) {
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText(formatTime(milliseconds));
                } else {
                    seekBar.setProgress(milliseconds);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }
            isTraceEnabled();
        }
    };

    /**
     * Builds the text for the "listening to" line. With a title and any of artist, year or
     * album, the extras go in brackets: title "T", artist "A" and album "B" give "T (A, B)",
     * and year "C" alone gives "T (C)". A public uri is appended after a space. With no title
     * the uri alone is used, and with neither an empty string is wrapped.
     */
    private String describeItem(final AudioItem item)
    {
        // Stays empty when there is no item, or when the item has neither a title nor a uri.
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                // With only the album present the result is "T (B)"; the middle branch appends
                // nothing else.
                if (hasArtist || hasYear || hasAlbum) {
                    String itemInfo = title + " (";
                    if (hasArtist) {
                        itemInfo += artist;
                        if (hasYear) {
                            itemInfo += ", " + year;
                        }
                        if (hasAlbum) {
                            itemInfo += ", " + album;
                        }
                    } else if (!hasYear) {
                        if (hasAlbum) {
                            itemInfo += album;
                        }
                    } else {
                        itemInfo += year;
                        if (hasAlbum) {
                            itemInfo += ", " + album;
                        }
                    }
                    title = itemInfo + ")";
                }
                // The title is non-empty on this path, so a remote item always gets a single space
                // between the title and its uri, for example "T (A) u".
                if (item.isRemote()) {
                    itemDescription = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    itemDescription = title;
                }
            } else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    itemDescription = item.uri;
                }
            }
        }
        // The description becomes the format argument of R.string.listening_to, so callers get the
        // wrapped text even when the description is empty.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Final step of the system-sound chain. The type and row are stored first, so the rationale
     * dialog and onRequestPermissionsResult can finish the job later. With storage permission
     * already granted, the sound is set at once and the pending state is cleared.
     */
    private void requestStorageForRingtone(final int type, final int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If Android wants a rationale, the question is asked first and the permission request
            // is made only after a yes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored type is the request code, so onRequestPermissionsResult
                            // can map it back to the ringtone, notification or alarm type.
                            ActivityCompat.requestPermissions(Audio119459.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // No and every other button drop the pending request, as does
                            // cancelling the dialog.
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
                return;
            }
            // Direct request with the type as request code; the stored row index stays for
            // onRequestPermissionsResult to read.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Permission already held: types 1, 2 and 3 map to the RingtoneManager ringtone,
        // notification and alarm types, and other values do nothing.
        switch (type) {
        case 1:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the playlist file. The maximum age passed is 0 or
     * 86,400,000 ms (24 hours). The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.ElraRia.Audio119459.PlaylistManager.action.LOAD", null,
                this, Audio119459_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119459_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are blanked, so
     * onPrepareDialog hides those rows, and the statistics text is built from the download result.
     */
    private void setStreamTrackInfo(final AudioItem item, final DownloadResult result)
    {
        String shoutcastText;
        // A null result, or one identical to DownloadResult.empty(), counts as no metadata; the
        // title is then the item's own title and the statistics row is hidden.
        if ((result != null) && (result != DownloadResult.empty())) {
            final String spacer = System.getProperty("line.separator");
            // A current song title is placed after a blank line: item "Radio" with song "Song"
            // becomes "Radio", an empty line, then "Song". An empty song title leaves just the
            // item title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + spacer + spacer + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(spacer)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(spacer)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(spacer)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(spacer)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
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
     * Completion path for a live-stream fetch: clears the task state and, on the handler's thread,
     * swaps the progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem theItem, final DownloadResult result)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so that a later request
                    // builds it again and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    setStreamTrackInfo(theItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(theItem.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle button: inactive for SEQUENTIAL, active for SHUFFLE. The SHUFFLE case
     * keeps whatever drawable is already set, and the default branch resets both the drawable and
     * the color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleIcon = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (shuffleIcon == null) return;
        int color;
        switch (mode) {
        case SEQUENTIAL:
            {
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
            }
            break;
        case SHUFFLE:
            {
                color = activeColor;
            }
            break;
        default:
            {
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * icon, and stores the mode under PLAYLIST_MODE, where getEffectiveShuffleMode reads it back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both references point at one shared instance, it was already shuffled above and
            // hasSameOrder holds, so it is not shuffled a second time. A separate service list is
            // shuffled too; with no local playlist it is shuffled unconditionally.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an immediate getEffectiveShuffleMode, for
                // example from the next toggle, sees the new value.
                edit.commit();
            }
        }
        // Menu callers pass null and get no toast; the toolbar button passes a message.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat drawable and color: OFF uses the plain icon in the inactive color,
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses the plain icon; the last two take
     * the active color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView repeatIcon = ((ImageView)findViewById(R.id.indicator_repeat));
        if (repeatIcon == null) return;
        int color;
        switch (mode) {
        case OFF:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
            }
            break;
        case ONE_TRACK:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
            }
            break;
        case ALL_TRACKS:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
            }
            break;
        default:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, and stores it
     * under REPEAT_MODE for getEffectiveRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(final String question, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist; playback of another list shows play. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed switch; always on.
    private static boolean shouldRefreshOnPlay()
    {
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file at the path the
     * cache service gives for it.
     */
    private boolean isCachedFilePresent(final String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null uri is not new. While lastBadUrl is null, every non-null uri counts as new.
     */
    private boolean isNewUrl(final String url)
    {
        return (url != null) && !url.equals(lastBadUrl);
    }

    private static String formatTime(final int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * First step for system sounds when the app may not change system settings. A yes opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * checks again and continues into requestStorageForRingtone with the stored type and row.
     */
    private void requestWriteSettingsThenSet(final int type, final int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the track that is currently loaded there.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. With no service playlist, the new
        // one is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service list already matches the activity's current playlist, the new
                // list keeps its own index. If the service holds a different playlist, the method
                // returns and the service keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while the new list holds the item the
                    // service reports as current at that same index. Otherwise the current item is looked up in the
                    // new list, first by item, then by uri, and -1 if there is no current item.
                    // Example: the service is on "b.mp3" at index 5, and the reloaded list holds
                    // it at 3; index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's playback state, so the UI checks that read it
                // stay consistent after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Playback of the handed-over list starts from position 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use and then retargeted
     * with setText.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Fixed switch; always off.
    private static boolean isTraceEnabled()
    {
        return false;
    }

    /**
     * Derives the two control colors. -1 asks for the toolbar theme's primary text color, and if
     * the toolbar theme cannot be resolved activeColor is left as it was. inactiveColor is the
     * theme's secondary text color derived from activeColor, or activeColor itself when there is
     * no toolbar theme.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Transport buttons and time labels take the active color; the shuffle and repeat
        // indicators start inactive until updateShuffleIcon and updateRepeatIcon color them by
        // mode.
        final ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeColor);
        }
        final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }
        final ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream, and that telephony is present for ringtones. Each
     * failure shows its own toast. On success, SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony returns false only when a TelephonyManager exists and reports
                    // PHONE_TYPE_NONE. Only the ringtone type is refused then; notification and
                    // alarm sounds still go through.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up lazily, so calls made before the layout has it do nothing.
     */
    private void setTotalTimeText(final String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // Fixed switch; always on.
    private static boolean shouldShowNowPlayingText()
    {
        return true;
    }

    /**
     * Selects a row and starts it. The local index moves first, and the item is then taken from
     * the adapter; without an adapter item or a service, only the index changes. The service
     * receives the playlist and a play intent with TRACK_INDEX.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selectedItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // When not yet bound, the same intent is bound, and onServiceConnected refreshes the
            // UI once the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Fixed switch; always off.
    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * every caller shown passes one of the three constants.
     */
    private String getTypeLabel(final int ringtoneType)
    {
        int typeLabelResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabelResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabelResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabelResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabelResId);
    }

    private void setTrackTitleText(final String titleText)
    {
        // statusText keeps the last title even when the view is missing. updatePlaybackUi and the
        // receivers compare it with the no-track text, and it is saved across recreation.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ElraRia.Audio119459.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119459_PlaylistManager.class);
        // The manager receives the empty expander-built playlist through its static setCurrentPlaylist
        // before the service starts, so that order must be kept. The resource array ids tell it
        // where the track data lives.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio119459/playlist_126";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getEffectiveShuffleMode();
        playlistExpander.repeatMode = getEffectiveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio119459_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119459_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119459_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119459_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119459_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119459_playlist.json");
        // The manager is asked to write the expanded list to the playlist file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time, and scrolls
     * back to the saved row. It then honors a pending autoplay or playOnLoad request.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119459));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on some other
                // playlist, so a track already playing is not interrupted. The autoplay row is
                // consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request, return before playOnLoad is cleared.
                if (!playOnLoad) {
                    return;
                }
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                    playTrackAt(0);
                }
            }
            playOnLoad = false;
        }
    }

    /**
     * A file shared by name, holding the shuffle and repeat modes. The list position lives in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ElraRia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the local playlist, then the service, then OFF. loadSavedRepeatMode
     * already falls back to OFF when the key is absent, so the later sources matter only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode != null) return mode;
        if (playlist != null) return playlist.repeatMode;
        if (audioService != null) return audioService.getRepeatMode();
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode != null) return mode;
        if (playlist != null) return playlist.shuffleMode;
        if (audioService != null) return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        final SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        final SharedPreferences prefs = getPrefs();
        if (prefs == null) return null;
        // Same rule as the repeat mode: an unknown stored name throws, and a missing key gives
        // SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager == null) return;
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        // example on an empty list; 0 is stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        SharedPreferences preferences = getPreferences(0);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            // The playback state name and the current index are stored alongside the scroll row.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService == null ? false : (playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime
        // write-settings permission, so they pass.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // returns false.
        if (telephonyManager == null) return true;
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) return true;
        return false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, a progress bar replaces its icon. Otherwise refreshInProgress
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the progress view and any remembered request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the controls from the service. With no service, or one busy with another playlist,
     * the controls are disabled and reset to the no-track text. Otherwise the seek range, title,
     * times and buttons follow the service. The seek bar is looked up again on each call because
     * onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
        } else {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showStatusLabel();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                int seekMax;
                // Without a loaded track, only the bar is reset; the seek listener and buttons
                // below are still set up.
                if (audioService.hasTrack()) {
                    seekMax = audioService.getDuration();
                    seekBar.setMax(seekMax);
                    // seekMax briefly acts as a flag: 0 keeps the title already shown, and 1
                    // replaces it with the service's now-playing text. The title is replaced when
                    // the title view has not been looked up yet, when statusText is null, or when
                    // it equals the no-track text.
                    if (trackTitleView != null) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                seekMax = 0;
                            } else {
                                seekMax = 1;
                            }
                        } else {
                            seekMax = 1;
                        }
                    } else {
                        seekMax = 1;
                    }
                    if (seekMax != 0) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // seekMax is reused for the position and then the duration; -1 from either
                    // shows 0:00.
                    seekMax = audioService.getPosition();
                    String positionText;
                    if (seekMax != -1) {
                        seekBar.setProgress(seekMax);
                        positionText = TimeFormatter.format(seekMax);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    seekMax = audioService.getDuration();
                    if (seekMax != -1) {
                        positionText = TimeFormatter.format(seekMax);
                    } else {
                        positionText = "0:00";
                    }
                    setTotalTimeText(positionText);
                    // Starts the one-second progress loop; progressRunnable reposts itself while
                    // playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only drags by the user are sent to the service, and only when it is
                        // playing this playlist; the label follows the drag either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static field before the SAVE intent
     * starts, so the service reads the list being saved.
     */
    private void savePlaylistFile()
    {
        final Intent intent = new Intent("com.ElraRia.Audio119459.PlaylistManager.action.SAVE", null,
                this, Audio119459_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119459_playlist.json");
        Audio119459_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons follow the effective modes, so saved preferences win over the modes of the
     * playlist objects.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Stops blinking and leaves the label visible. Nothing happens until the label has been looked
     * up.
     */
    private void showStatusLabel()
    {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when row in RecyclerView is selected by user.
     */
    @Override
    public final void onItemClick(final int i) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (i < 0) return;
        playTrackAt(i);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id
     * selects the action, which onContextItemSelected decodes. Track info is offered only when the
     * row has an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        if (!(playlist.isValidIndex(position))) return;
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        if (showRingtoneMenu) {
            // The ringtone entry is offered only where hasTelephony is true, which matches the
            // refusal in setRingtoneFromItem.
            if (hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationMenu) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119459_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Return from the write-settings screen. If permission was granted, the stored request
        // goes on to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (permissionTrackIndex != -1) {
                        requestStorageForRingtone(permissionRequestCode, permissionTrackIndex);
                    }
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // Other request codes go to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View widget) {
        if (widget == null) return;
        switch (widget.getId()) {
            case R.id.play:
                {
                    if (audioService != null) {
                        // Play restarts the service on this playlist at its current index, or at
                        // index 0 without a playlist, from position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ElraRia.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case R.id.pause:
                {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case R.id.stop:
                {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case R.id.prev:
                {
                    // While the service plays this list, it moves the track. Otherwise only the
                    // local cursor moves and the list redraws, so the next play starts from there.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, not on
                    // the icon.
                    boolean isSequential = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                    if (isSequential) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode savedRepeatMode = getEffectiveRepeatMode();
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast
                    // at each step.
                    switch (savedRepeatMode) {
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id carries the track index and the group id selects the action; onCreateItemContextMenu
        // adds items that way. An id of -1 is passed to the superclass.
        int trackIndex = item.getItemId();
        // The item id is the row index. An id of -1 is passed to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
        // Track info: the item is stored and the progress dialog is shown; onPrepareDialog for
        // dialog 3 starts the fetch.
        case 6:
            {
                if (playlist != null)
                {
                    AudioItem theItem = playlist.getItem(trackIndex);
                    if (theItem != null)
                    {
                        pendingItem = theItem;
                        showDialog(3);
                    }
                }
            }
            break;
        case 1:
            {
                if (showRingtoneMenu) {
                    // System sounds first need write-settings permission, then storage permission;
                    // the row and the type travel in the permission fields between steps.
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
            }
            break;
        case 2:
            {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
            }
            break;
        case 3:
            {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
            }
            break;
        case 4:
            {
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // Falls back to the theme name wrapped in the same listening-to text
                            // when the description is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                            }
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
            }
            break;
        // Download then play. A play intent for AudioService carries the row, the playlist id, the
        // manager prefix and the title, plus a pending intent that loads this playlist's file. The
        // cache service fires it when the download is done.
        case 11:
            {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents with the same request code and an equal intent would be
                        // the same object, and one row's extras would overwrite another's.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.ElraRia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119459_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio119459_PlaylistManager.createLoadIntent(this,
                                "Audio119459_playlist.json");
                        playIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise an intent starts the cache service with the same uri and
                            // the autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        case 12:
            {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download without playing; only downloadable items that are not live streams
                    // qualify.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
        case 13:
            {
                // Cancelling needs the bound cache service; without it this action does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
        case 14:
        case 15:
            {
                playTrackAt(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
        case 16:
            {
                // Pause and stop act only when the row is the current item of the service's
                // playlist, so a stray menu entry cannot pause some other track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 17:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        case 18:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean positionChanged = false;
                    // Reset to the start. On the playing row, the service seeks to 0 and the
                    // cached position becomes 0; on any other row, only the cached position
                    // changes, and only with a bound cache service. The list redraws when
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                        }
                        positionChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
        case 19:
            {
                // Deletes the cached file, through the bound service or through a DELETE intent
                // that starts the cache service.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The superclass calls setContentView, so the views looked up below exist after this call.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119459_activity_title);
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout root
            // instead of taking the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflating the stub gives no view, the stub is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIcon = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        final ImageButton repeatIcon = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is resolved once; the share fallback text uses it.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay row is read only on a fresh launch, so recreation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        // If the manager is not already loading, a playlist that needs no expansion is built
        // directly from the resource arrays and shown. An expandable one is loaded from the file
        // instead.
        if (!(Audio119459_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119459_track_types, R.array.Audio119459_track_files);
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio119459/playlist_126";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio119459_track_files, R.array.Audio119459_track_titles,
                        R.array.Audio119459_track_descriptions, R.array.Audio119459_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            } else {
                needsRefresh = true;
                // An info dialog that was open or pending asks for a maximum age of 0; otherwise
                // 86,400,000 ms (24 hours) is used.
                long loadMaxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(loadMaxAgeMillis);
            }
        } else {
            // A load is already running, so only the flags are set. On recreation they came from
            // the bundle; the spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119459_track_types,
                        R.array.Audio119459_track_files);
            }
            if (Audio119459_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 picks the colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // later with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the progress dialog while info is fetched. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog theDialog;
        switch (id) {
            case 2:
                {
                    // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it
                    // each time the dialog is shown.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    theDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    // OK and cancel both clear showingTrackInfo, so a closed
                                    // dialog is not reopened after recreation.
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            }).create();
                }
                break;
            case 3:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface)
                        {
                            // Cancelling the wait stops the fetch and removes the dialog, so the
                            // next request starts a new task.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    theDialog = progressDialog;
                }
                break;
            default:
                theDialog = super.onCreateDialog(id);
                break;
        }
        return theDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, share is shown as an always-visible action with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        // The running info fetch is cancelled and the service reference dropped; the bindings
        // themselves are released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean result;
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;
        case R.id.repeat_mode_all:
            // The repeat menu entries work only with a playlist; otherwise the superclass gets the
            // item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
                break;
            }
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
                break;
            }
            result = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
                break;
            }
            result = false;
            break;
        case R.id.share:
            {
                String shareText = "";
                // Share text comes from the service when it has a track: the now-playing text,
                // unless it is empty or the no-track text, followed by the uri of a remote item.
                // Without one, the local current item is described.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0) && !(serviceText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ((serviceItem != null) && (serviceItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += serviceItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            result = true;
            break;
        case R.id.shuffle_mode_off:
            // The shuffle entries report false, so the superclass handler also runs after the mode
            // changes.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return (result || (super.onOptionsItemSelected(menuItem)));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs before they are shown. Dialog 2 gets its rows from the trackInfo fields;
     * dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            {
                // Filled only while showingTrackInfo holds and the view exists.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the no-title text.
                        if (trackInfoTitle != null) {
                            if (trackInfoTitle.length() > 0) {
                                title.setText(trackInfoTitle);
                            } else {
                                title.setText(getString(R.string.track_has_no_title));
                            }
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, statistics and description each follow one rule:
                    // heading, divider and text are visible when the value is non-empty, and GONE
                    // otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known and the saved offset can be
                                // reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            {
                final AudioItem theItem = pendingItem;
                if (theItem != null) {
                    // Live streams use the Downloader for stream metadata; other items read tags
                    // through AssetInfoTask or RemoteInfoTask.
                    if (theItem.type.isLiveStream()) {
                        // For live streams, a uri equal to lastBadUrl skips the network and shows
                        // the item's own fields at once. A fetch that returns null records the uri
                        // there, so the same stream is not retried on every request.
                        if (isNewUrl(theItem.uri)) {
                            pendingItem = theItem;
                            final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onError(final String url, final int code) {
                                    // The failure then arrives as a null result.
                                }

                                @Override
                                public void onDownloaded(final DownloadResult result) {
                                    // A null result records the uri in lastBadUrl and shows the
                                    // item's own fields through the empty result.
                                    if (result == null) {
                                        lastBadUrl = theItem.uri;
                                        showTrackInfo(theItem, DownloadResult.empty());
                                    } else {
                                        showTrackInfo(theItem, result);
                                    }
                                }
                            };
                            final Downloader task = new Downloader(listener);
                            infoTask = task;
                            task.execute(new String[] { theItem.uri });
                            return;
                        }
                        showTrackInfo(theItem, DownloadResult.empty());
                        return;
                    }
                    // Stored again so a recreation during the fetch still sees the pending item in
                    // the bundle.
                    pendingItem = theItem;
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The item's own title and description are the defaults.
                                        // Metadata replaces artist, album and year.
                                        trackInfoTitle = theItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = theItem.description;
                                        // Without metadata, the artist, album and year rows stay
                                        // empty and are hidden.
                                        if (trackInfo != null) {
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the app's assets under the playlist folder:
                    // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                    // uses the uri alone.
                    if (theItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            final String fileName = theItem.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String assetFilePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilePath) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        setStreamTrackInfo(theItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every item that is neither a live stream nor an asset is read by uri.
                    final RemoteInfoTask task = new RemoteInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] { theItem.uri });
                    return;
                }
                // No pending item, for example after the fetch was cancelled: the progress dialog
                // is removed and a toast explains the failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio119459.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeOption != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeOption.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                MenuItem shuffleItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);
        if (repeatModeOption != null) {
            final SubMenu repeatModeSubMenu = repeatModeOption.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                MenuItem repeatItem;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the system-sound types stored by requestStorageForRingtone;
        // on a grant, the stored row is set as that sound.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later permission result cannot
        // reuse a stale row.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists only: a manager status of EXPANDED expands again, and SAVED
        // reloads the file with a maximum age of 24 hours.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119459_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set just before a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the reads in onCreate.
        if ((pendingItem != null)) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // not written and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service unless a bind is active or pending; serviceConnection finishes
        // the setup when the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Binds the cache service; its connection callback starts CacheSyncTask.
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioStateReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
                // app's process arrive.
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from whatever the service reference holds now; the connection
        // callback draws them again once bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved on each stop unless the manager is busy, which avoids overlapping
        // a running load or expansion.
        if (playlistExpandable && !Audio119459_PlaylistManager.isBusy(this)) {
            savePlaylistFile();
        }
        // The sync task is cancelled before the cache service is unbound, so it stops reading a
        // service the activity no longer holds.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are cleared so the next start looks them up again; the label is left
        // visible and the spinner stopped.
        trackTitleView = null;
        seekBar = null;
        showStatusLabel();
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor)
    {
        // A primary color of -1 leaves the control bar background unchanged; the accent color is
        // applied either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: adopts loaded or expanded playlists, triggers
     * expansion when no file could be loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // either no playlist or the same one as the activity.
                final boolean isCurrent = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio119459_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The effective modes, preferences first, override whatever the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list, with its modes applied, is written back to the file.
                    savePlaylistFile();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshOnPlay();
                    updatePlaybackUi();
                    isTraceEnabled();
                    // A paused service on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isCurrent = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio119459_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }
            // In effect this matches only the ERROR action. The status extra must hold a
            // PlaylistStatus name, since valueOf throws on any other text.
            if (!"com.ElraRia.Audio119459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElraRia.Audio119459.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Tracks the audio service's broadcasts. Every action is ignored unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState constant name; valueOf throws on any
                // other text and on null.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showStatusLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showStatusLabel();
                        // Stopped clears the title line unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    break;
                case Playing:
                    {
                        shouldRefreshOnPlay();
                        // Playing redraws everything, which also restarts the one-second progress
                        // loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusLabel();
                    }
                    break;
                case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isTraceEnabled();
                return;
            }
            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track. While the service is stopped and a title other
                // than no-track is displayed, the line is blanked.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            // Only ERROR is handled here; its message replaces the title line.
            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with files on disk and
     * with the playback state. It returns true when any record changed, so onPostExecute redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio119459 owner;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean result = false;
            // Nothing runs without a playlist or a bound cache service; the result stays false.
            if ((playlist != null) && (owner.cacheService != null)) {
                final boolean downloadable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Items of a playlist that is not the current one are compared against an
                    // empty item.
                    final AudioItem playingItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    final int numItems = playlist.size();
                    // The cancel flag is checked before each item, so cancel from onStop ends the
                    // loop early.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        final boolean isPlayingItem = item.matches(playingItem);
                        if (owner.cacheService.isItemDownloaded(uri)) {
                            final CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A record flagged downloaded loses the flag when its file is gone.
                                if (!owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setItemCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setItemCached(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when NetworkState allows it, and
                            // only downloadable items that are not live streams. A download
                            // started here does not set the result flag.
                            if (downloadable && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrent || !isPlayingItem)) {
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the record
                        // untouched.
                        if (isCurrent && isPlayingItem) {
                            CacheItem.CacheState playState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setItemStatus(uri, playState);
                            result = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    final int numItems = playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        final String uri = item.uri;
                        if (owner.cacheService.isItemDownloaded(uri)) {
                            final CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setItemCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (owner.isCachedFilePresent(cacheItem.fileName)) {
                                    owner.cacheService.setItemCached(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The Boolean returned by doInBackground is unboxed, and a cancelled task does not
            // redraw.
            Boolean dataUpdated = (Boolean)result;
            if (!isCancelled() && dataUpdated && (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
