/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView, with play, pause,
 * previous, next, shuffle, repeat and seek controls above it. Playback is handed to a bound
 * AudioService and downloads to a bound AudioCacheService; both are bound in onStart and unbound
 * in onStop, and local broadcasts from the player, the ringtone service and the playlist manager
 * are received only between those two calls. The playlist is built from resource arrays in
 * onCreate, or requested from the playlist manager service, which answers with LOADED, NOT_LOADED
 * or EXPANDED broadcasts that replace the shared playlist field and hand it to the player.
 * Long-pressing a track opens a context menu for track info, sharing, and setting a ringtone,
 * notification or alarm sound, each gated by runtime permissions. Shuffle and repeat modes are
 * stored in a named preference file and the list position in the activity's own preferences.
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
 * Acts as the click listener for every player control and as the item-click and context-menu
 * listener for the PlaylistAdapter, so adapter rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio119457 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Shared preference key
    public static final String SHARED_PREFERENCES_KEY =
            "com.ElraRia.AudioActivity";

    // Dialog int id's
    protected static final int ID_DIALOG_TRACK_INFO = 2;
    /**
     * Shown while track details are fetched; onPrepareDialog starts the fetch for pendingItem
     * whenever this dialog is displayed, and the fetch callbacks remove it before showing
     * ID_DIALOG_TRACK_INFO.
     */
    protected static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int CONTEXT_ITEM_SET_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id and the track position as its item
     * id; onContextItemSelected switches on the group id.
     */
    private static final int CONTEXT_ITEM_SET_NOTIFICATION = 2;
    private static final int CONTEXT_ITEM_SET_ALARM = 3;
    private static final int CONTEXT_ITEM_SHARE = 4;
    private static final int CONTEXT_ITEM_TRACK_INFO = 6;
    /**
     * PIN, DOWNLOAD, CANCEL_DOWNLOAD, PLAY, PLAY_NOW, PAUSE, STOP, MARK_UNPLAYED and
     * DELETE_DOWNLOAD have handlers in onContextItemSelected, while onCreateItemContextMenu adds
     * entries only for track info, ringtone, notification, alarm and share.
     */
    private static final int CONTEXT_ITEM_PIN = 11;
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_PLAY = 14;
    private static final int CONTEXT_ITEM_PLAY_NOW = 15;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_MARK_UNPLAYED = 18;
    private static final int CONTEXT_ITEM_DELETE_DOWNLOAD = 19;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * The permission flow uses request codes 1, 2 and 3, which setSoundWithPermission and
     * onRequestPermissionsResult map to these types; request code 3 becomes type 4, so the two
     * numbering schemes are not interchangeable.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Name of a per-screen cache file that the cache service merges into its shared cache file and
     * then deletes, as soon as that service connects.
     */
    private static final String CACHE_FILENAME = "Audio119457_cache.dat";
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Capability flags for the context menu; onCreateItemContextMenu only adds an entry when its
     * flag is true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Holds the last stream URL whose metadata download failed with a URL or connection error, so
     * isNewUrl can skip asking it again; volatile makes a write from one thread visible to readers
     * on others, and the value is kept across recreation in the saved state.
     */
    volatile String lastBadUrl;
    private PlaylistLoader playlistLoader;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is
     * consumed by whichever of refreshAdapter or onServiceConnected first has both a playlist and
     * a service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner has been requested but no refresh menu item existed yet;
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean progressSpinning;
    /**
     * Starting tint values; applyThemeColors replaces them at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the same strings must
     * be used on both sides.
     */
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

    /**
     * Action and track remembered across an asynchronous permission request; -1 in either means
     * nothing is pending, and onActivityResult only resumes when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown by the adapter; it is replaced by playlist manager broadcasts and by the
     * service's own playlist object when the two match on connect.
     */
    private Playlist playlist;

    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Item whose details are being fetched; it must be set before
     * showDialog(ID_DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it, and it is
     * parcelled into the saved state while non-null.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set, and both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Scroll offset of the track info body, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    // Receiver status
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Set true in onRetainCustomNonConfigurationInstance, just before a configuration-change
     * recreation, and false again in onPause.
     */
    private boolean retainingConfig;


    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;


    /**
     * A single Toast is created lazily and reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as a bind
     * is issued, so onStart does not bind a second time while the first connection is still
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text put in the track title view, saved and restored so the title survives recreation
     * and so other code can tell whether the "no track" text is showing.
     */
    private String statusText;

    private int swatchColor;

    /**
     * Stays -1 until onCreate resolves it through ThemeResolver; the share fallback uses it to get
     * the theme's name.
     */
    private int themeId = -1;

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences (getPreferences), which is a different file from the
     * named one that getPrefs returns for shuffle and repeat modes.
     */
    private static final String lastIndexName = "listIndex";
    private static final String lastPlayerStateName = "playerState";
    private static final String lastTrackIndexName = "currentTrack";

    private boolean shareActionVisible = true;
    private boolean timeBlinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible, so while the blinker
     * runs the elapsed time flashes; stopTimeBlink forces it visible again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper,
     * the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Builds share text as title, then a parenthesised list of whichever of artist, album and year
     * are non-empty, then the URI for remote items, all passed into the listening_to string
     * resource. Example: title "Intro", artist "Band", album "Live", no year, remote uri "u" gives
     * "Intro (Band, Live) u". With no title, the text is the URI alone, and a null item yields the
     * resource formatted with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean checkArtist = artist != null && artist.length() > 0;
                boolean checkAlbum = album != null && album.length() > 0;
                boolean checkYear = year != null && year.length() > 0;

                // The opening parenthesis is added only when at least one detail exists, so a bare
                // title like "Intro" gets no empty "()".
                if (checkArtist || checkAlbum || checkYear) {
                    title += " (";

                    if (checkArtist) {
                        title += artist;
                        if (checkAlbum) {
                            title += ", " + album;
                        }

                        if (checkYear) {
                            title += ", " + year;
                        }
                    } else if (checkAlbum) {
                        title += album;

                        if (checkYear) {
                            title += ", " + year;
                        }
                    } else if (checkYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;

                // Append the URI for shareable items
                if (item.isRemote()) {

                    if (title.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // See if we have the necessary permissions to set a ringtone, then go
	// ahead and set it, or initiate a permission request.  In that case, the permission
	// handler will be responsible for setting the ringtone.
	private void setSoundWithPermission(int requestCode, int trackIndex) {

		// Note this for later use in our permission handler
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Only the storage permission is checked here; callers check the write-settings permission
		// first through canWriteSettings.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Need permission.  See whether we should explain why or simply request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				// On the positive button the request reuses pendingRequestCode, so its answer
				// reaches onRequestPermissionsResult with the same code 1, 2 or 3 and the track
				// index remembered in pendingTrackIndex.
				showPermissionDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int button) {

						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio119457.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							// The same listener serves both buttons of showPermissionDialog, so
							// the button id decides between asking and clearing the pending
							// action.
							default:
								// We're all done here
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// We're all done here
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {

				// No explanation needed, so simply request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {

			// Already have permission.  Proceed with expected action
			switch (requestCode) {

				// Translates request codes into sound types: 1 to ringtone, 2 to notification and
				// 3 to alarm (type 4); any other code does nothing.
				case 1:
					setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, SOUND_TYPE_ALARM);
					break;

				default:
					break;
			}

			// On the direct path the action already ran, so the pending pair is cleared here; on
			// the request paths they stay set until the permission result arrives.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

    // Asks the user to grant the write settings permission, then opens the system settings screen
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Remembered so onActivityResult can resume the same action once the user returns from the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is started for result with code 50, which
                        // onActivityResult matches before rechecking canWriteSettings; the package
                        // in the URI is fixed as a literal.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Starts the playlist manager service to load a saved playlist (if it exists).  If
     * the requested playlist is not found, our PLAYLIST_NOT_LOADED broadcast handler
     * will take care of expanding it.  Note that this simply requests the load and
     * returns immediately.
     *
     * @param maxAge Maximum age in milliseconds for a playlist to be reloaded.
     */
    private void loadPlaylist(long maxAge) {
        // Only starts the manager; the outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, which expands the
        // resources on NOT_LOADED.
        Intent intent = new Intent(
                "com.ElraRia.Audio119457.PlaylistManager.action.LOAD", null,
                this, Audio119457_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119457_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // Copies the given item (and optional stream metadata) into the track info fields
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // A null result or the object returned by DownloadResult.empty() (compared by reference)
        // takes the title-only path with no stream status text.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title from the stream goes below the item title after a blank line; for
            // example item title "Radio" with song "Track" gives "Radio", a blank line, then
            // "Track". An empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // Builds five lines: online or offline status (status != 0 counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // through its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared for this path, so onPrepareDialog hides those
        // sections of the info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the stream metadata download and by the asset fallback; it clears the task and
     * pending item right away, then posts the dialog switch to the UI handler so the progress
     * dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem trackInfo, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackInfo, result);
                    // A fresh info dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewUrl(trackInfo.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent colour; SEQUENTIAL and
     * any other value reset the drawable and use the toolbar tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarTintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the local and the service playlist are shuffled. The matches check keeps one
     * shared object from being shuffled twice. With no local playlist, the service's list is
     * always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is shuffled first; the service playlist is then shuffled only if it
        // is a different list, so a shared list is not reordered twice.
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.matches(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the next getShuffleMode call already reads the new value
        // from preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the toolbar tint, ONE_TRACK the repeat-one icon with
     * the accent colour, and ALL_TRACKS the plain repeat icon with the accent colour; any other
     * value falls back to the plain icon with the toolbar tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarTintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, the icon and the preference
     * file; a null or empty message, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that decides by button id; dismissing the dialog
     * without a button calls cancelListener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener btnListener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, btnListener)
                .setNegativeButton(android.R.string.no, btnListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // playing - whether player is currently playing
    private void updatePlayButtons(boolean playing) {

        // The pause button is shown only when the service is playing and its playlist matches
        // ours, so playback of another list leaves the play button visible here.
        boolean showPauseButton = false;
        if (playing && isPlayingThisPlaylist()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored name is first resolved to a path by the cache service before the existence check;
     * a missing service or a null or empty name gives false.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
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

    // Internal helper method that ensures newPlaylist contains the same tracks as the one
    // currently playing (if any), AND that the current track (if any) is the one we're
    // currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has the old playlist, only its playback state is copied onto
        // newPlaylist; when its list matches neither, nothing changes and the service keeps its
        // list; when it matches only newPlaylist, the current track is carried over. In every case
        // except that early return, the service then gets newPlaylist and a start position of 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // If the service's index no longer points at the item it is playing, the index
                    // is looked up again in newPlaylist. Example: service index 3 but its current
                    // item sits at 5 in the new list, so 5 is used; if neither the item nor its
                    // URI is found, the result is -1, isValidIndex rejects it and the current
                    // index is left as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {

                        // Try to match from the audioService's current track, and
                        // fall back to "no current track" if not found
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {

                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {

                                // Accept a match based on URI
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Requires both a bound service object and an adapter row at trackIndex; otherwise only the
     * local current index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off before the explicit play intent, so playback starts from
            // this request with TRACK_INDEX rather than from the service's own auto-play.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // audioService can still be set after onStop, which unbinds without clearing it, so a
            // fresh bind is issued here and the player views are refreshed later by
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerViews();
        }
    }

    private void setCurrentTimeText(String currentTimeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as the -1 an adapter reports for a row no longer in the list,
        // are ignored.
        if (position < 0) {
            return;
        }

        // Play the now-current track
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the track position so onContextItemSelected can recover the row; nothing
        // is added when the position is outside the playlist.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs a phone radio; hasPhoneService is false only when the
            // telephony manager reports PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_ITEM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_ITEM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	//***********************************************************************************************
	// This method defines the title we display for our current activity.
	//***********************************************************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio119457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //***********************************************************************************************
    // This method tells the system whether we plan to handle custom window colors (eg status bar)
    // ourselves, or if we're to use the default handling provided by Andromo.
    //***********************************************************************************************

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes from requestWriteSettingsPermission; the write permission is checked
        // again, because the user may have left the settings screen without granting it.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                // Resumes through setSoundWithPermission, which still checks the storage
                // permission before anything is set.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {

                // Write settings permission was not granted; drop the pending action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    // This is an OnClickListener interface method that handles user clicks from all over our
    // activity
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands our playlist to the service and starts it at the local current index, or 0
        // when there is no playlist; unlike playTrack it does not check the adapter row.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            startService(intent);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());

            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());

            startService(intent);
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {

                // We're playing, so send a "previous" action to the current service
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else {

                // We're stopped or playing something else.  Move our current selection back
                // without starting playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {

                // We're playing, so send a "next" action to the current service
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(intent);
            } else {

                // We're stopped or playing something else.  Advance our current selection
                // without starting playback.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // Cycle across repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position. A -1 id means the menu is not one built by
        // onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // pendingItem must be assigned before showDialog, because onPrepareDialog starts the
            // lookup from it.
            case CONTEXT_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(trackIndex);
                    if (trackInfoItem != null) {
                        pendingItem = trackInfoItem;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_ITEM_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound needs two permissions in order: write settings on Android M
                    // and later, then storage; missing write access takes the settings-screen
                    // route first.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case CONTEXT_ITEM_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case CONTEXT_ITEM_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case CONTEXT_ITEM_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String text = buildNowPlayingText(shareItem);
                            // Falls back to a listening_to text built from the theme's name when
                            // the built text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_ITEM_PIN:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not matched with and reused as an earlier pending intent for the same
                        // service.
                        int requestCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;

                        String fileTitle = audioItem.title;
                        Intent audioIntent = new Intent("com.ElraRia.audio.action.PLAY", null,
                                this, AudioService.class);

                        audioIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                        if (servicePlaylist != null) {
                            audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        }
                        audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio119457_PlaylistManager.getPackagePrefix());
                        if (fileTitle != null && !fileTitle.isEmpty()) {
                            audioIntent.putExtra("com.ElraRia.extra.TITLE", fileTitle);
                        }
                        // The playlist load request is wrapped as its own PendingIntent and
                        // carried inside the play intent, together with the playlist id, track
                        // index and title.
                        Intent loadIntent =
                                Audio119457_PlaylistManager.createLoadIntent(this,
                                "Audio119457_playlist.json");
                        audioIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, audioIntent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent whose extras
                            // ask for auto-play with the pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and non-downloadable items are skipped silently; the AUTOPLAY
                    // extra is false here, unlike PIN.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_ITEM_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_ITEM_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_ITEM_PLAY:
            case CONTEXT_ITEM_PLAY_NOW:
                playTrack(trackIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_ITEM_PAUSE:
                // Pause and stop act only when the service's playlist matches ours and the chosen
                // row is the current track, so they cannot stop another list's playback.
                if (audioService != null && playlist != null) {

                    // Only pause if we're playing this one
                    boolean isPlayingOne = (
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex));

                    if (isPlayingOne) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_STOP:
                if (audioService != null && playlist != null) {

                    // Only stop if we're playing this one
                    boolean isPlayingOne = (
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex));

                    if (isPlayingOne) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_MARK_UNPLAYED:
                // Resets the saved playback position of the track to 0; if it is the track now
                // playing, the service also seeks to 0, and the list is redrawn only when
                // something was changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlayingThis) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up receivers to handle operations that signal back to us
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar (label) title
        setToolbarTitle(R.string.Audio119457_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // set in its own layout instead of taking one from the stub.
        ViewStub playerFragStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerFragStub != null) {
            playerFragStub.setLayoutResource(R.layout.music_controls);
            playerFragStub.setInflatedId(View.NO_ID);
            View v = playerFragStub.inflate();
            if (v == null) {
                playerFragStub.setVisibility(View.GONE);
            }
        }

        // Retrieve view references we'll need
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

        // The layout is expected to contain R.id.recycler; the following calls use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set preferences for our RecyclerView layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read theme color
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        // Whether a track info dialog was showing or being prepared
        boolean trackInfoStarted;

        // Handle saved state, if we have any
        if (savedInstanceState != null) {
            // A restored pendingItem also counts as a started info lookup, since it means the
            // fetch was still running when the state was saved.
            trackInfoStarted = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoStarted;
            lastBadUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) trackInfoStarted = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressSpinning = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoStarted = false;
        }

        // If we were launched from a notification, retrieve the request parameters
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a recreation after rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When no manager load is in progress: an expandable list asks the manager for the saved
        // copy, and a fixed list is built right away from the resource arrays.
        if (! Audio119457_PlaylistManager.isLoading(this)) {

            // If the track list can be expanded, a refresh is needed to properly
            // expand it.  In this case, a call to loadPlaylist() will cause an expansion
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119457_track_types,
                    R.array.Audio119457_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Pass zero max age unless track info was showing or being prepared
                long maxAge = !showingTrackInfo && !trackInfoStarted ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // Uses the same id, source, modes and ownerClassName as expandPlaylist, so both paths
                // describe the playlist the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119457/playlist_124";

                expander = expander.fromResources(this,
                        R.array.Audio119457_track_files,
                        R.array.Audio119457_track_titles,
                        R.array.Audio119457_track_descriptions,
                        R.array.Audio119457_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Update our adapter for the first time
                refreshAdapter();
            }
        } else {

            // A playlist load appears to be in progress
            if (savedInstanceState == null) {
                boolean playlistSource = Playlist.isExpandable(this,
                        R.array.Audio119457_track_types,
                        R.array.Audio119457_track_files);

                playlistExpandable = playlistSource;
                refreshNeeded = playlistSource;
            }

            // The refresh spinner is requested only while the manager is expanding, not for a
            // plain load.
            if (Audio119457_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume control will default to music stream (vs ringer)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent colour from the toolbar theme; the swatch
        // callback later calls it again with a real accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ID_DIALOG_TRACK_INFO:

                // Programmatically create a dialog body based on our track info layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated body is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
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

            case ID_DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling has an effect only while a task is running; it clears the
                        // pending item and removes the dialog so the next showDialog builds a new
                        // one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // Remove the dialog completely
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // These items default to visible, so hide them if necessary
        if (shareActionVisible) {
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

        // Refresh is sometimes unsupported, and sometimes simply not needed at the moment
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning) {
                updateRefreshAction();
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

        // Clean up variables
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // The list position is saved first so refreshAdapter can scroll back to it once the
            // expanded playlist arrives.
            case R.id.refresh:

                // Remember our list position
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat items are handled only when a playlist exists; otherwise handled stays false
            // and the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            // The shuffle cases leave handled false, so after setting the mode the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Share text prefers the service's now-playing text, unless it equals the no_track
            // string, plus the URI of a remote item; with no service track it is built from the
            // local current item, and if still empty the theme name is used.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // Include the URI for shareable items
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {

                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeResolver.getName(Audio119457.this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position, player state and current track each time the screen pauses.
        saveListPosition();

        // Flag that we're not in the middle of a configuration change
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time a managed dialog is shown; the info dialog is filled only while
        // showingTrackInfo is set and its body view exists.
        if (id == ID_DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Restore track info
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                titleText.setText(title);
            }

            // Artist info
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);

            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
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

            // Album info
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);

            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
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

            // Year info
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);

            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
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

            // Shoutcast info
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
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

            // Description - always toward the bottom
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);

            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the ScrollView has been laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }}
                        );
                    }
                }
            } else {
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

        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata with Downloader; other items read their tags
            // through AssetInfoTask for bundled assets or RemoteInfoTask for anything else, and
            // both report to the same listener.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // Download stream metadata unless this URI is the last one that failed
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        Downloader task = new Downloader(
                                new Downloader.DownloadListener() {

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

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {

                        // Skipping task (equal to last bad), so show what we have
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {

                    pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // Dialog ID_DIALOG_GETTING_TRACK_INFO goes before dialog ID_DIALOG_TRACK_INFO shows. Without tags (null) the artist, album and year
                            // are cleared.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(ID_DIALOG_TRACK_INFO);
                        }
                    };

                    // See if this is a local or remote file
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullUri = ((folder != null && !"".equals(folder)) ?
                                (folder + "/" + uri) : uri);

                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor; the catch then shows title and description without
                            // tags.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullUri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Clean up and show the title and description alone
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                // Posted so it happens after this prepare call returns.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // onPrepareDialog() can be called when we have no pendingItem (eg right after
                // rotation), so remove the dialog
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio119457.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Find which shuffle mode currently holds
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the current shuffle mode, then the entry for the
        // current repeat mode, each time the menu is about to be shown.
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean sequential = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL);
                int id = sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Now do the same for repeat
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		// If we've been given permission, set the sound.  Otherwise, ignore the action
		switch (requestCode) {
			// Uses the track index remembered before the request, since the permission result
			// carries only the request code.
			case 1:

				// Ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
				break;

			case 2:

				// Notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				break;

			case 3:

				// Alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared for every request code, whether or not permission was
		// granted.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, returning to the screen reloads according to the manager's saved
        // status: EXPANDED expands again, SAVED loads the saved copy if under 24 hours old, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {

            // Resume ad refresh
            AdLoader.reset();

            PlaylistStatus status = Audio119457_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Note that we're retaining the configuration - we're about to be recreated
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is parcelled so onCreate can tell after recreation that an info lookup was
        // in progress.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is written out.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // Refresh icon state
        outState.putBoolean(START_PROGRESS_KEY, progressSpinning);
        outState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to our audio service if (A) we're not already bound to it, AND (B) a prior
        // connection attempt hasn't already been made
        if (! serviceBound && ! bindRequested) {

            bindRequested = true;

            Intent intent = new Intent(
                    "com.ElraRia.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // Bind intents carry PLAYER_TYPE 0 like the play intents sent elsewhere.
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is rebound on each start while unbound; its connection callback then
        // runs the cache sync.
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register it twice; onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {

            IntentFilter audioServiceFilter =
                    new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");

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

        if (setRingtoneReceiver == null) {

            IntentFilter ringtoneFilter =
                    new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter playlistFilter =
                    new IntentFilter("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ElraRia.Audio119457.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Update our button status to make sure it's correct at startup
        updatePlayerViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when the manager is not busy.
        if (playlistExpandable) {
            if (! Audio119457_PlaylistManager.isBusy(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from our service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Clearing these view references makes the next lookups find the views again.
        titleView = null;
        seekBar = null;

        stopTimeBlink();
        // Make sure progress spinner is shut down
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {

        // A swatch of -1 leaves the controls background unchanged; the accent is still applied.
        if (swatch != -1) {

            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        String analyticsType = "Audio".toLowerCase();
        return (analyticsType + "_event");
    }

    /**
     * Accepts only the three SOUND_TYPE values; any other value throws, so passing a request code
     * such as 3 here fails.
     */
    private String getSoundTypeName(int soundType) {

        int nameRes = 0;
        switch (soundType) {
            case SOUND_TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;

            case SOUND_TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameRes);
    }

    /**
     * Before Android M the check always passes; from M on it needs the system write-settings
     * grant.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Starting with Android M, this permission is needed to change the ringtone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            result = false;
        }

        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so the title can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Registers a blank playlist with this screen's id, source, modes and owner as the manager's
     * loaded playlist, then asks the manager to expand the resource arrays into it, save it to the
     * JSON file and broadcast PLAYLIST_EXPANDED or ERROR. The spinner runs until one of those
     * broadcasts hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119457.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio119457_PlaylistManager.class);

        // Start with a blank PlaylistExpander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119457/playlist_124";

        // Remember our shuffle and repeat modes while we're at it
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio119457_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119457_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119457_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119457_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119457_track_types);

        intent.putExtra(
                "com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119457_playlist.json");

        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as item-click and context-menu
     * listener; later calls only swap the playlist.
     */
    private void refreshAdapter() {

        // Create and/or refresh our PlaylistAdapter
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio119457));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Now that we have our initial data, restore our saved list position (if any)
        restoreListPosition();

        // If requested, start playing a selected track now
        if (playlist != null && audioService != null) {
            // A specific track from the launch intent takes priority over autoPlayPending;
            // playback restarts only when the service is stopped, or paused on a different list,
            // so a list already playing or paused here is left alone.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                // Restart only if we're not playing this one
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                // Restart only if we're not playing this one
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {

                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
     * fallbacks below run only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // If we can load one, that's our preference
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {

            // If we have a current playlist, get it from there
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {

                // Try to pick up the audioService's current repeat mode
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get our last-set shuffle mode.
     *
     * @return The shuffle mode we most recently set
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // If we can load one, that's our preference
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {

            // If we have a current playlist, get it from there
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {

                // Try to pick up the audioService's current shuffle mode
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            String s = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as the repeat mode: a stored name that is not a ShuffleMode constant makes
            // valueOf throw.
            String s = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when
            // none was saved.
            int listIndex = prefs.getInt(lastIndexName, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the list position, and the playlist's player state and current track index,
     * in SharedPreferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, returned for example when the list is empty or no row fits completely on
        // screen, is stored as row 0.
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(lastIndexName, firstVisiblePosition);

                if (playlist != null) {
                    // The player state is stored by its enum name along with the current track
                    // index, which may be -1.
                    editor.putString(lastPlayerStateName, playlist.playbackState.name());
                    editor.putInt(lastTrackIndexName, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * False without a service object or a playlist; AudioServiceReceiver uses it to ignore
     * broadcasts about other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            playingThis = playlist.matches(audioService.getPlaylist());
        }

        return playingThis;
    }

    /**
     * Returns false for null and for the value stored in lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean hasPhoneService() {
        // Assumes phone service when no telephony manager is available; only PHONE_TYPE_NONE turns
        // it off.
        boolean hasService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }

        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress state on the 'refresh' action, or remembers to do so once the
     * action is available
     */
    private void updateRefreshAction() {
        // A ProgressBar action view replaces the refresh icon; with no menu item yet,
        // progressSpinning records the request for onCreateOptionsMenu.
        boolean mustStart = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            mustStart = false;
        }

        progressSpinning = mustStart;
    }

    /**
     * If showing, hide the action bar progress state
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressSpinning = false;
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound.
     *
     * @param trackIndex Index of the track in the playlist
     * @param soundType  Sound type passed to SetRingtoneService
     */
    private void setAsSound(int trackIndex, int soundType) {

        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then phone service only for ringtones; each failure shows its own toast and stops.
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {

                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || soundType != SOUND_TYPE_RINGTONE) {
                    // The item, its playlist folder and the sound type are sent to
                    // SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else { // No phone service, so a ringtone can't be set
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int accent) {

        // With -1 the accent becomes the primary text colour of the toolbar theme; if the theme
        // attribute resolves to 0, accentColor keeps its previous value.
        if (accent == -1) {

            // See what our theme engine comes up with
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        // The shuffle and repeat indicators get a secondary text colour derived from the accent
        // under the toolbar theme, or the accent itself when there is no toolbar theme.
        toolbarTintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playTrack = (ImageView) findViewById(R.id.play);
        if (playTrack != null) {
            playTrack.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseTrack = (ImageView) findViewById(R.id.pause);
        if (pauseTrack != null) {
            pauseTrack.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView autoScrollText = (TextView) findViewById(R.id.track_title);
        if (autoScrollText != null) {
            autoScrollText.setTextColor(accentColor);
        }

        TextView autoCurrentText = (TextView) findViewById(R.id.time_current);
        if (autoCurrentText != null) {
            autoCurrentText.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView autoTotalText = (TextView) findViewById(R.id.time_total);
        if (autoTotalText != null) {
            autoTotalText.setTextColor(accentColor);
        }
    }

    /**
     * Updates all player buttons and views - status, state (play/pause), seek bar,
     * elapsed time, etc.
     */
    private void updatePlayerViews() {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only while the service is playing our playlist; otherwise the else
            // branch resets time, title and buttons to the stopped state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeText;

                    // A position of -1 from the service is shown as 0:00 with the bar at 0; a
                    // duration of -1 likewise shows a total of 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";

                    if (duration != -1) {
                        totalTimeText = formatTime(duration);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop only while audio is actually
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // If we're active, but nothing is selected, display all 0's
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek the service, and only for our own playlist;
                // the time label follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // This is where we seek to the new position
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is passed to the manager through its static slot before the SAVE intent is
     * sent, because the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.ElraRia.Audio119457.PlaylistManager.action.SAVE",
                null,
                this,
                Audio119457_PlaylistManager.class);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME",
                "Audio119457_playlist.json");

        // Make sure there's a static copy available to the manager
        Audio119457_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the time blinker and shows the current time as a static value.
     */
    private void stopTimeBlink() {

        // The view is forced visible because the blinker may have stopped while it was invisible.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerViews();

            // A service paused on our playlist makes the elapsed time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Synchronize our playlist with the service's playlist
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own list object keeps our current index and state in
                    // step with what it is playing.
                    if (playlist.matches(servicePlaylist)) {

                        // To get the right current index
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Update our adapter so it's showing the correct data
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // The service list is empty, so hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // See if we should auto-play a particular track from our current list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the last service object.
            serviceBound = false;
        }
    };

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms while audio is playing; the loop ends on its own
            // once playback stops or the service reference is cleared.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String currentTimeText = formatTime(position);
                    setCurrentTimeText(currentTimeText);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, the per-screen cache is merged into it, and
            // then the sync task checks the playlist against the cache.
            cacheService.setCurrentFile("audio_cache.dat");

            // Merge any data from the activity-specific cache file
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119457.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list; a service with no list also counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist));

                // Modes are captured before replacement so the new list keeps the last-set shuffle
                // and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPl = Audio119457_PlaylistManager.getLoadedPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure a playing service is in sync with us before reporting
                    // changes in the UI
                    syncServicePlaylist(playlist);

                    // Update UI
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the playlist is saved again through the manager.
                    savePlaylistToFile();

                    // A service that was on the old list, or on no list, is moved to the newly
                    // loaded one at position 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Reflect any changes in status in the player controls
                    updatePlayerViews();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
			} else if ("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was usable, so the resource arrays are expanded instead.
				expandPlaylist();
			} else if ("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED without saving, because expandPlaylist already
                // asks the manager to save after expanding, and the refresh spinner is hidden
                // afterwards.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Keep our last-set repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPl = Audio119457_PlaylistManager.getLoadedPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure a playing service is in sync with us before reporting
                    // changes in the UI
                    syncServicePlaylist(playlist);

                    // Update UI
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

				hideRefreshAction();
			} else if ("com.ElraRia.Audio119457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.ElraRia.Audio119457.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra must name a PlaylistStatus constant, or valueOf throws; only
				// ERROR_EXPANDING has an effect, hiding the spinner.
				String statusName = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any playlist other than ours are dropped before the action is
            // examined.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // name and on a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets progress to 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopping clears a real track title to an empty string but leaves the
                    // no_track text in place.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerViews();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }

            if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // When the service is stopped and a real title is showing, a non-empty update
                    // blanks the title; an empty or missing text shows the no_track string
                    // instead.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Only the ERROR action reaches the title update here; TRACK_CHANGED falls through
            // without any change.
            if (!"com.ElraRia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElraRia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Synchronizes cache states of the playlist's items with the files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist, services and
         * helpers through it.
         */
        Audio119457 activity;

        /**
         * Walks the playlist and reconciles each cache record with the file on disk and with the
         * player. A record marked cached whose file is gone loses the flag; a DOWNLOADED record
         * becomes cached if its file exists, else returns to NONE. Queued items start downloading
         * when the network allows, and PLAYING or STREAMING records for anything but the current
         * track become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = currentPlaylist.matches(audioService.getPlaylist());
                    // When another list is playing, the empty item is used and playingThis is
                    // false, so no row is treated as the current track.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that flag when its file is gone.
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service object only the cached flags and DOWNLOADED states are
                    // reconciled; playback states are left alone.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when at least one record changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
