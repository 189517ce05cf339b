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
 * Registered as its own click listener for the control buttons and passed three times to
 * PlaylistAdapter in refreshList, so row clicks arrive at onItemClick and row long-presses at
 * onCreateItemContextMenu.
 */
public class Audio119445 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned as the analytics activity type and lowercased by getEventName, which turns "Audio"
     * into "audio_event".
     */
    private static final String LOGTAG = "Audio";
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once, and the resolved id
     * only supplies the name used in share text when no track text is available.
     */
    int themeId = -1;
    /**
     * Set from a valid toolbar swatch and painted onto the music controls bar as its background.
     */
    private int toolbarColor;
    private static boolean firstRun = true;
    /**
     * Looked up lazily and cleared in onStop so a stale view is not kept across a stop;
     * updateSeekBar looks it up again on every call.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blink runnable and stopTitleBlink act on it only
     * once it has been found.
     */
    private TextView currentTimeView;

    /**
     * Handles background change broadcast messages sent by {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors AudioService broadcasts onto the controls. Every action is dropped unless
         * isPlayingThisPlaylist holds, which also needs a connected service, so broadcasts sent
         * before onServiceConnected are lost and updateSeekBar in the connection callback catches
         * the UI up instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure we're still playing this playlist
            if (!isPlayingThisPlaylist()) return;

            // The state name must be the exact name of a PlaybackState constant; valueOf throws
            // for a missing or unknown name.
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                int playerType = intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // updateSeekBar restarts the once-a-second position polling, which ends by
                    // itself when the service stops playing, so each new Playing state must start
                    // it again.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the blinker flashes the current time label; Playing,
                        // Stopped and Preparing all stop it and leave the label visible.
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is found again before the reset; if
                        // the layout has no seek bar the reset is skipped.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it is not already the no-track text, so
                        // the no-track text set when nothing is playing stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing counts as playing for the buttons, so pause is shown while the
                        // track loads, and the bar and time go back to zero for the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state;
                // trackList is set in onCreate and is not checked for null here.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Worked case: with the service stopped and the title showing "Song A", an
                // incoming "Song B" becomes an empty title; if the title shows the no-track text,
                // "Song B" is shown. A null or empty text always shows the no-track text.
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updateSeekBar
                // takes from getDuration, so it can be set directly as progress.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receiver for cache state change broadcast messages sent by AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles set ringtone broadcast messages sent by {@link SetRingtoneService}.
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
     * Receives the playlist manager's results. A load makes the file's list the shown one and
     * saves it back, a failed load starts an expansion from the resource arrays, an expansion
     * makes its list the shown one, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // reload is computed before the playlist field changes, so it compares the service's
            // list with the old field; it is also true when the service has no list at all, and
            // the service then takes the new list below.
            if ("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Did we reload a playlist that was already set as our playlist?
                boolean reload = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getRepeatMode and getShuffleMode read the saved preferences first, so the new
                // list takes the user's chosen modes rather than the ones it arrived with.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the new playlist if there is one
                Playlist newPlaylist = Audio119445_PlaylistManager.getLastPlaylist();
                // getLastPlaylist is the manager's shared hand-off slot; when it is empty the
                // current list, its rows and the service are left unchanged.
                if (newPlaylist != null) {
                    // Use new playlist
                    playlist = newPlaylist;
                    // By the time syncServiceWithList runs, the playlist field already points at
                    // the new list, so the matches check inside it compares the service's list
                    // with the new one.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with the audio service
                    syncServiceWithList(playlist);

                    // Update title list and indicators
                    refreshList();
                    // The indicators are refreshed from the saved modes, which are the ones just
                    // copied onto the list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; the expand request itself asks the manager to
                    // save after expanding.
                    savePlaylist();

                    // If we already reloaded the service's playlist update it
                    if (reload) {
                        // A service list that was this playlist, or that was empty, is swapped for
                        // the new object so the service and the UI share one instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the seekbar max, progress & playback time indicators accordingly
                    updateSeekBar();

                    // The blink restarts only when the service is paused on this list, matching
                    // what the Paused broadcast would do.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The expand request builds the list from the resource arrays through the manager
                // and starts the spinner; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Did we reload a playlist that was already set as our playlist?
                boolean reload = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same adoption as for a load, but without saving or refreshing the seek bar; the
                // spinner is stopped whether or not a new list was found, so an expansion that
                // yields nothing does not leave it running.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the expanded playlist if there is one
                Playlist newPlaylist = Audio119445_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    // Use new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with the audio service
                    syncServiceWithList(playlist);

                    // Update title list and indicators
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If we expanded the service's playlist update it
                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop refresh progress
                stopRefreshProgress();
            } else if ("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ElraRia.Audio119445.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name. Only ERROR_EXPANDING stops
                // the spinner; any other error status leaves the UI unchanged.
                String statusString = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Each receiver field is non-null exactly while registered: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private TextView totalTimeView;

    /**
     * At most one of the two buttons is visible at a time; updatePlayPauseButtons shows pause only
     * while this list is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from the saved preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of one still on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Both colours are replaced by applyThemeColors, which derives inactiveColor from activeColor;
     * until then both hold the same value.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set when the audio connection is made and cleared only in onDestroy, so between onStop's
     * unbind and the next connection it still refers to the last bound service.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart from issuing a second bind while one is pending; onStop resets
     * both flags together after unbinding, and playTrackAt may start a bind of its own when not
     * bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * cacheBound gates onStop's unbind; several context menu actions fall back to sending intents
     * to AudioCacheService when cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * True when the resource arrays describe a list that the playlist manager has to load or
     * expand; it is kept across recreation and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private boolean inBackground;

    /**
     * Runnable for updating {@link AudioService} progress
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. It reposts itself only while
            // isPlaying is true and a seek bar exists, so it ends by itself on pause or stop and
            // must be posted again by updateSeekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 means the service has none; the bar is given -1, which
                        // SeekBar clamps to its minimum, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Both time setters do nothing when the layout has no such view, so callers can use them
     * before the controls exist or without them.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Builds the share sentence for one item. The title is extended with the non-empty parts of
     * artist, album and year in brackets, a remote item adds its URI, and an item without a title
     * falls back to its URI alone; a null item gives the sentence with an empty title.
     */
    private String buildListeningText(AudioItem item) {
        // "Listening to <title> (<artist>, <album>, <year>) <url>"
        String what = "";
        String title = "";
        String url = "";
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with only a year it gives "Song (1999)"; with none of the three no
                // brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }
                // Remote items get their URI after a space, so the shared text carries a link;
                // local items share only the text.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                // Without a title, the URI is used alone, or nothing if the URI is null or empty.
                title = "";
                url = item.uri;
                if ((url != null) && url.length() > 0)
                    title = item.uri;
            }
        }
        // The listening_to resource formats the title into the sentence, so the result is never
        // null even when the title is empty.
        what = getString(R.string.listening_to, title);
        return what;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * These two carry a ringtone request across the write-settings screen and the permission
     * dialog. pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm,
     * pendingRequestType holds the row position, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid row index, a
     * non-null item, not a live stream, and for the ringtone type a phone radio. Each failure
     * shows its own toast; on success SetRingtoneService receives the item, the list's folder and
     * the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // A device without telephony cannot take a ringtone, but notification and
                        // alarm sounds still go through.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        // getSoundTypeName accepts only the three RingtoneManager types; every
                        // caller here passes one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only a reported
     * PHONE_TYPE_NONE hides the ringtone menu entry and blocks setAsRingtone's ringtone path.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes at once.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Stores the request, asks the user, and on yes opens the system write-settings page with
     * request code 50; onActivityResult then checks the grant again and continues with
     * requestStoragePermission. No or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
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
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Three paths: with storage permission already granted the sound is set at once and the
     * pending request cleared; when a rationale should be shown a confirm dialog comes first;
     * otherwise the system request is made directly. Both request paths finish in
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode when
                                        // the user taps yes; it still holds the code stored above
                                        // unless something cleared it in between.
                                        ActivityCompat.requestPermissions(Audio119445.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing, but the pending request is still cleared.
            switch (requestCode) {
                case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonOnClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, buttonOnClickListener)
                .setNegativeButton(android.R.string.no, buttonOnClickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Worked case: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        String eventName = LOGTAG;
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Connection to AudioService. On connect it catches the seek bar up, restarts the blink if
     * paused on this list, then reconciles lists: a non-empty service list that is the same
     * playlist replaces the shown one, an empty or missing service list is replaced by the shown
     * one, and a different non-empty list is left playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Every step below allows for audioService being null after the cast.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) blinkHelper.start();
            }

            // Sync with the audio service
            if ((playlist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if ((oldPlaylist != null) && (oldPlaylist.size() != 0)) {
                    // Taking the service's own object means later changes, such as shuffling or
                    // moving the current index, are seen by both sides at once.
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                } else {
                    // The service had nothing to play, so the shown list becomes its list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshList, this path plays the requested track whatever state the
                // service is in, then marks the request used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are updated even when no playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache file, merges the
     * per-activity cache file into it, and starts a CacheSyncTask that reconciles cache records
     * with the files on disk and the playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119445_cache.dat");
            // A new task is made for each connection, since an AsyncTask can be executed only
            // once; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119445.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // playlistLoader is dropped with the cache service.
            playlistLoader = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible; the Paused broadcast
     * and the connection callbacks start it, and stopTitleBlink stops it.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int vis = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink applies; starting false, the first run hides the label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing; it is
     * compared against the no-track text and kept in the saved instance state.
     */
    private String statusText;

    /**
     * The blinker is stopped only once the label has been found, and the label is made visible so
     * a stop during the hidden phase does not leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the bar, times, title and buttons from the service. With this list playing and a
     * track loaded, the bar takes the duration as its maximum and the current position, the labels
     * are formatted, polling starts if playing, and user drags seek. Otherwise the controls are
     * reset to no track.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call, so this also restores the field after onStop
        // cleared it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // getDuration returns -1 when it has none; the total label then shows 0:00.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when it is unknown or shows no
                    // track, so an error message set from a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Each call that finds the service playing posts another polling run.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; the fromUser check keeps progress set by
                // polling from seeking the service back to where it already is.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeking happens only while the service still plays this list; the label
                        // follows the drag whenever a service is connected.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null here, guaranteed by the branch condition.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service or another list: the bar is disabled so it cannot be dragged, and the
                // title shows the no-track text.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares by isSamePlaylist rather than identity, so a reloaded copy of the shown playlist
     * still counts as the one playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Worked case: isPlaying true but the service plays another list gives showPause false, so
        // play is shown.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context menu listener
     * and this screen's row layout, and afterwards only swaps its list. The saved scroll position
     * is restored each time.
     */
    private void refreshList() {
        if (trackList == null) return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119445));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // An auto-play request waits until both a list and a service exist; until then it stays
        // for the service connection to use.
        if ((playlist != null) && (audioService != null)) {
            // Auto-play fires only when the service is stopped, or when it is paused on a different
            // list. In every case the request is used up (-1 and false), whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    // Carries the play position and state of the service's playlist over to the given one
    // and hands it to the audio service
    void syncServiceWithList(Playlist newPlaylist) {
        // Does nothing without a service or a new list; with a service that has no list, the new
        // list is handed over as it is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service's list matches the shown one, its index is already right and
                // only the playback state is copied. When it is another playlist altogether, the
                // method returns and the service keeps playing its own list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The old play index is kept only while the new list holds the item the
                    // service is actually playing at that index. Otherwise the current
                    // item is looked up in the new list, first as an item and then by URL, so a
                    // reloaded list with rebuilt item objects still finds it.
                    int index = oldPlaylist.getCurrentIndex();
                    // Worked case: the service plays item X at index 3 of its old list; in the new
                    // list index 3 holds Y and X sits at 5, so indexOf finds 5, or indexOfUri does
                    // if X was rebuilt, and 5 becomes the current index.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still invalid, such as -1 when the item is gone, leaves the
                    // new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's state so the new list reports the same playback state as
                // the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every place in this class that hands a list to the service also resets startPosition to
            // 0 straight after. Keep the two steps together.
            audioService.startPosition = 0;
        }
    }

    /**
     * Cleared in onStop and in playTrackAt so the next setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The two mode keys live in the named file from getPrefs; LIST_INDEX_KEY lives in this
     * activity's own getPreferences file.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * A named private file, unlike getPreferences, whose file is tied to the activity class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the list, the service and then OFF only when no preferences object is
     * returned, because loadRepeatMode supplies OFF as the default whenever one is.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a RepeatMode constant; valueOf throws for an unknown
            // name.
            String modePref = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modePref);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule: the stored name must be a ShuffleMode constant.
            String modePref = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modePref);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        // Restore the list view scroll position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (listLayoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as for an empty list, is stored
            // as 0.
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            // Besides the scroll row, the list's playback state name and current index are written
            // under their own keys.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null)
                        editor.putString("playerState", playlist.playbackState.name());
                    if (playlist != null)
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    // commit writes synchronously on the calling thread, so the position is stored
                    // before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every row with the files on disk and, when the
     * audio service is known, with its playback. It returns whether any record changed, and
     * onPostExecute then redraws the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio119445 activity;

        /**
         * Runs on a background thread; playlist and audioService are copied once at the start,
         * while cacheService is read from the activity at each use.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            // Nothing is checked without a playlist and a cache service, and the result is then
            // false.
            if ((playlist != null) && (activity.cacheService != null)) {
                // Read once, so a network change during the loop does not affect the re-queue
                // decision.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, the empty item is compared instead; since
                    // isPlayingThisPlaylist is false, no row takes the current-item branch and
                    // leftover playing states are set to STOPPED.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();
                    CacheItem.CacheState cacheState;
                    CacheItem cacheItem;
                    String downloadUrl;
                    boolean isDownloaded;
                    for (int i = 0; i < size; i++) {
                        // Checked per row, so onStop's cancel ends the loop early; records changed
                        // so far stay changed.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        downloadUrl = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        // Only rows with a download record are reconciled; rows without one skip
                        // straight to the current-item step.
                        if (activity.cacheService.isItemDownloaded(downloadUrl)) {
                            cacheItem = activity.cacheService.getItem(downloadUrl);
                            // A cached flag whose file is gone is cleared; a DOWNLOADED record
                            // becomes cached when its file exists and goes back to NONE when it
                            // does not.
                            if (cacheItem.cached) {
                                // A file counts only with a non-empty name and an existing file at
                                // the path the cache service builds from it.
                                isDownloaded = (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (!isDownloaded) {
                                    activity.cacheService.setItemCached(downloadUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isDownloaded = (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (isDownloaded)
                                    activity.cacheService.setItemCached(downloadUrl, true);
                                else
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
                                // Either outcome changes the record, so the rows are always
                                // redrawn after a DOWNLOADED record.
                                changed = true;

                            }
                            cacheState = cacheItem.state;
                            // Queued downloads are requested again only when downloads are
                            // allowed, and only for downloadable items that are not live streams.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                // Re-queue it for download
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);

                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // A record left as PLAYING or STREAMING for a row that is not the
                                // service's current item of this list is set to STOPPED.
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    // It's set to be playing (but it's not) so
                                    // set it now to stopped.
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as it is otherwise.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            // Match the current item's state to the service's playback state
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PLAYING);
                                changed = true;

                            } else if (audioService.isPaused()) {
                                activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PAUSED);
                                changed = true;

                             }
                        }
                    }
                } else {
                    // Without an audio service only file checks run and no playback state is
                    // touched.
                    int size = playlist.size();
                    CacheItem cacheItem;
                    String downloadUrl;
                    boolean isDownloaded;
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        downloadUrl = item.uri;
                        if (activity.cacheService.isItemDownloaded(downloadUrl)) {
                            cacheItem = activity.cacheService.getItem(downloadUrl);
                            // Worked case: cached with its file present moves on unchanged; cached
                            // with the file gone is cleared and counted; DOWNLOADED becomes cached
                            // or NONE and is counted; any other state moves on unchanged.
                            if (cacheItem.cached) {
                                isDownloaded = (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (!isDownloaded)
                                    activity.cacheService.setItemCached(downloadUrl, false);
                                else
                                    continue;

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                isDownloaded = (activity.cacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                if (isDownloaded)
                                    activity.cacheService.setItemCached(downloadUrl, true);
                                else
                                    activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);

                            } else
                                continue;

                            changed = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows are redrawn only when the task finished uncancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list shown in the rows; replaced by playlist manager broadcasts and by the service
     * connection, and null until one of them or onCreate supplies it.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The file name passed to the manager for loading, saving and expanding.
     */
    private static final String PLAYLIST_NAME = "Audio119445_playlist.json";
    /**
     * True when a spinner was asked for while no refresh item existed; onCreateOptionsMenu then
     * starts it, and it is kept across recreation.
     */
    private boolean progressRunning;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, one per saved field;
     * LAST_BAD_HTML_KEY stores lastBadUrl.
     */
    private static final String GET_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * The refresh menu item, null until the menu is created and whenever the refresh action is
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set when the list is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Contents of the track info dialog, kept in fields so the dialog can be filled again after
     * recreation.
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
     * The dialog's inflated view; read when saving the description scroll position.
     */
    private View trackInfoView;
    /**
     * The row whose info is being fetched; saved as a parcelable across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask fetchTask;
    /**
     * Volatile, so a value written from a fetch callback is seen by later checks on the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Without a refresh item the spinner cannot be shown yet, so progressRunning records the
     * request; with an item present the spinner is shown at once and the flag stays false.
     */
    private void startRefreshProgress() {
        if (refreshItem != null)
            refreshItem.setActionView(new android.widget.ProgressBar(this));
        progressRunning = refreshItem == null;
    }

    /**
     * Clears the spinner and any remembered request for one.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        progressRunning = false;
    }

    /**
     * Worked case: with lastBadUrl "x", "y" gives true and "x" false; a null URL gives false, so
     * it is never fetched.
     */
    private boolean isDifferentFromLastUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Asks the manager to build the list from the resource arrays. An empty list with this
     * screen's id, modes and owner goes into the manager's hand-off slot first, then the service
     * is started with the array ids and file name and told to save afterwards. The result arrives
     * as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119445_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio119445/playlist_112";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio119445_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119445_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119445_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119445_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119445_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts after the request; onCreateOptionsMenu shows it later if the menu
        // does not exist yet.
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the named file, passing maxAgeMillis as its maximum age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms, which is 24
     * hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ElraRia.Audio119445.PlaylistManager.action.LOAD", null, this, Audio119445_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current list goes into the hand-off slot before the save request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119445.PlaylistManager.action.SAVE", null, this, Audio119445_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio119445_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_ID = 2;
    private static final int GET_TRACK_INFO_ID = 3;

    /**
     * Fills the dialog fields for a stream. With a result, the title gets the current song after a
     * blank line and the status lines are built from the result's counts; without one, only the
     * item title is used. Artist, album and year are always cleared, and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if ((result != null) && (result != DownloadResult.empty())) {
            String delim = System.getProperty("line.separator");
            // Worked case: item "Radio" with song "Track" gives "Radio", two line separators, then
            // "Track"; an empty song title leaves "Radio".
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + delim + delim + result.getSongTitle()
                    : item.title;
            // These stream lines hold online or offline status, current/unique listeners, peak, max
            // and bitrate, one per line.
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + delim
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners)
                    + delim
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + delim + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + delim + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog with its scroll at the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        fetchTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_ID);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Row to play on start, read from the launching intent only on a fresh create; -1 means none.
     * The service connection or refreshList uses it, whichever first has both a list and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive colour; SHUFFLE keeps the
     * icon and only takes the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Our list is reshuffled, and the service's list is reshuffled only when it is not matches
     * ours. This keeps one list from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Choosing shuffle calls shuffle again even when the mode was already SHUFFLE, so each
        // choice gives a new order. The mode is then stored with commit and the indicator updated.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcList = null;
        if (audioService != null)
            svcList = audioService.getPlaylist();
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !svcList.matches(playlist))
                    svcList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The stored name is what getShuffleMode, and through it onPrepareOptionsMenu, reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active colour with their own icons; OFF and any other mode
     * use the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated through its setter and the shown list directly; the mode is stored so
     * getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    /**
     * All start true; each gates its context menu entry and its handler, and the ringtone entry
     * also needs telephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Keeps the share action in the toolbar; when false it is removed from the menu.
     */
    private boolean showShareMenuItem = true;

    /**
     * Analytics name the screen by LOGTAG and by its activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return LOGTAG;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119445_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text colour is passed on either
     * way, and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Picks the active colour from the argument, or from the toolbar theme's primary text colour
     * when -1, then derives the inactive colour and tints the controls. Shuffle and repeat get the
     * inactive colour here; their mode tint comes from updateShuffleIndicator and
     * updateRepeatIndicator.
     */
    private void applyThemeColors(int activeColor) {
        // With -1 and no toolbar theme attribute, the previous activeColor is kept.
        if (activeColor == -1) {
            int iconColorStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (iconColorStyleResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconColorStyleResId));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme provides a secondary text
        // colour.
        this.inactiveColor = this.activeColor;
        int iconColorStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconColorStyleResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconColorStyleResId), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play); // ImageButton
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause); // ImageButton
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.activeColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(this.activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev); // ImageButton
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next); // ImageButton
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle); // ImageButton
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat); // ImageButton
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.activeColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Parent classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    /**
     * Sets up the controls and track list, restores the dialog and title state, reads the
     * auto-play request, then either requests the list from the playlist manager or builds it from
     * resources. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119445_activity_title);
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
        // from its own layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlLayout = controls.inflate();
            if (controlLayout == null)
                controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList must exist in the layout; it is used without null checks elsewhere. Fixed size
        // tells RecyclerView that item changes do not change its own size.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        // The theme is resolved only while themeId still holds -1.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // True when a track info dialog was showing or a fetch was pending before recreation; the
        // playlist load then passes 0 as the maximum age instead of 86400000.
        boolean gotTrackInfoState;
        if (savedInstanceState != null) {
            gotTrackInfoState = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gotTrackInfoState;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GET_TRACK_INFO_KEY);
            if (pendingItem != null)
                gotTrackInfoState = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The saved title is shown straight away, before any service state arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            gotTrackInfoState = false;
        }

        Intent intent = getIntent();
        // Only a fresh create reads the request, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending is reset on every create.
        autoPlayPending = false;

        // When the manager is not loading already, an expandable list is requested from it and any
        // other list is built at once from the resource arrays. When it is loading, its broadcast
        // will deliver the list, and only the flags and spinner are set here.
        if (!Audio119445_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119445_track_types,
                    R.array.Audio119445_track_files);
            if (playlistExpandable) {
                // Fetch the remote playlist
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gotTrackInfoState ? 86400000L : 0L);

            } else {
                // Built from the same four resource arrays the manager is given, with the saved
                // modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119445/playlist_112";
                builder = builder.fromResources(this,
                        R.array.Audio119445_track_files,
                        R.array.Audio119445_track_titles,
                        R.array.Audio119445_track_descriptions,
                        R.array.Audio119445_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A restored activity keeps its saved flags; a fresh one works them out from the
            // resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119445_track_types,
                        R.array.Audio119445_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown when an expansion is in progress; a plain load shows none.
            if (Audio119445_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again from onDelayedAdLoad.
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog fields, the pending fetch and the title so onCreate can restore them. The
     * description scroll offset is read only while the dialog shows; otherwise it is left out and
     * restored as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(GET_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Checks the sub-menu entries that match the saved modes; any repeat mode other than
     * ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    checkedItemId = R.id.shuffle_mode_off;
                item = sub.findItem(checkedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(checkedItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins the share action to the toolbar with its icon, or removes it. The refresh item is kept
     * only when needRefreshAction is set, and a spinner asked for before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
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
            if (progressRunning) startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Items handled here return true; the two shuffle cases leave changed false, so the item is
     * also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        boolean changed = false;
        switch (item.getItemId()) {
            // Only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            // The scroll row is saved first so refreshList can restore it when the expanded list
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;
            // Share text comes first from the service's now-playing text when it has a track, even
            // for another list, then from the shown list's current item, and finally from the
            // theme name.
            case R.id.share:
                text = "";
                // A remote current item adds its URI; the no-track text is never shared as a
                // title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        String url = currentItem.uri;
                        text += url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildListeningText(currentItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            ThemeResolver.getName(this, themeId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                changed = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Stops through an intent to the service, not a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                changed = true;
                break;
        }
        return changed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Makes the row current in the shown list, hands the list to the service and sends a play
     * intent with the index. The item comes from the adapter, so the index must be an adapter
     * position. When not bound, the same intent is used to bind, and the connection then refreshes
     * the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next title update to look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Routes control buttons to intents for the service or, when the service plays another list,
     * to local moves of the shown list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the shown list to the service, replacing any list it had, and starts
                // at the list's current index, or 0 without a list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int playIndex = 0;
                        if (playlist != null) playIndex = playlist.getCurrentIndex();
                        intent.putExtra("com.ElraRia.extra.TRACK_INDEX", playIndex);
                        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // With this list playing the service moves; otherwise only the shown list's
                    // current row moves and the rows are redrawn, without playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();

                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();

                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
                    // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm; the stored row position is used
     * because the callback carries none. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * After the write-settings page, a granted permission continues to the storage step if a
     * request is still pending; a refused one drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu item id carries the row position and the group id the action, as
     * onCreateItemContextMenu adds them. A position of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The user selected an option to perform on the menu item.
        // Get the info from the MenuItem.
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound: write settings first
                // where needed, then storage permission, then setAsRingtone.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings())
                            requestStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            requestStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            requestStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                // Shares the row's listening sentence, with the theme name as fallback for empty
                // text.
                case 4:
                    if (showShareOption) {
                        AudioItem audioItem;
                        String text = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildListeningText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            ThemeResolver.getName(this, themeId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // The progress dialog's onPrepareDialog starts the fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Downloads the row and plays it once the cache service finishes. The play intent
                // carries the index, playlist id, manager prefix, title and a pending intent that
                // reloads the saved list; it is wrapped in a pending intent handed to the cache
                // service, directly when the service is known or through a DOWNLOAD intent
                // otherwise.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each pending intent distinct, since the
                            // system returns an existing one whose request code and intent match.
                            int downloadRequestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The playback intent is handed to the download so playing starts once the file is cached
                            Intent intent = new Intent("com.ElraRia.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio119445_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                intent.putExtra("com.ElraRia.extra.TITLE", title);
                            Intent loadIntent = Audio119445_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
                            int loadIntentRequestId = IdGenerator.next();
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    loadIntentRequestId,
                                    loadIntent,
                                    0);
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent onDownloadFinishedIntent = PendingIntent.getService(this,
                                    downloadRequestId,
                                    intent,
                                    0);
                            if (onDownloadFinishedIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, onDownloadFinishedIntent);
                                } else {
                                    // Without a cache service the same request goes as a DOWNLOAD
                                    // intent with auto-play on and the pending intent attached.
                                    Intent startDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    startDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    startDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT",
                                            onDownloadFinishedIntent);
                                    startService(startDownloadIntent);
                                }
                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without playing, by direct call when the cache service is known or by
                // a DOWNLOAD intent with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent startDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                startDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startDownloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(startDownloadIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a cache service; otherwise nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play the row as a click would.
                case 14:
                case 15:
                    playTrackAt(position);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this row is the current item of the list the
                // service plays.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the row's position to the start: the service seeks to 0 if it plays this
                // row, and the cache's stored position is set to 0 when a cache service is known.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean serviceIsPlayingThisFile = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (serviceIsPlayingThisFile) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemPosition(playlist.getUri(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, directly when the cache service is known or by a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteDownloadIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteDownloadIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(deleteDownloadIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Adds the menu entries for one row with the row position as each entry's item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid row, the track info entry
     * needs an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneOption && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * TRACK_INFO builds the info dialog around a freshly inflated view and GET_TRACK_INFO a
     * cancellable progress dialog; their contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_ID:
                // Inflated at each creation, so trackInfoView belongs to the latest info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so a later
                            // save does not record it as showing.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case GET_TRACK_INFO_ID: {
                final ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next showDialog creates
                // it again; without a running fetch the dialog just closes.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_ID);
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
     * Runs on every showDialog. For the info dialog, each of artist, album, year, stream status
     * and description shows its heading, rule and text only when non-empty. For the progress
     * dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                // The heading, rule and text of a field are shown or hidden together.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post so it runs after the text has
                        // been laid out.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == GET_TRACK_INFO_ID) {
            // Start fetching the info of the selected track
            final AudioItem item = pendingItem;
            // A live stream gets its status from the stream URL, other items get tag info from an
            // asset or a remote file; without an item the dialog is closed with a toast.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live URL equal to lastBadUrl is not fetched again. Empty info is shown at
                    // once.
                    if (isDifferentFromLastUrl(item.uri))  {
                        // The fetch result is shown through showTrackInfo; an error shows the
                        // dialog with the title and description only.
                        pendingItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                    lastBadUrl = url;
                                }
                                showTrackInfo(item, DownloadResult.empty());
                            }

                            @Override
                            public void onDownloaded(DownloadResult result) {
                                 // A null result clears the fetch state without opening the info
                                 // dialog.
                                 if (result != null) {
                                     showTrackInfo(item, result);
                                 } else {
                                     fetchTask = null;
                                     pendingItem = null;
                                 }
                            }
                        };
                        // The task is kept in fetchTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        Downloader fetchHelper = new Downloader(listener);
                        fetchTask = fetchHelper;
                        fetchHelper.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }

                } else {    // else if we're a playlist item
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Found tags fill artist, album and year directly with no stream
                            // status; no tags show the title and description only.
                            if (trackInfo != null) {
                                fetchTask = null;
                                pendingItem = null;
                                removeDialog(GET_TRACK_INFO_ID);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_ID);
                            } else {
                                fetchTask = null;
                                pendingItem = null;
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        }
                    };
                    // Worked case: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an empty
                    // or null folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask fetchHelper = new AssetInfoTask(listener);
                        fetchTask = fetchHelper;
                        try {
                            String fileName = item.uri;
                            String baseFolder = playlist != null ? playlist.folder : null;
                            if ((baseFolder != null) && !"".equals(baseFolder))
                                fileName = baseFolder + "/" + fileName;
                            // A missing asset ends in IOException, and the empty info dialog is
                            // then posted.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            fetchHelper.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fetchTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {    // Else is remote
                        // Remote items are read from their URI.
                        RemoteInfoTask fetchHelper = new RemoteInfoTask(listener);
                        fetchTask = fetchHelper;
                        fetchHelper.execute(item.uri);
                    }
                }
            } else {
                // Nothing to fetch, so close the progress dialog
                if (mainHandler != null) {
                    // Posted to the main handler, so the removal runs after onPrepareDialog
                    // returns.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_ID);
                            Toast.makeText(Audio119445.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds both services, registers the three receivers and updates the controls; until the audio
     * connection arrives updateSeekBar shows no track.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind as a client to AudioService
        if (!serviceBound) {
            // The START intent binds the service with auto-create; the PLAYER_TYPE extra rides
            // along.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start where it is not bound; there is no
        // pending-bind flag for it.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio service state change broadcast messages from AudioService
        if (audioReceiver == null) {
            // Five audio actions, all handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElraRia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Register for file broadcast messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register for file broadcast messages from the playlist manager
        if (playlistReceiver == null) {
            // The five manager actions handled by PlaylistManagerReceiver, including
            // PLAYLIST_SAVED.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119445.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Shows the state known at this point; a fuller update follows from onServiceConnected.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved whenever the screen leaves the foreground.
        saveListPosition();
        inBackground = false;
    }

    /**
     * For an expandable list, the manager's last status decides: EXPANDED asks for a new
     * expansion, SAVED reloads the file with a maximum age of 86400000 ms, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus loadStatus = Audio119445_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio119445_PlaylistManager.isSaving(this))
            savePlaylist();
        // The sync task is cancelled before the cache service is unbound, since it uses that
        // service.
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
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and the blink and
        // spinner are stopped.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the pending item dropped.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;

        // The service reference is dropped here, after onStop has already unbound.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The running cache sync, or null when none runs.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Local, in-process broadcasts; all three receivers are registered on it.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
