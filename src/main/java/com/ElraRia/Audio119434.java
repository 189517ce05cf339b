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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ElraRia.CacheItem.CacheState;
import com.ElraRia.Playlist.AdvanceReason;
import com.ElraRia.Playlist.PlaylistSource;
import com.ElraRia.Playlist.RepeatMode;
import com.ElraRia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row clicks and context menu
 * requests from PlaylistAdapter through onItemClick and onCreateItemContextMenu. Playback commands
 * go to AudioService as intents through startService, while the bound instance is read for state
 * and is handed playlists directly.
 */
public class Audio119434 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It can still be
     * non-null after onServiceDisconnected or after onStop has unbound, so code checks
     * isPlayingPlaylist or null before relying on it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Together with serviceBound, this stops onStart from binding a second time while a bind
     * started by onStart or playTrack has not yet connected; onStop resets both flags after
     * unbinding.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set once cacheConnection connects. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with intents, and CacheSyncTask reports no change.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: onStart registers only the null ones and onStop unregisters and clears
     * them, so a repeated onStart cannot register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is started on each cache connection and cancelled in onStop; its loops check
     * isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    /* Rotation */
    private int rotation = -1;


    protected RecyclerView recyclerView;
    private PlaylistLoader playlistLoader;

    /**
     * The activity's playlist, which the adapter shows. It can be replaced by the service's own
     * instance in onServiceConnected, or by the manager's playlist when a load or expansion
     * finishes, so other objects may hold this same instance.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh start and is consumed by whichever of onServiceConnected and refreshAdapter first
     * finds both a playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * When true, track 0 is played once a service and a playlist are both present; both consumers
     * clear it afterwards.
     */
    private boolean playFirstOnLoad;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Whether the options menu keeps the refresh action. It is set for expandable playlists and
     * survives recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when that action was removed;
     * startRefreshAnimation puts a ProgressBar into it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. It
     * selects the load, expand and save path through the playlist manager instead of building the
     * list directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /* Various theme-specific settings */
    int themeId = -1;
    /**
     * Both colours hold the same default until applyTheme runs. After that, accentColor colours
     * the main controls and the active indicators, and tintColor colours the inactive shuffle and
     * repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * One Toast is reused, so toggling shuffle or repeat quickly replaces the shown text instead
     * of queueing a new toast for each tap.
     */
    private Toast toast;

    /**
     * The inflated track info layout. It is set when DIALOG_TRACK_INFO is created and is read by
     * onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog should be up. It is saved with the instance state and
     * cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The running fetch behind the getting-track-info dialog, kept so that cancelling that dialog
     * or destroying the activity can cancel it; null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so after recreation
     * onCreate treats the new instance as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
     * the animation once it finds the refresh item.
     */
    private boolean startProgressWhenReady;

    /**
     * The text shown by the track info dialog. It is kept in fields so that onPrepareDialog can
     * refill a recreated dialog after onSaveInstanceState has stored them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The last text passed to setTrackTitle. updatePlayerControls and AudioServiceReceiver compare
     * it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which entries
     * onContextItemSelected acts on.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Whether or not to show the 'Share' action in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Keeps track of the current 'blinking' state of the elapsed time view.
     */
    private boolean titleVisible = false;

    /**
     * A named preferences file that holds the repeat and shuffle modes. The list position uses
     * getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.ElraRia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks for the mode in order: the stored preference, the activity's playlist, then the
     * service. getSavedRepeatMode falls back to OFF when nothing is stored and returns null only
     * when getPrefs gives null, so in practice the stored value wins. For example, on a first run
     * this returns OFF even if the playlist carries ALL_TRACKS.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null)
        {
            String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored text is not the name of a
            // RepeatMode constant, so REPEAT_MODE must be written with name(), as setRepeatMode
            // does.
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null)
        {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, PLAYLIST_MODE must hold a ShuffleMode constant name or
            // valueOf throws; setShuffleMode writes it with name().
            shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index that saveListPosition stored under listIndex, or to the top when
     * nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Try to get the stored list position.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example when a single row is taller
            // than the list. It is stored as 0 so that restoreListPosition gets a valid index.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // playerState and currentTrack are written only when a playlist exists. commit
                    // writes the file synchronously on the calling thread.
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
     * SHUFFLE only recolours the current drawable with accentColor, while the other modes reset
     * the shuffle icon and use tintColor. The method returns quietly if the layout has no shuffle
     * indicator.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator == null)
        {
            return;
        }

        switch (shuffleMode)
        {
            case SHUFFLE:
                indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and finally shows toastPrefix. Switching to
     * SHUFFLE reorders the activity's list at once, while SEQUENTIAL only sets the mode field
     * here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastPrefix)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        } else
        {
            currentPlaylist = null;
        }

        if (currentPlaylist != null)
        {
            // Update the shuffle mode.
            currentPlaylist.shuffleMode = shuffleMode;

            // Re-shuffle the service's playlist unless it matches the activity's playlist.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // Without a playlist in the activity there is nothing to compare against, so in
                // that case the service's list is always reshuffled.
                boolean matches = playlist != null ? currentPlaylist.hasSameOrder(playlist) : false;
                if (!matches)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator buttons pass a
        // message to show.
        if (toastPrefix != null && toastPrefix.length() > 0)
        {
            showToast(toastPrefix);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * and ALL_TRACKS the plain icon in accentColor, so OFF and ALL_TRACKS differ only by colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator == null)
        {
            return;
        }

        switch (repeatMode)
        {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(color);
                indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both the service and the activity's playlist are updated because they may hold different
     * playlist objects. The indicator, the REPEAT_MODE preference and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastPrefix)
    {
        // This is the active playlist in the service.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // This is the main playlist for the activity.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastPrefix != null && toastPrefix.length() > 0)
        {
            showToast(toastPrefix);
        }
    }

    /**
     * One listener handles both Yes and No and tells them apart by the button code passed to its
     * onClick. Dismissing the dialog any other way calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing. The toast is created once with the short duration, and
     * later calls only replace its text.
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
     * Returns true only for a non-null URL that differs from lastBadUrl. For example, after a
     * stream at URL U returned no metadata, lastBadUrl is U, so a second info request for U gets
     * false and onPrepareDialog shows empty stream info at once instead of downloading again.
     */
    private boolean differsFromLastBadUrl(String url)
    {
        if (url != null && !url.equals(lastBadUrl))
        {
            return true;
        }

        return false;
    }

    /**
     * The last stream URL whose metadata download came back null or empty; it is kept across
     * recreation through the instance state bundle.
     */
    volatile String lastBadUrl;

    /**
     * setAsType is the context menu group: 1 for ringtone, 2 for notification sound, 3 for alarm.
     * Type and track are stored first so that permission callbacks can finish the job later. The
     * type also serves as the permission request code, which onRequestPermissionsResult maps back
     * to a RingtoneManager type.
     */
    private void requestSetAs(int setAsType, int trackIndex)
    {
        pendingType = setAsType;
        pendingItem = trackIndex;

        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage permission is already granted, the sound is set now and the pending values
        // are cleared, because no callback will need them. Any other setAsType falls through the
        // switch without effect.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch (setAsType)
            {
                case 1:
                    setAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItem = -1;
        } else
        {
            // When the system says a rationale should be shown, a Yes/No dialog explains the
            // request first. Yes asks for the permission with pendingType as the request code, and
            // No or cancel drops the pending request. Otherwise the system request is made
            // directly with setAsType.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow)
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio119434.this, new String[]{android.Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingType = -1;
                                pendingItem = -1;
                            }
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else
            {
                ActivityCompat.requestPermissions(this, perms, setAsType);
            }
        }
    }

    /**
     * Asks the playlist manager service to read Audio119434_playlist.json, passing maxAge under
     * the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.ElraRia.Audio119434.PlaylistManager.action.LOAD", null,
                this, Audio119434_PlaylistManager.class);
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119434_playlist.json");
        loadIntent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(loadIntent);
    }

    /**
     * Runs when AudioService binds. It refreshes the controls and restarts the blinking time if
     * the service is paused on this playlist. It then reconciles playlists: an empty service gets
     * the activity's list without auto-play, while a service already holding the same playlist has
     * its instance adopted by the activity and the adapter, so both share one object. Pending
     * auto-play follows, and the indicators are redrawn last because the mode lookups can fall
     * back to the playlists just assigned.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the get() result is checked for
            // null before each later use of audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = (0);
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList))
                {
                    // Because the activity now uses the service's own instance, index and state
                    // changes made by the service show directly in the list.
                    playlist = serviceList;

                    audioService.startPosition = (0);
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending track from the launching intent takes priority over playFirstOnLoad.
                // Both are cleared so that a later reconnection does not play again.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrack(pendingAutoPlayTrack);

                    pendingAutoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad)
                {
                    playTrack(0);

                    playFirstOnLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes here. audioService keeps its reference, so isPlayingPlaylist still
        // compares against it.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds. It calls setCurrentFile with audio_cache.dat, passes this
     * activity's own Audio119434_cache.dat to mergeAndDeleteCache, and then starts a
     * CacheSyncTask, which needs the bound service to do any work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio119434_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio119434.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Every run flips the current time view between visible and invisible. The blinker is started
     * when playback is paused and stopped by startTitleBlink.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time once, then posts itself again after 1000 ms, but only while
     * the service is playing, so the loop ends by itself after a pause or stop. A position of -1
     * means no position is known and shows 0:00; SeekBar clamps the -1 progress into its range.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The intent carries only the file name. The playlist itself goes through setCurrentPlaylist,
     * which is called before the service is started.
     */
    private void sendSavePlaylist()
    {
        Intent saveIntent = new Intent("com.ElraRia.Audio119434.PlaylistManager.action.SAVE", null, this, Audio119434_PlaylistManager.class);
        saveIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119434_playlist.json");
        Audio119434_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Builds the share text from the title and whichever of album, artist and year exist, joined
     * by ", " inside parentheses, and appends a remote item's URI. For example, title "Song", no
     * album, artist "Band", year "1999" and remote uri U give "Song (Band, 1999) U". Without a
     * title, only the URI is used. With no item or no URI, the track part is empty, and the result
     * is passed into the listening_to format string.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningToText = "";
        if (item != null)
        {
            String track = item.title;
            if (track != null && track.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                listeningToText = track;

                if (hasAlbum || hasArtist || hasYear)
                {
                    listeningToText += " (";

                    if (hasAlbum)
                    {
                        listeningToText += album;
                        if (hasArtist)
                        {
                            listeningToText += ", " + artist;
                        }

                        if (hasYear)
                        {
                            listeningToText += ", " + year;
                        }
                    } else if (hasArtist)
                    {
                        listeningToText += artist;
                        if (hasYear)
                        {
                            listeningToText += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        listeningToText += year;
                    }

                    listeningToText += ")";
                }

                if (item.isRemote())
                {
                    if (listeningToText.length() > 0)
                    {
                        listeningToText += " ";
                    }
                    listeningToText += item.uri;
                }

            } else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    listeningToText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Brings the player area in line with the service. When no service is bound, or the service
     * plays another playlist, the controls show a disabled idle state and the list is redrawn.
     * Otherwise the seek bar range, position, times and title come from the service, and the
     * progress loop starts if the service is playing. A new seek listener is attached on every
     * call.
     */
    private void updatePlayerControls()
    {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        if (audioService == null || !isPlayingPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when no title view has been found yet, or when statusText
            // is null or no_track. playTrack clears the view field, which forces the now-playing
            // text; otherwise an error or stream text set by AudioServiceReceiver stays through a
            // routine refresh.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            } else
            {
                if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
            }

            int currentTime = audioService.getPosition();
            if (currentTime != -1)
            {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1)
            {
                setTotalTime(TimeFormatter.format(duration));
            } else
            {
                setTotalTime("0:00");
            }

            // Starts the one-second progress loop, which stops itself once the service is no
            // longer playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, and only while the service plays this playlist. Otherwise
                // the time label follows the thumb without moving playback.
                if (fromUser && audioService != null)
                {
                    if (isPlayingPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Records the text in statusText even when no title view exists, so the value still reaches
     * the saved instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayButtons(boolean playing)
    {
        // The pause button shows only when the service is playing and holds this activity's
        // playlist; in every other case the play button shows. For example, when another
        // activity's playlist is playing, play stays visible here.
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Routes the player buttons. Play, pause and stop act only when a service exists. Previous and
     * next command the service when it plays this playlist. Otherwise they only move the activity
     * playlist's current index and redraw the list without starting playback, and a toast reports
     * when there is no playlist at all.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        // Main buttons.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands the activity's playlist to the service, then sends the play
                // action for the current index, or for 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = (0);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(pauseIntent);
            }

        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }
        } else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {

                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(prevIntent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {

                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(nextIntent);
            } else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle is a two-state toggle: SEQUENTIAL switches to SHUFFLE, and any other mode
            // switches back to SEQUENTIAL.
            ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * Stops the blinker and makes the current time visible again. This needs currentTimeView,
     * which setCurrentTime looks up lazily, and does nothing before that lookup.
     */
    private void startTitleBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when a service is bound, the activity has a playlist, and isSamePlaylist says the
     * service holds the same one. Most UI updates and all AudioServiceReceiver handling depend on
     * this check.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Selects the track in the activity's playlist. Then, if the adapter has an item at that index
     * and a service exists, it hands the service this playlist and sends the play action for the
     * index. When the adapter, the item or the service is missing nothing plays, but the index has
     * still been changed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = (0);
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);

                this.startService(playIntent);
                // Clearing the cached title view makes the next updatePlayerControls show the
                // service's now-playing text instead of the previous title.
                trackTitleView = null;

                // If the connection has been lost, binding again with the play intent lets
                // onServiceConnected refresh the controls; otherwise they are refreshed now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    this.bindService(playIntent, playbackConnection, AudioService.BIND_AUTO_CREATE);
                } else
                {
                    updatePlayerControls();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index means the click did not resolve to a row, so it is ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Adds one entry per enabled action, using the group id to encode the action and the item id
     * to carry the row index, which onContextItemSelected reads back. No entries are added when
     * there is no playlist or the index is out of range.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info, group 6, is offered only when the row resolves to an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are offered only on devices with telephony, matching the check in setAs.
        if (ringtoneEnabled && isPhoneDevice())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index given in onCreateItemContextMenu. INVALID_POSITION
        // (-1) marks an item that is not one of these entries, so it goes to the superclass.
        int index = item.getItemId();
        if (index == ListView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info only shows the progress dialog here; onPrepareDialog reads
            // pendingTrackItem and starts the fetch.
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    // Setting a system sound needs the WRITE_SETTINGS grant first; requestSetAs
                    // then handles storage permission, so the two steps always run in that order.
                    if (canWriteSettings())
                    {
                        requestSetAs(1, index);
                    } else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetAs(2, index);
                    } else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetAs(3, index);
                    } else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            // Sharing sends plain text built from the selected row, and the theme name is used if
            // that text is empty.
            case 4: // Share
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String listeningToText = getListeningText(selectedItem);
                            if (listeningToText.length() == 0)
                            {
                                listeningToText = getString(R.string.listening_to,
                                        ThemeResolver.getName(this, this.themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else
                        {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;

            // Download-then-play applies only to remote items that are not live streams. It builds
            // a play intent for this track and playlist, wraps it in a PendingIntent, and gives
            // that to the cache service. This goes through the bound service when there is one, or
            // otherwise through a DOWNLOAD intent with AUTOPLAY set.
            case 11: // Download, then play
                if (playlist != null)
                {
                    AudioItem playerItem = playlist.getItem(index);
                    if (playerItem != null && playerItem.isRemote() && !playerItem.type.isLiveStream())
                    {
                        // A fresh id per request gives each PendingIntent its own request code, so
                        // two downloads do not share or overwrite one PendingIntent whose intents
                        // differ only in extras.
                        int cacheId = IdGenerator.next();
                        Playlist p = playlist;

                        // Post a new Intent to play this media (item).
                        String title = playerItem.title;
                        Intent mediaPlayIntent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                        mediaPlayIntent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                        mediaPlayIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);

                        if (p != null)
                        {
                            mediaPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_ID", p.id);
                        }
                        mediaPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119434_PlaylistManager.getKeyPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            mediaPlayIntent.putExtra("com.ElraRia.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that starts the playlist
                        // manager's load of the saved playlist file.
                        Intent loadIntent = Audio119434_PlaylistManager.createLoadIntent(this, "Audio119434_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        mediaPlayIntent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent notificationIntent = PendingIntent.getService(this, cacheId, mediaPlayIntent, 0);

                        if (notificationIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadWithOptions(playerItem.uri, false, true, notificationIntent);
                            } else
                            {
                                Intent cacheIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ElraRia.extra.FROM_URI", playerItem.uri);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", notificationIntent);

                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            int msgId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download, again only for remote, non-live items; the intent fallback sets
            // AUTOPLAY to false.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem playerItem = playlist.getItem(index);
                    if (playerItem != null && playerItem.isRemote() && !playerItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(playerItem.uri);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ElraRia.extra.FROM_URI", playerItem.uri);
                            downloadIntent.putExtra("com.ElraRia.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, this entry does nothing.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem playerItem = playlist.getItem(index);
                    if (playerItem != null)
                    {
                        audioCacheService.cancelDownload(playerItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; on any other row they do nothing.
            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    boolean pauseTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (pauseTrack)
                    {
                        audioService.startPosition = (0);
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean stopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (stopTrack)
                    {
                        audioService.startPosition = (0);
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        this.startService(stopIntent);
                    }
                }
                break;

            // Rewinding the current track seeks playback to 0 and also resets its stored position.
            // For any other row only the cache service's stored position is reset, which needs the
            // service to be bound. The list is redrawn only if one of these happened.
            case 18: // Rewind to the start
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentTrack)
                    {
                        audioService.startPosition = (0);
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPosition(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemPosition(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19: // Delete from cache
                if (playlist != null)
                {
                    AudioItem playerItem = playlist.getItem(index);
                    if (playerItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(playerItem.uri);
                        } else
                        {
                            Intent deleteIntent = new Intent("com.ElraRia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ElraRia.extra.FROM_URI", playerItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when a check inside it skipped the action.
        return true;
    }

    /**
     * The set-as request that is waiting on a permission step, or -1 when there is none. Both
     * fields are set before any dialog or system request, and they are cleared on denial, on
     * cancel or once the request is done.
     */
    private int pendingType = -1;
    private int pendingItem = -1;

    /**
     * Before API 23, WRITE_SETTINGS needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Explains why the write-settings grant is needed. Yes opens the system screen for this
     * package with request code 50, and onActivityResult continues from there. No or cancel clears
     * the pending request.
     */
    private void requestWriteSettings(final int setAsType, final int trackIndex)
    {
        pendingType = setAsType;
        pendingItem = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingItem = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The grant is checked directly rather than through resultCode. If it was given, the
            // stored request goes on into requestSetAs, which may still ask for storage
            // permission.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingItem != -1)
                    {
                        requestSetAs(pendingType, pendingItem);
                    }
                } else
                {
                    pendingType = -1;
                    pendingItem = -1;
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the set-as types used in requestSetAs. An empty grantResults, as
     * when the request is interrupted, counts as a denial. The pending values are cleared
     * afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAs(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItem = -1;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is
     * not a live stream, and telephony when the type is a ringtone. Each failure shows a toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAs(int trackIndex, int type)
    {
        boolean externalStorageActive = isExternalStorageMounted();
        if (!externalStorageActive)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, typeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            String errorMessage = getString(R.string.error_no_playlist);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(trackIndex))
        {
            selectedItem = playlist.getItem(trackIndex);
        }

        if (selectedItem == null)
        {
            String errorMessage = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, typeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
        {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // The service reports back with RINGTONE_SET or ERROR broadcasts, which onStart registers
        // SetRingtoneReceiver for.
        Intent setAsIntent = new Intent(this, SetRingtoneService.class);

        setAsIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", selectedItem);
        setAsIntent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setAsIntent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);

        this.startService(setAsIntent);
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws. setAs receives
     * only these three from requestSetAs and onRequestPermissionsResult.
     */
    private String typeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
     * without telephony.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119434_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        boolean enabled = true;

        return enabled;
    }

    /**
     * Asks the shared static checker, using the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return Audio119434.parentChecker.isReachable(this, "material");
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Share is pinned to the action bar, or removed when disabled. The refresh item is kept only
     * while needRefreshAction holds and is remembered for the animation, which starts here if it
     * was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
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
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle items leave handled false, so their result comes
     * from the superclass after the mode has already changed, and the repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh stores the scroll position first and then expands the playlist again from
            // resources.
            case R.id.refresh:
                handled = true;
                saveListPosition();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                handled = true;

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(stopIntent);
                }

                break;

            // The share text comes from the service's now-playing text, skipping the no_track
            // placeholder, plus the URI of a remote current item. Without a track, it comes from
            // the activity playlist's current item, and as a last resort from the theme name.
            case R.id.share:
            {
                handled = true;
                String listeningToText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listeningToText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        String urlText = currentItem.uri;

                        if (listeningToText.length() > 0)
                        {
                            listeningToText += " ";
                        }
                        listeningToText += urlText;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != ListView.INVALID_POSITION)
                {
                    AudioItem selectedItem = playlist.getCurrentItem();

                    listeningToText = getListeningText(selectedItem);
                }


                if (listeningToText.length() == 0)
                {
                    String themeName = ThemeResolver.getName(this, this.themeId);
                    listeningToText = getString(R.string.listening_to, themeName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                this.startActivity(intent);
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is prepared, so
     * changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeSubmenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatModeSubmenu.findItem(menuItemId);
                if (repeatModeMenuItem != null)
                {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds AudioService unless it is bound or a bind is pending, binds AudioCacheService when it
     * is not bound, and registers the three receivers with the broadcastManager created in
     * onCreate. The closing updatePlayerControls shows the idle state until the connection arrives
     * and refreshes the controls again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, playbackConnection, AudioService.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            this.bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, AudioService.BIND_AUTO_CREATE);
        }

        // Playback broadcasts cover state, now-playing text, position, track changes and errors,
        // and all of them are handled by AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119434.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Sets up the player controls, the list and the playlist. When the manager is not already
     * loading, the playlist is either loaded through the manager (if expandable) or built directly
     * from the track resource arrays. If a load is already running, the activity waits for the
     * manager's broadcast instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio119434_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep their own id, which onToolbarSwatchReady later
            // looks up as music_controls.
            stub.setInflatedId(ViewStub.NO_ID);

            View stubInflated = stub.inflate();

            if (stubInflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Obtain the theme ID value and store it for later reference.
        if (this.themeId == -1)
        {
            this.themeId = ThemeResolver.resolve(this);
        }

        Intent intent = this.getIntent();

        boolean restoringTrackInfo = false;

        // State from a previous instance restores the track info fields, the title and the menu
        // flags. A saved pendingTrackItem also counts as restoring track info.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not restart a track.
        if (intent != null && savedInstanceState == null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is not already loading, the playlist source is chosen now. Expandable
        // playlists are loaded with a maximum age of 0 while track info is showing or being
        // restored.
        if (!Audio119434_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio119434_track_types,
                    R.array.Audio119434_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000); // 24 hours
            } else
            {
                // A non-expandable playlist is built here from the file, title, description and
                // type arrays, with the fixed id and the stored modes, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio119434/playlist_92";

                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio119434_track_files,
                        R.array.Audio119434_track_titles,
                        R.array.Audio119434_track_descriptions,
                        R.array.Audio119434_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else
        {
            // A load is already running, as after recreation during one. Expandability is
            // recomputed only on a fresh start, because saved state restores it otherwise, and the
            // spinner restarts if the manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119434_track_types, R.array.Audio119434_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio119434_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyTheme take its colours from the toolbar theme;
        // onToolbarSwatchReady can call it again with a swatch colour.
        applyTheme(-1);
    }

    /**
     * Gives the list the current playlist, creating the adapter the first time, and restores the
     * scroll position. It then plays a pending track only when a service exists and is idle for
     * this purpose: stopped, or paused on a different playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119434));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (pendingAutoPlayTrack >= 0)
                {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For example, if the service is paused on this same playlist, the pending
                    // track is not played and the paused position stays, but the pending index is
                    // still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
                    {
                        playTrack(pendingAutoPlayTrack);
                    }

                    pendingAutoPlayTrack = -1;
                } else if (playFirstOnLoad)
                {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
                    {
                        playTrack(0);
                    }
                } else
                {
                    // With nothing pending there is nothing to clear, so the method ends here.
                    return;
                }

                playFirstOnLoad = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar when the menu item exists.
     */
    private void startRefreshAnimation()
    {
        boolean start = true;

        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            start = false;
        }

        // Start later if the refresh menu item does not exist yet.
        this.startProgressWhenReady = start;
    }

    /**
     * Restores the refresh icon and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns false for a null or empty name or when no cache service is bound; otherwise it
     * checks whether a file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Gives the service the newly loaded copy while keeping its playback position. If the
     * service's list differs from the activity's but is not the same playlist as the copy, the
     * service is left alone. Otherwise the copy takes the service's current index, where it can be
     * found, and the service's playback state, and then replaces the service's list.
     */
    private void syncServicePlaylist(Playlist copy)
    {
        if (audioService != null && copy != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {

                // Update the current playlist from the one in the service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(copy))
                    {
                        return;
                    }

                    // The service's own index is kept only while the copy holds the item the
                    // service reports as current at that index. Otherwise the item is looked up in the copy,
                    // first by item and then by URL, so an entry whose position changed is still
                    // found. If the service has no current item, the index becomes -1, and the
                    // check below leaves the copy's index alone.
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    if (serviceIndex == ListView.INVALID_POSITION
                            || !copy.isValidIndex(serviceIndex) || !AudioItem.areSame(copy.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // For example, the service reports index 3 for item X, but in the copy
                            // X has moved to 5. getItem(3) is not X, so indexOf finds 5 and the
                            // copy's current index becomes 5.
                            serviceIndex = copy.indexOf(serviceItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = copy.indexOfUri(serviceItem.uri);
                            }
                        } else
                        {
                            serviceIndex = -1;
                        }
                    }

                    if (copy.isValidIndex(serviceIndex))
                    {
                        copy.setCurrentIndex(serviceIndex);
                    }
                }

                copy.playbackState = (audioService.getState());
            }

            // When the service has no playlist at all, the copy is handed over without any index
            // or state changes.
            audioService.setPlaylist(copy);
            audioService.startPosition = (0);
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
     * Handles playback broadcasts only while the service plays this activity's playlist and
     * ignores all others, so playback started from another screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            boolean isTrack = isPlayingPlaylist();
            if (!isTrack)
            {
                return;
            }

            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                String stateTypeStr = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState stateType = AudioService.PlaybackState.valueOf(stateTypeStr);

                switch (stateType)
                {
                    // Playing refreshes all controls, which also restarts the progress loop, and
                    // stops the blinking.
                    case Playing:
                        updatePlayerControls();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the position and the time, and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing already shows the pause button and resets the time, with the new
                    // track's text as the title.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Every state change redraws the list so that the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                String streamName = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped, a new text blanks
                // the title instead, unless the title already shows no_track.
                if (streamName == null || streamName.length() == 0)
                {
                    streamName = getString(R.string.no_track);
                } else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            // The track isn't playing, get rid of the text.
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    streamName = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(streamName);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(broadcastAction))
            {
            } else if ("com.ElraRia.broadcast.ERROR".equals(broadcastAction))
            {
                // An error replaces the title; a missing message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if ("com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
            {
            } else if ("com.ElraRia.SetRingtoneService.ERROR".equals(broadcastAction))
            {
            }
        }
    }

    /**
     * Takes the playlist the manager produced after a load or an expansion, keeps the stored
     * modes, syncs it into the service and the list, and controls the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if ("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
            {
                // Computed before the playlist is replaced, so it compares against the old list.
                // It is true when the service has no playlist or holds the old one, and in that
                // case the service is given the new list below.
                boolean isPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are written onto the loaded list, replacing whatever modes it
                // carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio119434_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    // A freshly loaded list is written back at once through sendSavePlaylist.
                    sendSavePlaylist();

                    if (isPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = (0);
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
            {
                // When no usable saved copy exists, the list is expanded from resources, and the
                // expansion saves it afterwards.
                expandPlaylist();
            } else if ("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
            {
                boolean isTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio119434_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateIndicators();

                    if (isTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = (0);
                    }
                }

                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.ElraRia.Audio119434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
            {
            } else if ("com.ElraRia.Audio119434.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
            {
                String extra = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");

                if (extra != null)
                {
                    // valueOf throws if STATUS is not a PlaylistStatus name. Only ERROR_EXPANDING
                    // has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts an expansion of the track resource arrays in the playlist manager. The manager gets a
     * base playlist with the fixed id, source, stored modes and owner through setCurrentPlaylist,
     * set before startService, and gets the resource ids through the intent. SAVE_AFTER_EXPANDING
     * asks it to save the result. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast, or until onStop.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ElraRia.Audio119434.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio119434_PlaylistManager.class);
        Playlist.PlaylistExpander pBuilder = new Playlist.PlaylistExpander(this);
        pBuilder.id = "Audio119434/playlist_92";
        pBuilder.source = PlaylistSource.AUTOMATIC;
        pBuilder.shuffleMode = getShuffleMode();
        pBuilder.repeatMode = getRepeatMode();
        pBuilder.ownerClassName = getClass().getName();
        Audio119434_PlaylistManager.setCurrentPlaylist(pBuilder.build());

        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119434_track_files);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119434_track_titles);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119434_track_descriptions);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119434_track_types);
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119434_playlist.json");
        expandIntent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);

        this.startRefreshAnimation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Runs after onStop(), before onStart(). Only occurs when the activity
        // is being restored from the background (not when first started).
        super.onRestart();

        // Only expandable playlists are refreshed here. After the ads are reset, status EXPANDED
        // triggers a new expansion and SAVED reloads the saved file; any other status leaves the
        // list as it is.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio119434_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row and the player state in this activity's preferences.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // audioService is cleared here rather than in onStop, so the reference survives while the
        // activity is only stopped.
        audioService = null;
        // The blinker would otherwise keep ticking on this activity's views after it is gone.
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones read in onCreate. The track info scroll offset is stored
     * only while the dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist and cancels the cache sync. It unbinds both services and resets
     * their flags so that onStart binds again, unregisters the receivers, drops the cached title
     * view and seek bar (which later calls look up again), and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Saving is skipped while the manager is busy, so a save does not run alongside a load
            // or an expansion.
            if (!Audio119434_PlaylistManager.isBusy(this))
            {
                sendSavePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            this.unbindService(cacheConnection);
            cacheBound = false;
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

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone; any other colour becomes the
     * background of the controls bar. The theme is then applied with colorPrimaryDark, where -1
     * again means the toolbar theme's colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int colorPrimaryDark)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        this.applyTheme(colorPrimaryDark);
    }

    private int toolbarColor;

    /**
     * When colorPrimaryDark is -1, accentColor is set from the toolbar theme's primary text
     * colour, and is left unchanged if the theme attribute is missing; otherwise accentColor is
     * colorPrimaryDark. tintColor is the secondary text colour derived from the accent, or the
     * accent itself without a toolbar theme. Play, pause, previous, next and the time and title
     * texts use accentColor, and the shuffle and repeat indicators use tintColor.
     */
    private void applyTheme(int colorPrimaryDark)
    {
        if (colorPrimaryDark == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int lightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = lightColor;
            }
        } else
        {
            accentColor = colorPrimaryDark;
        }

        tintColor = accentColor;

        // This local themeId is the toolbar theme resource; within this method it hides the field
        // of the same name.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            int darkColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
            tintColor = darkColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get tintColor here whatever the mode is; updateShuffleIndicator and
        // updateRepeatIndicator colour active modes with accentColor when they next run.
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for filling
     * and for saving the scroll offset, and both its OK button and cancelling clear
     * showingTrackInfo. Cancelling the progress dialog stops a running fetch and removes the
     * dialog, so the next request creates it anew.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(Audio119434.this);

                int detailsId = R.layout.audio_track_info;
                View detailsView = factory.inflate(detailsId, null);
                trackInfoView = detailsView;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(detailsView);

                Dialog trackInfoDialog =
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface arg0)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                result = trackInfoDialog;

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog infoDialog = new ProgressDialog(this);
                result = infoDialog;

                String message = getString(R.string.getting_track_info);
                infoDialog.setMessage(message);
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while no fetch runs only dismisses the dialog; removeDialog
                        // runs only when a task existed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }


            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Shows or hides one heading/line/text group of the track info dialog.
     *
     * @return True if the text view exists and shows the value.
     */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);

        // A null or empty value hides the heading, the line and the text together; views missing
        // from the layout are skipped.
        if (value != null && value.length() > 0)
        {
            if (heading != null)
            {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
        } else
        {
            if (heading != null)
            {
                heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
                line.setVisibility(View.GONE);
            }
            if (text != null)
            {
                text.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * For the info dialog, fills the title and the optional fields from the trackInfo fields and,
     * when a description shows, restores the saved scroll offset. For the progress dialog, starts
     * the fetch that matches the pending item: stream metadata for live streams, tags from an
     * asset file, or tags from a remote URI.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription))
                {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted, so the scroll runs after the scroll view has been laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem infoItem = this.pendingTrackItem;
            if (infoItem != null)
            {
                if (infoItem.type.isLiveStream())
                {
                    // Live streams are fetched only if their URL did not fail last time; a URL
                    // already known to be bad shows empty stream info without a download.
                    if (differsFromLastBadUrl(infoItem.uri))
                    {
                        this.pendingTrackItem = infoItem;
                        Downloader.DownloadListener streamListener = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onDownloaded(DownloadResult result)
                            {
                                // A null or empty result marks the URL as bad, so the next request
                                // for it skips the download.
                                if (result == null || result == DownloadResult.empty())
                                {
                                    lastBadUrl = infoItem.uri;
                                }
                                showTrackInfo(infoItem, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // A failure ends in onDownloaded(null) too, which records the URL.
                            }
                        };
                        Downloader streamTask = new Downloader(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                        return;
                    }

                    showTrackInfo(infoItem, DownloadResult.empty());
                    return;
                }

                this.pendingTrackItem = infoItem;
                // Tag results arrive here. The dialog work is posted to the activity's handler,
                // which was created on the main thread along with the activity, so the dialog
                // calls run there.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo tags)
                    {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // Missing tags leave album, artist and year empty.
                                trackInfoTitle = infoItem.title;
                                trackInfoAlbum = tags != null ? tags.album : "";
                                trackInfoArtist = tags != null ? tags.artist : "";
                                trackInfoYear = tags != null ? tags.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = infoItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                if (infoItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = infoItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Asset paths are resolved under the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog still appears, with the empty
                        // stream-style info from showTrackInfo.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(infoItem, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is treated as remote, and RemoteInfoTask reads its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }

            // With no pending item, the progress dialog is removed and a toast reports that no
            // track info could be obtained.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio119434.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title gets the current song
     * after a blank line. The stream section then lists, on separate lines, the online status
     * (status 0 shows the offline text), current and unique listeners, peak, maximum and bitrate.
     * Without metadata only the item title shows. Artist, album and year are always cleared.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else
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
     * Clears the fetch state at once on the calling thread, then replaces the progress dialog with
     * the info dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * A background pass that reconciles the cache service's records with the files on disk and
     * with playback. It marks entries cached or uncached, starts queued downloads, and sets the
     * playing, streaming, paused or stopped state. doInBackground returns whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, because the task reads the activity's playlist and both
         * services through it.
         */
        Audio119434 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean update = false;
            String itemPageUri;

            // Nothing can be checked without a playlist or a bound cache service, so the task
            // reports no change.
            if (playlist == null || activity.audioCacheService == null)
            {
                if (playlist != null)
                {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }

                return update;
            }

            // Read once per pass; queued remote, non-live items start downloading only when this
            // allows it.
            boolean canDownload = NetworkState.isDownloadAllowed();

            if (audioService != null)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another playlist, comparisons use an empty item, and the
                // isPlayingPlaylist checks below keep every row from being marked as playing.
                AudioItem playing = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int j = playlist.size();
                for (int i = 0; i < j && !isCancelled(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    itemPageUri = item.uri;

                    boolean isTrackPlaying = item.matches(playing);

                    if (activity.audioCacheService.isItemDownloaded(itemPageUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemPageUri);
                        // A complete entry stays complete only while its cached file exists.
                        // Otherwise it is marked incomplete.
                        if (cacheItem.cached)
                        {
                            if (!activity.cachedFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemCached(itemPageUri, false);
                                update = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED entry becomes cached if its file is present and is
                            // reset to NONE if the file is missing.
                            if (activity.cachedFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemCached(itemPageUri, true);
                            } else
                            {
                                activity.audioCacheService.setItemStatus(itemPageUri, CacheState.NONE);
                            }

                            update = true;
                        }

                        CacheState cacheState = cacheItem.state;
                        // For example, if row B is still recorded as PLAYING while row A is the
                        // one playing, B is set to STOPPED here and A to PLAYING or STREAMING
                        // further down.
                        if (canDownload && cacheState == CacheState.QUEUED)
                        {
                            if (item.isRemote() && !item.type.isLiveStream())
                            {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                && (!isPlayingPlaylist || !isTrackPlaying))
                        {
                            activity.audioCacheService.setItemStatus(itemPageUri, CacheState.STOPPED);
                            update = true;
                        }
                    }

                    // The current row gets STREAMING or PLAYING while the service plays and PAUSED
                    // while it is paused; in any other service state the row is left unchanged.
                    if (isPlayingPlaylist && isTrackPlaying)
                    {
                        CacheState newState;
                        if (audioService.isPlaying())
                        {
                            newState = audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                        } else if (audioService.isPaused())
                        {
                            newState = CacheState.PAUSED;
                        } else
                        {
                            continue;
                        }

                        activity.audioCacheService.setItemStatus(itemPageUri, newState);
                        update = true;
                    }
                }
            } else
            {
                // Without a playback service only the file reconciliation runs; entries whose
                // state already fits their files are skipped and do not count as a change.
                int j = playlist.size();
                for (int i = 0; i < j && !isCancelled(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;

                    itemPageUri = item.uri;

                    if (activity.audioCacheService.isItemDownloaded(itemPageUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemPageUri);
                        if (cacheItem.cached)
                        {
                            if (activity.cachedFileExists(cacheItem.fileName))
                            {
                                continue;
                            }

                            activity.audioCacheService.setItemCached(itemPageUri, false);
                        } else
                        {
                            if (cacheItem.state != CacheState.DOWNLOADED)
                            {
                                continue;
                            }

                            if (activity.cachedFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setItemCached(itemPageUri, true);
                            } else
                            {
                                activity.audioCacheService.setItemStatus(itemPageUri, CacheState.NONE);
                            }
                        }

                        update = true;
                    }
                }
            }

            return update;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only for a pass that was not cancelled and changed something,
            // and only while the list exists.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
