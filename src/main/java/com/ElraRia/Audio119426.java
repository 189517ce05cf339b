/*
 * Drives an audio playlist screen. It builds or loads a playlist of tracks from resource arrays,
 * shows it in a RecyclerView, sends play, pause, stop, next and previous requests to a bound
 * AudioService as intents, and reads the service's state back through local broadcasts. Two
 * services are bound in onStart and unbound in onStop: AudioService for playback and
 * AudioCacheService for downloaded copies; once the cache binds, a background task reconciles each
 * item's cache state with the files on disk and with what is playing. Loading, expanding and
 * saving the playlist go through the playlist manager service, whose broadcasts replace the local
 * playlist and push it to the audio service when both hold the same list. Shuffle and repeat modes
 * are kept in shared preferences and read from there before any playlist or service value, while
 * item context menus set ringtones after permission checks, share, show track info through two
 * managed dialogs, and download, delete or rewind cached items.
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

/**
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's
 * item-click and context-menu listener, so taps and long presses on the RecyclerView rows arrive
 * in onItemClick and onCreateItemContextMenu below.
 */
public class Audio119426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background reconciliation of cache states, created each time the cache service connects and
     * cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set only by audioConnection when the bind completes and cleared only in onDestroy; most
     * methods test it for null because buttons, menus and broadcasts can arrive before the bind
     * finishes.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection binds; while it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Each of these receivers is created and registered in onStart only while its field is null,
     * and unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistLoader playlistLoader;
    /**
     * The list the adapter shows. It can be replaced by the manager's loaded or expanded list, or
     * by the service's own copy when the service already plays the same list, and it is handed to
     * the service before any play request.
     */
    private Playlist playlist;

    /**
     * Flipped by the blinker on each tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * When set, the next chance to play with a bound service starts track 0; onCreate sets it
     * false, and refreshList and audioConnection clear it again once they have used it.
     */
    private boolean needsRefresh;

    private LocalBroadcastManager broadcastManager;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; while it is null a
     * requested spinner is remembered in progressActive instead of shown.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily by the setters that use them; titleView and seekBar are
     * also cleared in onStop, and titleView by playTrack, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * True between the cache service connecting and either onServiceDisconnected or onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * True while the track info dialog is on screen; it is saved and restored across recreation
     * together with the track info fields that fill the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text for the info dialog, copied into its view by onPrepareDialog; a null or empty value
     * hides that section's heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and applied
     * after the dialog text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved in onSaveInstanceState and restored in
     * onCreate, where its presence makes the playlist load ask for a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose info request failed with a URL or connection error; a live stream with
     * this exact URI skips the network fetch and shows its own data at once.
     */
    volatile String lastBadUrl;
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once and the share text
     * uses it for the app name.
     */
    int themeId = -1;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation to restore the title, and
     * the state handlers compare it with the no-track string to tell a real title apart.
     */
    private String statusText;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * shows the spinner once it finds the item.
     */
    private boolean progressActive;
    private boolean retainingConfig;
    /**
     * Whether the refresh menu item is kept; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that the playlist manager must expand; only
     * such playlists are loaded from, saved to and reloaded from the JSON file.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Both colors are overwritten by applyToolbarColors before any control is tinted with them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int swatchColor;
    /**
     * bindRequested keeps onStart from binding a second time while a bind is pending, and
     * serviceBound is set once the connection arrives; onStop resets both after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Feature switches for the item menu: with a switch false its entry is not added by
     * onCreateItemContextMenu and its handler in onContextItemSelected exits early;
     * shareActionEnabled governs the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The ringtone request waiting on permissions: the type (1 ringtone, 2 notification, 3 alarm)
     * and the row index, both -1 when nothing is pending. They survive the rationale dialog, the
     * settings screen and the permission prompt, and each of those outcomes resets them.
     */
    private int pendingItemIndex = -1;
    private int pendingType = -1;

    /**
     * Shared by all instances; isParentReachable asks it with a fixed style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    /**
     * On connect, points the cache service at its current cache file, merges this screen's older
     * cache file into it, and starts CacheSyncTask. The task reads cacheService through the
     * activity, so it is created only after the field is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service;
            // get() yields the service object itself.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119426_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119426.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; onStop reads it to decide whether to unbind.
            cacheBound = false;
            // Pending request is cancelled
            playlistLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the local
     * one, a playlist with no saved copy triggers an expansion, and an expand error stops the
     * refresh spinner. The action strings must match those registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist has been loaded from storage.
                // Is the audio service playing this playlist?
                boolean sameScope = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist field is replaced, because getRepeatMode
                // and getShuffleMode fall back to the current playlist; the user's modes then
                // carry over onto the new list.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager passes its result through a static current playlist rather than
                // through the intent; a null result leaves the screen as it was.
                Playlist newPlaylist = Audio119426_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update audioService's copy, if service is there
                    updateAudioServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved again straight away, which also publishes it
                    // as the manager's current playlist.
                    savePlaylist();

                    // sameScope was worked out against the old playlist, so a service that was
                    // playing that list, or had no list at all, is switched to the new copy with
                    // its start position reset to 0.
                    if (sameScope) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // If it's just been paused, start the blinker.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this list makes the time flash, the same as when the
                        // Paused broadcast arrives.
                        if (blinker != null) blinker.start();
                    }
                }
                return;
            }
            // Falls back to expanding from the resource arrays, which ends in PLAYLIST_EXPANDED or
            // ERROR.
            if ("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not an error.  Means playlist was not saved in storage,
                // so we should regenerate it.
                expandPlaylist();
                return;
            }

            // Handled like PLAYLIST_LOADED except that nothing is saved here, since the expand
            // request itself asks the manager to save afterwards, and the spinner is hidden even
            // when no playlist came back.
            if ("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the audio service playing this playlist?
                boolean sameScope = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio119426_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Update audioService's copy, if service is there
                    updateAudioServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameScope) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }
            // Saving needs no change on screen.
            if ("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.ElraRia.Audio119426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored; a name that is not a PlaylistStatus constant
                // makes valueOf throw IllegalArgumentException.
                String s = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the progress indicator
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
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
    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays the same
     * playlist this screen shows; broadcasts about another list are dropped before the action is
     * even checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only process action if it applies to this playlist
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or on any
                // other name.
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();

                        // A real title left over from playback is cleared on stop, while the
                        // no-track text stays; with no status text at all the title is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Shows the pause button and the service's now-playing text at once, before
                    // audio starts, and resets the position to the start.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // updateControls reads the new duration and position from the service and
                    // starts the once-a-second progress updates.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;

                    // A pause shows the play button and starts the blinker, so the current time
                    // flashes until playback changes again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows of the list.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) a.notifyDataSetChanged();
            }

            else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar's maximum is the service's duration, set in updateControls, so
                    // this position uses the same unit and maps straight onto the bar.
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set title
                String text = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped and a real
                // title is shown, the new text is blanked instead, matching the Stopped handler
                // above.
                boolean noText = text == null || text.length() == 0;
                if (noText) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            } else if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged, and TRACK_CHANGED needs no handling here.
                String message = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }


    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Named preferences file, so shuffle and repeat modes are shared by every screen that opens
     * the same name, unlike getPreferences used for the list scroll, which is keyed to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows exactly one of play or pause: pause only when playing is requested and the service
     * plays this playlist, so a service busy with another list leaves the play button visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean actuallyPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the back key
     * or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener
                                   cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the request first, because the permission callback arrives later and needs the type
     * and index. When storage access is already granted the sound is set at once; otherwise the
     * type doubles as the permission request code that onRequestPermissionsResult switches on.
     */
    private void checkStoragePermission(int type, int index) {
        // Do we need to request permission first?
        pendingType = type;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // once the user accepts it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingType when the
                                        // button is pressed, so it is the type stored when this
                                        // dialog was shown.
                                        ActivityCompat.requestPermissions(Audio119426.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    // No or any other button drops the pending request.
                                    default:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }


                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission.
            switch (type) {
                // For example type 2 with index 5 sets item 5 as the notification sound; any other
                // type sets nothing but still clears the pending request.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Changing system sounds needs write-settings access, which is granted only on a system
     * settings screen. The reply comes back to onActivityResult under REQUEST_WRITE_SETTINGS,
     * which then continues with the storage check using the stored type and index.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingType = type;
        pendingItemIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named in this URI.
                                intent.setData(Uri.parse("package:com.ElraRia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }


                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other value throws, so
     * callers pass only the three types used by the permission flow.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

    }

    /**
     * Builds share text: the title, then in parentheses the non-empty album, artist and year
     * separated by commas. For example title Song, artist Band and year 1999 with no album give
     * Song (Band, 1999); with none of the three, only the title. Remote items add their URI after
     * a space, and an item without a title uses its URI alone. The result always passes through
     * the listening_to string, even when the description is empty.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else s = title;

                // The space is added only when text came before, so the URI is not led by a blank.
                if (item.isRemote())
                    s += (s.length() > 0 ? " " : "") + item.uri;
            } else {
                // Without a title the URI is used as it is, and with no URI either the description
                // stays empty.
                String text = item.uri;
                if (text != null && text.length() > 0)
                    s = item.uri;
            }
        }


        return getString(R.string.listening_to, s);
    }


    /**
     * Updates both the local playlist and the service's copy, then stores the mode name under
     * PLAYLIST_MODE. Turning shuffle on reshuffles the local list, and reshuffles the service's
     * list only when it has an order different from the local one or there is no local list, so a
     * shared object or an equally ordered copy is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update local playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update audioService's copy, if service is there
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        // The local name declared above hides the field; this.playlist below is the screen's list
        // and playlist is the service's.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes at once on this thread, and from then on getShuffleMode returns this mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the service's mode through its setter and the local playlist's field directly, then
     * stores the name under REPEAT_MODE. Menu choices pass no toast and the repeat button passes
     * one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update service and playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored preference wins whenever the preferences file can be opened, and it defaults to
     * OFF, so the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode modeFromPref = loadRepeatPref();
        if (modeFromPref != null)
            return modeFromPref;

        if (playlist != null)
            return playlist.repeatMode;

        if (audioService != null)
            return audioService.getRepeatMode();

        return Playlist.RepeatMode.OFF;

    }

    /**
     * Same order as getRepeatMode: the stored preference, defaulting to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode modeFromPref = loadShufflePref();
        if (modeFromPref != null)
            return modeFromPref;

        if (playlist != null)
            return playlist.shuffleMode;

        if (audioService != null)
            return audioService.getShuffleMode();

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return null;
    }

    /**
     * True for a non-null URL other than the last failing one; a null URL counts as not worth
     * fetching.
     */
    private boolean differsFromLastUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        } else return false;
    }

    /**
     * A color of -1 means use the toolbar theme's primary text color, and primaryColor stays as it
     * was when the theme attribute is missing. The accent starts equal to the primary and becomes
     * the theme's secondary text color when the toolbar theme exists. Transport buttons and time
     * texts take the primary color, the shuffle and repeat indicators the accent.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            // Get the theme's primary color
            color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (color != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, color));
            }
        }

        // Default accent color to same as primary color
        accentColor = primaryColor;

        // See if theme has an particular color for icons
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Get the accent color to highlight selected mode
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Each view is looked up and tinted only if present, since the controls layout may not
        // contain every one of them.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.next);
        if (img != null) img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);


        // Shuffle and repeat buttons are drawn with the accent color
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);

    }

    /**
     * Shuffle on is highlighted in the primary color; sequential and any other mode get the
     * shuffle icon in the accent. The SHUFFLE case keeps whatever drawable is already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            // Update the Shuffle button so it reflects the current Shuffle mode
            // Highlight shuffle button if enabled using primary color.  Otherwise use accent color
            switch (mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only by color, primary for ALL_TRACKS and accent for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            // Update the Repeat button so it reflects the current Repeat mode
            // Highlight repeat button if enabled using primary color.  Otherwise use accent color
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll. With a bound service it may start playback: a pending autoPlayTrack plays
     * when the service is stopped, or paused on a different list, so a list already paused here is
     * not restarted; the index is consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Create, add and show the adapter if not already done.
        if (recyclerView.getAdapter() == null) {

            // The activity is passed three times: as context, as row click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // For example an AutoPlayTrack extra of 3 with the service stopped plays item 3 and
            // resets autoPlayTrack to -1, so a later refresh does not play it again.
            if (autoPlayTrack >= 0) {
                // If service is currently playing the playlist, don't restart it!
                boolean sameScope = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameScope)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request nothing starts unless needsRefresh is set; when the
                // playlist or service is missing the flag stays set for the next chance.
                if (!needsRefresh) {
                    return;
                }
                // Start at top of list
                boolean sameScope = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameScope)) {
                    playTrack(0);
                }
            }
            needsRefresh = false;
        }
    }

    /**
     * Publishes a playlist built with this screen's id, modes and owner class as the manager's
     * current playlist, then asks the manager to fill it from the four track resource arrays and
     * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119426.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio119426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119426/playlist_82";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119426_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids rather than the arrays themselves and reads them on
        // its side.
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119426_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119426_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119426_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119426_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119426_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Marks the position current in the local list, then fetches the item through the adapter;
     * with no adapter or no item at that position nothing more happens. With a service, the list
     * is handed over, auto-play is turned off and a play intent carrying TRACK_INDEX starts the
     * track. If the service is not yet bound, it is bound with that same intent.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter a = (PlaylistAdapter) adapter;
            item = (AudioItem) a.getItem(position);
        }
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            activityIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
            startService(activityIntent);

            // Cleared so the next title update looks the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(activityIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }



    /**
     * Asks the manager to load the saved JSON playlist. maxAgeMillis bounds how old the save may
     * be: 24 × 60 × 60 × 1000 gives 86,400,000, one day, and 0 is passed when track info was open
     * or being fetched. Replies come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ElraRia.Audio119426.PlaylistManager.action.LOAD", null,
                this, Audio119426_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119426_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }



    /**
     * Refreshes the seek bar and current time once, then reposts itself a second later only while
     * the service is playing, so the updates end on their own after a pause or stop. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }

        }
    };





    /**
     * Can be called from task callbacks, so all its work is posted to the main handler. It closes
     * the progress dialog, fills the info fields from the stream result and opens the info dialog;
     * a null or empty result leaves only the title and description. For streams the artist, album
     * and year are always blanked.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(ALERT_DIALOG_PROGRESS);
                String s = "";
                if (result != null && result != DownloadResult.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // The server's current song goes two line breaks below the item title; any
                    // non-zero status is shown as online, followed by listener counts, peak,
                    // maximum and bitrate, one per line.
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                    } else trackInfoTitle = item.title;

                    // server status
                    s = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                }
                // The server details go into the shoutcast section, which onPrepareDialog hides
                // when this text is empty.
                trackInfoShoutcast = s;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(ALERT_DIALOG_TRACK_INFO);

                differsFromLastUrl(item.uri);
            }
        });
    }

    /**
     * Stops the blinker and forces the time view visible, so a blink stopped mid-cycle does not
     * leave the time hidden.
     */
    private void showTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, and that the item is
     * not a live stream, with a toast for each failure. Devices without telephony can set
     * notification and alarm sounds but not ringtones. The work itself goes to SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Can't set live streams as ringtones, notifications, or alarms
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);

                    }
                } else {
                    Toast.makeText(Audio119426.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else Toast.makeText(Audio119426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Ids of the two managed dialogs, created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    static final int ALERT_DIALOG_TRACK_INFO = 2;
    static final int ALERT_DIALOG_PROGRESS = 3;


    /**
     * Keeps the share item as an always-shown icon or removes it, and keeps the refresh item only
     * when a refresh action is needed; a spinner requested before the menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // A spinner request made before the menu existed is applied now that the item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * result false sends the item on to the superclass. Shuffle choices return false even after
     * being handled, and repeat choices do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {

            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio119426.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // Set the shuffle mode to Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                // Set the shuffle mode to Sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else result = false;
                break;
            // The scroll index is saved first, because refreshList restores it once the expanded
            // list arrives.
            case R.id.refresh:
                // Get current scroll index
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // Stop the playing media.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // Prefers the service's now-playing text, adding the stream URI for remote items;
            // without a service track it describes the local current item, and with nothing at all
            // it shares the app name. For example now-playing Song on a remote item gives the
            // listening_to text with Song, a space, then the item's URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // If no text, use app name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. A service with no list simply
     * takes it; a service list matching the screen's field only has its playback state copied
     * over. Otherwise a list of another identity is left alone, and one of the same identity keeps
     * the service's current item, found by index, then by object, then by URI.
     */
    private void updateAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the same current item if it exists in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the new list holds the item the
                    // service reports as current at that index. Otherwise the item is looked up in the new list,
                    // first by object and then by URI. It ends as -1 when not found or when
                    // nothing is current.
                    if (currentIndex == -1 || !newPlaylist.isValidIndex(currentIndex) || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // For example, if the service is on item 4 and the new list holds that
                        // item at 6, index 4 fails the check, indexOf returns 6 and 6 becomes
                        // current in the new list.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // If not found by object, find it by URI.
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If current item still exists in the new playlist, keep it as current
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before replacing the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Update the service with the changes
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the message shown instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The cache service maps the stored file name to a path, and the file must exist there; with
     * no cache service or an empty name the answer is false.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in this activity's own preferences; restoreListScroll reads back
     * only the row.
     */
    private void saveListScroll() {
        if (layoutManager != null) {

            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == -1) first = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // Store the player state using the name of the enum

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
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollTo = preferences.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(scrollTo);
        }
    }

    /**
     * True only with both a service and a playlist, and when the playlist reports it is the same
     * as the service's list, which may itself be null.
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;

        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(servicePlaylist);

    }

    /**
     * Looks the seek bar up again on each call; without one nothing changes. While the service
     * plays this list it enables seeking, sets the maximum to the duration, fills both time texts
     * and starts the progress updater if playing. Otherwise everything is disabled and zeroed, the
     * no-track title shows and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or it is
                    // the no-track text, so a message already shown stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String s;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags seek, and only while the
                // service is still on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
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
            showTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; consumed by refreshList or
     * by the service connection, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the controls are refreshed, then the playlists are reconciled: an empty or
     * missing service list receives the screen's list, and a service already on the same list has
     * its copy adopted by the screen and the adapter, so both use one object. A pending auto-play
     * track, or track 0 when a refresh is due, then plays.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();

            // If it's just been paused, start the blinker.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service is given the list without starting playback, so connecting alone
                // does not play anything.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service is playing this playlist, use the service's copy

                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // From here the screen and the service share one Playlist object, so mode
                        // and index changes made on one are seen by the other.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An auto-play request takes priority and clears needsRefresh, so track 0 is not
                // started afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes the transport and mode buttons. Play hands the screen's list to the service and
     * starts its current index, or 0 with no list; pause and stop go straight to the service. Prev
     * and next go to the service only when it plays this list, and otherwise move the local
     * selection and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {

            // Without a bound service the play button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                activityIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                activityIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                startService(activityIntent);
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

            // isPlayingCurrentPlaylist ensures audioService is not null before it is used here.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio119426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Advance to the next playable item
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) a.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio119426.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between the two modes and announces the new one in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggle shuffle mode
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // For example a tap while ONE_TRACK is set switches to ALL_TRACKS with the
            // repeating-all toast; a tap on ALL_TRACKS turns repeat off.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycle repeat mode Off -> Single -> All -> Off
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


    /**
     * Runs before every showing of a managed dialog. For the info dialog it copies the stored
     * fields into the inflated view, hiding each section whose text is empty. For the progress
     * dialog it starts the fetch for pendingItem: live streams ask the stream server, asset files
     * are read from the app's assets, and other items go through RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ALERT_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the no-title string instead.
                if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the new description text has been
                        // laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

            }
        } else if (id == ALERT_DIALOG_PROGRESS) {
            // Start the task that gets the info for the requested track
            final AudioItem item = pendingItem;
            // Every branch below either starts a task that later opens the info dialog or opens it
            // directly.
            if (item != null) {
                // Live streams get their info from the stream server
                if (item.type.isLiveStream()) {
                    // A fetch starts only when the URI is non-null and differs from lastBadUrl.
                    // Otherwise the dialog opens at once with the item's own data.
                    if (differsFromLastUrl(item.uri)) {
                        pendingItem = item;

                        Downloader streamInfoTask = new Downloader(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // An unreachable server (-1) or a malformed URL (-3) is kept, so
                                // that stream is not asked again.
                                if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                    lastBadUrl = url;
                                }
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // A known-bad or null URI opens the info dialog at once with only the
                        // title and description.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Clearing the request first keeps a finished fetch from being saved
                            // and restarted. Without tags (null) the artist, album and year are
                            // cleared.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(ALERT_DIALOG_PROGRESS);

                            trackInfoTitle = item.title;
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(ALERT_DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are read through a file descriptor from the app's assets; any other
                    // non-stream item is fetched by its URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String result = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset files are relative to the playlist's folder
                            String targetPath = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + result :
                                    result;
                            // openFd throws IOException when the asset cannot be opened, and the
                            // catch then shows the info with the item's own data instead.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(targetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                            return;
                        }
                    } else {
                        // The remote task reads the item's URI and reports through the same
                        // listener as the asset task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }

                }
            } else {
                // No track info request, so stop the progress indicator
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A progress dialog with nothing to fetch closes itself and tells the
                        // user.
                        removeDialog(ALERT_DIALOG_PROGRESS);
                        Toast.makeText(Audio119426.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
        }
    }


    /**
     * Builds each managed dialog once; the info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its fields. Closing the info dialog by button or by cancel
     * clears showingTrackInfo, so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == ALERT_DIALOG_TRACK_INFO) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                    })
                    .create();

        } else if (id == ALERT_DIALOG_PROGRESS) {
            // Cancelling the spinner cancels the running fetch and forgets the pending item, so
            // nothing is saved for a later restart.
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Stop the download task
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(ALERT_DIALOG_PROGRESS);
                    }
                }
            });
            dialog = pd;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    /**
     * Marks that a configuration change is under way; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Replaces the refresh icon with a progress bar, or, when the menu is not built yet, sets
     * progressActive so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        // If the menu item isn't there yet, show the progress once it's created
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any spinner still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressActive = false;
    }

    /**
     * Each tick flips the current-time view, making the time flash while paused; showTitleBlink
     * stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Distinct from the permission request codes 1 to 3, which arrive in
     * onRequestPermissionsResult instead.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Paints the controls bar with the swatch unless it is -1, then recolors the controls from the
     * primary color, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout temp = (LinearLayout) findViewById(R.id.music_controls);
            if (temp != null) {
                temp.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(primary);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the current shuffle and repeat
     * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {

            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Before Android 6.0 (API 23) the permission comes with installation, so the answer is true;
     * from then on the user must allow it on the settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Back from the write-settings screen: with the permission now granted and a request still
     * pending, the flow continues with the storage check; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1)
                    checkStoragePermission(pendingType, pendingItemIndex);
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type set by checkStoragePermission, so 1, 2 and 3 map to
     * ringtone, notification and alarm. A denied or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the ringtone
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set notification sound
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the alarm sound
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared only after the switch, because the cases above read
        // pendingItemIndex; it is cleared for every code, including those passed to the
        // superclass.
        pendingType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119426_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with a fixed style name whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Sets up the controls and list, restores saved state, then decides how to get the playlist.
     * When the manager is already busy only the refresh flags and spinner are restored; an
     * expandable playlist is loaded from its saved file; otherwise the playlist is built from the
     * resource arrays at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119426_activity_title);

        // The controls are inflated into the stub's place; if inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the layout, so later findViewById calls find the
            // controls themselves.
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain this list; later calls use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio119426.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set earlier is kept.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore values
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written by onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running when the state was saved forces the playlist load below to
            // use a maximum age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) hadTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Refresh action values
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The launch extras are read only on a fresh start, so a recreated activity does not
        // auto-play the same track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;
        // While the manager is already loading or expanding, no new request is sent and the
        // playlist is left to the manager's pending reply.
        if (!Audio119426_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119426_track_types, R.array.Audio119426_track_files);
            // An expandable playlist also gets the refresh menu action.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load saved playlist, update playlist if the saved one
                // was last updated more than 1 day ago.
                startPlaylistLoad(showingTrackInfo || hadTrackInfo ? 0L : (24L * 60L * 60L * 1000L));

            } else {
                // Otherwise generate playlist now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119426/playlist_82";
                // The expander is filled from the same four resource arrays the manager would use.
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio119426_track_files,
                        R.array.Audio119426_track_titles,
                        R.array.Audio119426_track_descriptions,
                        R.array.Audio119426_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();

                // No service is bound yet at this point, so refreshList only sets up the adapter
                // and scroll; playback choices wait for audioConnection.
                refreshList();
            }
        } else {

            // After recreation the flags were already restored from the saved state, so they are
            // worked out again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119426_track_types, R.array.Audio119426_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Update the refresh indicator, based on PlaylistManager
            if (Audio119426_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyToolbarColors use the theme's colors until a swatch arrives.
        applyToolbarColors(-1);
    }
    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what the info dialogs need, the refresh flags and the title, under the keys onCreate
     * reads back. The scroll offset is read from the live dialog only while it is showing;
     * otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If a track is in the process of getting info when the app was stopped, restore it
        // when the activity is restored.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);

        // Save the track info values
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Only an open dialog's view holds a current scroll offset.
        if (showingTrackInfo && trackInfoView != null) {

            // Save scroll position
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Save the Start Progress flag (so we will show when the menu item is created)
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * and registers the three local receivers only when their fields are null, so a repeated start
     * does not register twice. updateControls then shows the state known so far, before any bind
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);

            // Just use default player type -- need an intent for binding service
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is true only after a connection arrives, so this bind is repeated on every
        // start until it does.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver handles; an action not added here
        // never reaches it.
        if (audioReceiver == null) {
            // Start listening for broadcasts from AudioService.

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

        if (ringtoneReceiver == null) {
            // Start listening for broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // Start listening for broadcasts from the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElraRia.Audio119426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElraRia.Audio119426.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateControls();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again. Hiding the spinner also clears progressActive.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119426_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound, so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }


        // No longer need to handle broadcasts when activity not visible.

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

        titleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    /**
     * Hands the screen's playlist to the manager through its static slot and asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ElraRia.Audio119426.PlaylistManager.action.SAVE", null,
                this, Audio119426_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119426_playlist.json");
        Audio119426_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The scroll position is saved on every pause, so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable playlist: the manager's last status decides the refresh. A
     * finished expansion is run again, and a saved playlist is loaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Audio119426_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }


    /**
     * Cancels any info fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        // Kill task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    // Synchronizes the cache states of the playlist's items with the cache service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist, services
         * and list view through it.
         */
        Audio119426 activity;

        /**
         * Walks the playlist on a worker thread until cancelled. For items the cache knows, a
         * cached entry whose file is gone is marked uncached, and a DOWNLOADED entry not yet
         * marked cached becomes cached if its file exists, or NONE if not. With the audio service
         * it also starts QUEUED downloads when allowed, moves stale PLAYING or STREAMING entries
         * to STOPPED, and stamps the service's current item as PLAYING, STREAMING or PAUSED.
         * Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            boolean adapterChanged = false;
            String uri;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // With no playlist or no cache service there is nothing to reconcile, and false is
            // returned.
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return adapterChanged;
            }

            // Read once, so the whole pass uses the same answer.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            AudioCacheService cacheService = activity.cacheService;

            // The service reference is read once at the start, so the pass uses the same service
            // throughout.
            if (audioService != null) {
                boolean isCurrentScope = playlist.isSamePlaylist(audioService.getPlaylist());
                // For another list, AudioItem.empty() is used as the current item so that no row
                // matches it.
                AudioItem currentItem = isCurrentScope ? audioService.getCurrentItem() : AudioItem.empty();

                boolean isCurrentItem;
                CacheItem.CacheState state;

                int count = playlist.size();

                // The loop checks for cancellation on each item, so onStop's cancel ends the pass
                // early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    uri = item.uri;
                    // Note if it's the currently playing item
                    isCurrentItem = item.matches(currentItem);

                    // Update the cache information for the item
                    if (cacheService.isItemDownloaded(uri)) {
                        // isItemDownloaded returned true, so the cache is expected to hold an
                        // entry for this URI.
                        CacheItem cacheItem = cacheService.getItem(uri);

                        // Make sure we still have the file
                        if (cacheItem.cached) {
                            // A valid entry is marked invalid unless its local file exists.
                            if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                cacheService.setItemCached(uri, false);
                                adapterChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (activity.isCachedFileAvailable(cacheItem.fileName))
                                cacheService.setItemCached(uri, true);
                            else
                                cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            adapterChanged = true;
                        }

                        state = cacheItem.state;

                        // See if there's a pending download that should be started.  Otherwise,
                        // make sure state is reset, in case it got put in intermediate state.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            // Only downloadable items that are not live streams are started; other
                            // queued items keep their state.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cacheService.downloadFile(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!isCurrentScope || !isCurrentItem)) {
                            // The item is playing according to the cache, but not according to audio service,
                            // so set it to stopped.
                            cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            adapterChanged = true;
                        }
                    }
                    // For example, with the service streaming item 2 of this list, item 2 is set
                    // to STREAMING and the list is flagged for a redraw.
                    if (isCurrentScope && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            cacheService.setItemStatus(uri, audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING);
                            adapterChanged = true;
                        } else if (audioService.isPaused()) {
                            cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            adapterChanged = true;
                        }
                    }
                }
            } else {
                // Without the audio service only file presence is reconciled; playback states are
                // left as they are.
                int count = playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    if (cacheService.isItemDownloaded(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setItemCached(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (activity.isCachedFileAvailable(cacheItem.fileName))
                                cacheService.setItemCached(uri, true);
                            else
                                cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        adapterChanged = true;
                    }
                }
            }
            return adapterChanged;
        }

        /**
         * Runs on the main thread; the Boolean from doInBackground decides whether the rows are
         * redrawn.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean adapterChanged = (Boolean) result;
            if (!isCancelled() && adapterChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * A negative position is ignored; any other position is played directly.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu items carry the row index as their item id and the action as their group id, so an id
     * of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {

            // Each sound type first checks its feature switch, then the permission flow.
            case 1:     // Ringtone

                if (!ringtoneEnabled) break;

                // Do we need to request permission first?
                if (canWriteSettings()) {
                    // With write-settings access the storage check follows, and may set the sound
                    // at once.
                    checkStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:     // Notification

                if (!notificationEnabled) break;

                if (canWriteSettings()) {
                    checkStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                break;
            case 3:     // Alarm

                if (!alarmEnabled) break;

                if (canWriteSettings()) {
                    checkStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:     // Share

                if (!shareEnabled) break;

                String text = "";

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        text = describeItem(item);
                        // If no text, use app name
                        if (text.length() == 0) {
                            String name = ThemeResolver.getName(this, themeId);
                            text = getString(R.string.listening_to, name);
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (shareIntent != null) startActivity(shareIntent);
                break;
            // Only the progress dialog is opened here; onPrepareDialog starts the fetch for
            // pendingItem.
            case 6:     // Info

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Show a progress dialog while the track info is fetched.
                        pendingItem = item;
                        showDialog(ALERT_DIALOG_PROGRESS);
                    }
                }
                break;
            // Downloads through the cache and passes a pending play intent with AUTOPLAY, naming
            // the track index, the playlist id, the manager's action prefix and a pending intent
            // for loading the saved playlist.
            case 11: // Download through the cache, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        // Separate request codes keep these PendingIntents from being matched to
                        // earlier ones with the same code and an equal intent.
                        int requestId = IdGenerator.next();

                        Playlist targetPlaylist = playlist;
                        String title = trackItem.title;

                        Intent service = new Intent("com.ElraRia.audio.action.PLAY", null, Audio119426.this, AudioService.class);

                        service.putExtra("com.ElraRia.extra.TRACK_INDEX", position);
                        service.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            service.putExtra("com.ElraRia.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        service.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119426_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            service.putExtra("com.ElraRia.extra.TITLE", title);

                        Intent loadIntent = Audio119426_PlaylistManager.createLoadIntent(Audio119426.this, "Audio119426_playlist.json");
                        // The load intent is wrapped in its own PendingIntent under a fresh
                        // request code.
                        service.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, service, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(trackItem.uri, false, true, pendingPlayIntent);

                            } else {
                                Intent intent = new Intent(
                                        "com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio119426.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without playing; live streams and items that are not
            // downloadable are skipped.
            case 12: // Download only, through AudioCacheService
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // With the cache service unbound the request goes out as a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            // Queue for downloading
                            cacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:// Delete

                // This delete acts only through a bound cache service; group 19 below also falls
                // back to a DELETE intent.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            // Both groups play the selected row.
            case 14:
            case 15:
                // Start playing the selected track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current item of the list the service is playing.
            case 16:    // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent activityIntent = new Intent(audioService.getPauseAction(), null, Audio119426.this, audioService.getClass());
                    startService(activityIntent);
                }
                break;
            case 17:    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent activityIntent = new Intent(audioService.getStopAction(), null, Audio119426.this, audioService.getClass());
                    startService(activityIntent);
                }
                break;
            // Rewinds the row's saved position to 0; when the row is the one the service is on,
            // the service also seeks to 0. The rows are redrawn only when something was reset.
            case 18:    // Reset
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) a.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or, when unbound, with a DELETE
            // intent.
            case 19:    // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.ElraRia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ElraRia.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses the row index as item id and its
     * action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected switches on. The info entry needs a real item, and the ringtone entry
     * also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

}
