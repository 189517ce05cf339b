/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * command intents sent with startService. The list is built straight from resource arrays, or it
 * is loaded or expanded by Audio119322_PlaylistManager, which replies with local broadcasts; the
 * receiver then swaps in the new Playlist, aligns the service with it and redraws the rows.
 * onStart binds the audio and cache services and registers the receivers, and onStop undoes all of
 * it. Player broadcasts update the seek bar, times, title and play/pause buttons. Shuffle and
 * repeat modes persist in a shared preferences file and override the values held by the playlist
 * or the service. Row context menus set sounds after a chain of permission dialogs, fetch track
 * info behind a progress dialog, and manage cached downloads.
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
 * Handles clicks on the player control bar itself, and through PlaylistAdapter it gets row taps
 * and builds row context menus.
 */
public class Audio119322 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio119322_activity_title); }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected boolean isDetailActivity() {return false;}
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    protected boolean isToolbarEnabled() { return true; }
    protected boolean getHandleCustomWindowColor() { return false; }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Lowercasing the constant gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Row index to start once both the list and the service exist, or -1 for none. It is read from
     * the launch intent or saved state, and it is consumed, then reset to -1, in
     * onServiceConnected or refreshList, whichever can serve it first.
     */
    private int autoPlayTrack = -1;
    private boolean timeVisible = false;
    /**
     * When true, track 0 is started on the next service connection or list refresh, and both of
     * those paths set it back to false. onCreate clears it.
     */
    private boolean pendingRefresh = false;
    private MenuItem refreshMenuItem;
    /**
     * True only when startRefreshProgress ran before the refresh menu item existed, so
     * onCreateOptionsMenu still owes the spinner. Once the item exists the spinner is installed at
     * once and this flag goes back to false. It survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    private String statusText;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the track list
     * can be expanded.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Sound-setting request kept across permission and settings dialogs: 1 is ringtone, 2 is
     * notification and 3 is alarm. pendingPosition holds the track row. Both are -1 when nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still outstanding. onStop clears it together with serviceBound.
     */
    private boolean bindInProgress = false;

    /**
     * Tint for the controls and time labels until applyToolbarColors or the toolbar swatch
     * replaces it. Field initializers run in order, so secondaryColor starts as a copy of this
     * value.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = primaryColor;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * The fields from here to trackInfoDescription hold the track-info dialog contents, so that
     * onPrepareDialog can fill the reused dialog view and onSaveInstanceState can carry the dialog
     * across recreation.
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
     * Item whose info the progress dialog is fetching. It is non-null from the context-menu choice
     * until the fetch reports back, and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog. It is cancelled when that dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * volatile because isNewErrorUrl reads it from a download callback as well as from the main
     * thread. The value survives recreation under "LastBad7Html".
     */
    volatile String lastErrorUrl;
    /**
     * Keys in the activity's own getPreferences file, which is separate from PREFERENCE_FILE where
     * the shuffle and repeat modes live.
     */
    private final static String listPositionKey = "listIndex",
        stateKey = "playerState", currentTrackKey = "currentTrack";

    /**
     * -1 until onCreate resolves it. Share texts use its theme name when no track text is
     * available.
     */
    int themeId = -1;
    private boolean retainingConfig;

    /**
     * Tints the control bar from a text color. Play, pause, prev, next, the title and both times
     * get the primary color, and the shuffle and repeat indicators get a secondary color that
     * ThemeUtils derives from the primary. Every view is looked up fresh and null-checked, because
     * the control bar may not be inflated.
     */
    private void applyToolbarColors(int primary)
    {
        // An argument of -1 asks for the toolbar theme's primary text color. Colors are plain
        // ints, so a color whose bits are all set takes this path too. When the theme attribute
        // resolves to 0, primaryColor keeps its earlier value.
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        secondaryColor = primaryColor;
        // Resolved again because the lookup above runs only on the -1 path, while the secondary
        // color is needed for any primary color.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Swatch callback from the base activity. A primaryDark of -1 leaves the control bar
     * background alone, and primaryColor is passed on, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primaryColor)
    {
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * Shows pause only while the service is playing and holds this screen's playlist, and play
     * otherwise, so when both buttons exist exactly one is visible. For example, if the service is
     * playing a different list, play is shown even though audio is running.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        boolean show = false;
        if (playing && isPlayingCurrentPlaylist()) {
            show = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int vis = View.VISIBLE;
            if (show) {
                vis = View.GONE;
            }
            playButton.setVisibility(vis);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int vis = View.VISIBLE;
            if (!show) {
                vis = View.GONE;
            }
            pauseButton.setVisibility(vis);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts, separated by commas. For
     * example, title "Song", no artist, album "Live" and a year "Y" give "Song (Live, Y)". A
     * remote item gets a space and its URI appended. With no title the text is only the URI, and a
     * null item gives empty text. The text is then wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                text = title;

                // Remote tracks carry their address, so the shared text lets the receiver find the
                // stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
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

        // The format string is applied even when text is empty, so callers get the resource's
        // surrounding words rather than an empty string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Ids passed to showDialog, and matched again in onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2, PROGRESS_DIALOG = 3;
    static private boolean firstLaunch = true;
    /**
     * Feature switches read when menus are built. As initialized, share is offered and shown as a
     * toolbar action, while the ringtone, notification and alarm entries stay off.
     */
    private boolean showShareAction = true;
    private boolean canShare = true;
    private boolean canSetAlarmSound = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetRingtone = false;
    /**
     * Bound service instances. They are set in the ServiceConnection callbacks and are null before
     * the first connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoader playlistLoader;
    private AudioService audioService;
    private boolean serviceBound = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;


    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other row
     * starts playing through playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each context item encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row position in the item id. onContextItemSelected decodes both.
     * Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists. Otherwise the header
                // falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs telephony hardware. Notification and alarm sounds do not.
            if (canSetRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Routes control-bar clicks by view id. Play hands this playlist to the service and starts at
     * the list's current index, or 0 without a playlist. Pause and stop send bare commands. Prev
     * and next go to the service when it holds this list; otherwise they move only the local
     * cursor and redraw the rows so the highlight follows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Explicit intent with the service's own action string and class. The command
                    // is delivered through startService even while the activity is bound.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {

                // isPlayingCurrentPlaylist is true only with a non-null audioService, so the calls
                // below cannot see a null service.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so the next click turns shuffle
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Each click advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF, and shows a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The saved preference wins. loadSavedShuffleMode returns SEQUENTIAL whenever the preferences
     * object exists, so the playlist, service and default fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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
     * Same precedence as getShuffleMode: the stored value, whose default is OFF, comes first, then
     * the playlist, the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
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

    /**
     * Scrolls to the first-visible row stored by saveListPosition, or to row 0 when nothing has
     * been stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt(listPositionKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the playback state name and the current index. commit writes synchronously, so
     * the values exist before onPause returns or expandPlaylist runs. Nothing is written without a
     * layout manager.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(listPositionKey, index);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString(stateKey, playerState);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(currentTrackKey, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, as judged by isSamePlaylist, whether or not
     * audio is actually playing. Most UI paths use this to ignore a service busy with another
     * list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(svcPlaylist);
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone. When the telephony manager is unavailable, the
     * device is treated as having one.
     */
    private boolean hasPhone()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * From API 23 (M), writing system settings such as a ringtone needs the user's grant, which is
     * checked here. Earlier versions always report true.
     */
    private boolean canWriteSettings()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /** Serves as the ServiceConnection through which we communicate with the service. */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Marks the service bound, redraws the player, and stops the time flashing if this list is
        // paused. It then reconciles the lists: an empty service gets this playlist without
        // autoplay, and a service already holding the same playlist has its instance adopted, so
        // the adapter and service share one cursor and state. Last it serves a pending autoplay or
        // refresh start and redraws the indicators.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) timeBlinker.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // The service's copy replaces the local one so that index and playback state
                    // changes made by the service show in the rows.
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                // A requested track wins over pendingRefresh, and both flags are cleared so the
                // start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference, and onStart checks
        // serviceBound before binding again.
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Returns false for null and for the URI already recorded in lastErrorUrl; only a different
     * non-null value counts as new.
     */
    private boolean isNewErrorUrl(String url)
    {
        boolean value = false;
        if (url != null) {
            value = !url.equals(lastErrorUrl);
        }
        return value;
    }

    /**
     * Called from download callbacks, so the dialog work is posted to the main-thread handler. For
     * a non-empty result, the title gets the stream's song title after a blank line, and the
     * message lists online or offline status, listener counts and bitrate on separate lines. For a
     * null or empty result it shows only the item title and an empty message, which hides the
     * stream section in onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    String title;
                    String message;

                    // The check against DownloadResult.empty() is by reference, not equals.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        int resId;
                        // Any nonzero status selects the online text, and 0 selects offline.
                        if (result.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        message = getString(resId) + newLine;

                        message += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        message += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        message += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        message += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        message = "";
                    }

                    trackInfoTitle = title;
                    // Artist, album and year are blanked so the sections left over from an earlier
                    // file-tag dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = message;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog made by onCreateDialog, and onPrepareDialog
                    // copies the fields above into its view each time.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local list and the service's list and shuffles each when
     * turning shuffle on. The service list is shuffled only when there is no local list or it does
     * not match the local one. It then redraws the indicator, persists the mode name, and toasts
     * only a non-empty message, so menu calls with null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.matches(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Named shared file, separate from getPreferences, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL, and any unlisted mode through the default label, resets the plain shuffle icon
     * with the secondary tint. SHUFFLE keeps the current drawable and switches to the primary
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * mode is then persisted like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon. OFF is tinted
     * with the secondary color and the two active modes with the primary color. The setColorFilter
     * call at the end sets the tint that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView i = (ImageView)findViewById(R.id.indicator_repeat);
        if (i != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                default:
                case OFF:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }
            i.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Defaults to OFF. valueOf throws IllegalArgumentException if the stored string is not a
     * RepeatMode constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String value = pref.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL. The stored value must be a ShuffleMode constant name, or valueOf
     * throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String value = pref.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Moves the local cursor and plays only if the adapter has an item at index and a service
     * instance exists. The service gets this playlist with autoplay off and a play command
     * carrying TRACK_INDEX. If not yet bound, the same intent is also used to bind. Otherwise the
     * player UI is redrawn at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        boolean play = false;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            play = true;
        }
        if (play && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the title check in updatePlayerUi true, so the new
            // track's title is taken from the service instead of keeping the old text.
            trackTitleView = null;

            if (!serviceBound) {
                // Establish a connection with the service.
                bindInProgress = true;
                // The binding reaches onServiceConnected, which redraws the UI. There
                // bindInProgress stops onStart from binding again.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressRunning = false;
    }
    
    /**
     * Installs a ProgressBar as the refresh item's action view when the item exists. Otherwise it
     * sets progressRunning so onCreateOptionsMenu can install it later.
     */
    private void startRefreshProgress()
    {
        boolean start = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            start = false;
        }
        progressRunning = start;
    }

    /**
     * statusText is stored even without a view, because it is saved with the instance state and
     * compared against the no_track text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing without a seek bar, which is looked up again on each call. When the service
     * holds this list, it enables seeking, sets the range to the track duration, fills the title
     * if none is shown, and writes the position and total, with -1 shown as 0:00. While audio
     * plays it schedules progressUpdater one second later. Otherwise it disables and zeros the
     * bar, shows the no_track title, flashes the time and redraws the rows.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the no_track text is shown, so a fresher broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeLabel;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeLabel = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }

                    setCurrentTimeText(timeLabel);
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeLabel = TimeFormatter.format(total);
                    } else {
                        timeLabel = "0:00";
                    }
                    setTotalTimeText(timeLabel);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek. The setProgress calls made by progressUpdater and
                    // broadcasts arrive with fromUser false and are ignored here.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlinking();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop. Clearing seekBar in onStop also stops it
     * at the next run. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null) {
                String timeLabel;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeLabel = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeLabel = "0:00";
                }
                setCurrentTimeText(timeLabel);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The label view is looked up once and then cached. onStop does not clear this one.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Each run flips the current-time label between visible and invisible, so calling it
     * repeatedly makes the time flash. timeVisible holds the state for the next run.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null) {
                int vis;
                if (timeVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(vis);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Needs currentTimeView to have been looked up already, which setCurrentTimeText does. It
     * starts flashing from a visible label.
     */
    private void startTimeBlinking()
    {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches manager broadcasts by action string. Loaded and expanded lists are taken in, a
     * missing saved list triggers an expansion, and an error with status ERROR_EXPANDING only
     * stops the refresh spinner. The STATUS extra must name a PlaylistStatus constant for valueOf.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                processPlaylistLoaded();
            } else if ("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                processPlaylistNotLoaded();
            } else if ("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                processPlaylistExpanded();
            } else if ("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ElraRia.Audio119322.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElraRia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstat = PlaylistStatus.valueOf(status);
                    switch (pstat) {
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
     * Notes, before the swap, whether the service is idle (no list) or holds this playlist. It
     * carries the current repeat and shuffle modes into the freshly loaded list, aligns the
     * service, rebinds the rows, redraws the indicators and asks the manager to save. An idle or
     * same-list service is then given the new instance.
     */
    private void processPlaylistLoaded()
    {
        boolean runningCurrentPlaylist = false;
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
                runningCurrentPlaylist = true;
            }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands over the loaded list through this static slot. A null result leaves
        // the current list untouched.
        Playlist list = Audio119322_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
            playlist = list;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServiceWithPlaylist();
            refreshList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            savePlaylist();
            if (runningCurrentPlaylist) {
                // runningCurrentPlaylist can only be true when audioService was non-null above, so
                // this dereference has a service to work on.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }

            // A paused service on this list keeps a steady time label, so the flashing started by
            // updatePlayerUi is stopped.
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) timeBlinker.stop();
            }
        }
    }

    /**
     * action is 1, 2 or 3 and doubles as the permission request code; position is the track
     * position. Without storage permission, the request is remembered, and a rationale
     * dialog is shown first when the platform asks for one. With permission granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void setAsSound(int action, int position)
    {
        // Recorded before any dialog so the permission result and the confirm dialog can continue
        // the same request.
        pendingRequestCode = action;
        pendingPosition = position;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is reused as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio119322.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission is already granted, so the code maps straight to a RingtoneManager type.
            // A code other than 1, 2 or 3 sets nothing.
            switch (action) {
                case 1:
                    startSetSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track, and a
     * phone when the type is ringtone. Only then does it start SetRingtoneService with the item,
     * the playlist folder and the type. Each failed check ends with a toast naming the reason, and
     * the live-stream and storage toasts include the sound type.
     */
    private void startSetSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm. The
     * callers here pass only those three constants.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int r;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;
        }
        return getString(r);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, okListener)
            .setNegativeButton(android.R.string.no, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is reused, so quick mode toggles replace the shown text instead of queuing toasts.
     * Null or empty messages are dropped.
     */
    private void showToast(String message)
    {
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
     * Publishes a new playlist that carries the current modes as the manager's current list, then
     * sends EXPAND with the resource arrays of files, titles, descriptions and types, asking the
     * manager to save afterwards. The reply comes as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ElraRia.Audio119322.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio119322_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio119322/playlist_74";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Playlist p = expander.build();

        // Set before startService so the manager finds the list when it handles the EXPAND
        // command.
        Audio119322_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119322_track_files);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119322_track_titles);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119322_track_descriptions);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119322_track_types);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119322_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ElraRia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElraRia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int lastRotation = -1;
    private Toast toast = null;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * download and tag-reading callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();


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
     * Checks the radio entries that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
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
                mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share to the toolbar with its icon, or removes it. The refresh item is kept only when
     * needRefreshAction is set, and then a spinner deferred by startRefreshProgress is installed
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            if (progressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stop and the three repeat entries act on the service or playlist, and the repeat entries
     * need a playlist. The shuffle entries leave handled false, so super also receives them. Share
     * prefers the service's now-playing text plus the URI of a remote item, then a description of
     * the local current item, and last the theme name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode rptMode;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;

            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rptMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rptMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rptMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rptMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rptMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rptMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    }
                }

                // An empty message falls back to listening_to with the theme name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getName(this, themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }

        // Items not handled here go to the base activity.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    private static final String PREFERENCE_FILE = "com.ElraRia.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE",
        PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Asks the manager to load the saved JSON playlist if it is younger than staleTime
     * milliseconds. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleTime)
    {
        Intent intent = new Intent("com.ElraRia.Audio119322.PlaylistManager.action.LOAD", null, this, Audio119322_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119322_playlist.json");
        intent.putExtra("com.ElraRia.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
        startService(intent);
    }

    /**
     * Saves the scroll row, the playback state and the current index whenever the screen leaves
     * the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Publishes this screen's list as the manager's current playlist before sending SAVE, because
     * the manager saves that slot to the JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ElraRia.Audio119322.PlaylistManager.action.SAVE", null, this, Audio119322_PlaylistManager.class);
        intent.putExtra("com.ElraRia.PlaylistManager.extra.FILENAME", "Audio119322_playlist.json");
        Audio119322_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Besides the dialog fields, it stores the autoplay request, a pending fetch item and the
     * flags onCreate needs to rebuild the menu state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("AutoPlayTrack", autoPlayTrack);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrim = trackInfoView.findViewById(R.id.scrollview);
            if (scrim != null) {
                trackInfoScrollY = scrim.getScrollY() ;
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
     * Aligns the service with this playlist. If the service holds a different playlist (not the
     * same by isSamePlaylist), it returns without touching the service. If it holds the same
     * playlist in a non-matching copy, the local cursor is moved to the service's current item.
     * For example, service index 3 with the item now at row 5 gives setCurrentIndex(5). In every
     * other case the local list is handed to the service.
     */
    private void syncServiceWithPlaylist()
    {
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is tried first, because after an unchanged order it
                    // already points at the right row.
                    int index = svcPlaylist.getCurrentIndex();
                    // When the playlist does not hold the service's current item at the service
                    // list's own index, the search uses the service's current item directly. With
                    // no current item, the index becomes -1 and the current index is left
                    // unchanged.
                    if (index == -1 || !playlist.isValidIndex(index) || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A search that found nothing returns -1, which fails isValidIndex, so the
                    // cursor keeps its old value.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The local list takes the service's playback state whenever the service holds a
                // list, so the rows draw the right play or pause mark.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll row. A
     * pending autoplay or refresh start runs only when the service is stopped, or paused on a
     * different list, so a track active on this list is not restarted. autoPlayTrack is cleared
     * either way. Without a playlist or a service the pending flags stay for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119322));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean runningCurrentPlaylist = false;
                Playlist svcPlaylist = audioService.getPlaylist();
                runningCurrentPlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !runningCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean runningCurrentPlaylist = false;
                Playlist svcPlaylist = audioService.getPlaylist();
                runningCurrentPlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !runningCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * No usable saved list was found, so the list is rebuilt from the resource arrays.
     */
    private void processPlaylistNotLoaded()
    {
        expandPlaylist();
    }

    /**
     * Works like processPlaylistLoaded but asks for no save, since the expansion request already
     * set SAVE_AFTER_EXPANDING. It stops the spinner even when no list arrived.
     */
    private void processPlaylistExpanded()
    {
        boolean runningCurrentPlaylist = false;
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
                runningCurrentPlaylist = true;
            }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist list = Audio119322_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
            playlist = list;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServiceWithPlaylist();
            refreshList();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (runningCurrentPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
        stopRefreshProgress();
    }

    /**
     * The track-info dialog is created once and its view is kept in trackInfoView for
     * onPrepareDialog and the scroll save. OK and cancel both clear showingTrackInfo, so the
     * dialog is not restored after recreation. Cancelling the progress dialog cancels a running
     * fetch and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                View view = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    /**
     * Runs on every showDialog. For track info it fills the title, or the no-title text, and shows
     * each artist, album, year, stream and description section only when its text is non-empty.
     * For the progress dialog it starts the fetch for pendingItem: a live stream goes to
     * Downloader, an asset file to AssetInfoTask, and any other file to RemoteInfoTask. Without an
     * item it closes and toasts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String info;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            info = trackInfoTitle;
                        } else {
                            info = getString(R.string.track_has_no_title);
                        }
                        tv.setText(info);
                    }

                    View hv = null;
                    View vv = null;
                    tv = null;

                    hv = trackInfoView.findViewById(R.id.artist_heading);
                    vv = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        int vis = View.VISIBLE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(vis);
                        }
                    } else {
                        int vis = View.GONE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) tv.setVisibility(vis);
                    }

                    hv = trackInfoView.findViewById(R.id.album_heading);
                    vv = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        int vis = View.VISIBLE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(vis);
                        }
                    } else {
                        int vis = View.GONE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) tv.setVisibility(vis);
                    }

                    hv = trackInfoView.findViewById(R.id.year_heading);
                    vv = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        int vis = View.VISIBLE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(vis);
                        }
                    } else {
                        int vis = View.GONE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) tv.setVisibility(vis);
                    }

                    hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        int vis = View.VISIBLE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(vis);
                        }
                    } else {
                        int vis = View.GONE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) tv.setVisibility(vis);
                    }

                    hv = trackInfoView.findViewById(R.id.description_heading);
                    vv = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        int vis = View.VISIBLE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) {
                            vv.setVisibility(vis);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(vis);

                            final ScrollView scrim = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrim != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out, restoring the offset saved before recreation.
                                scrim.post(new Runnable() {
                                    public void run() {
                                        scrim.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        int vis = View.GONE;
                        if (hv != null) hv.setVisibility(vis);
                        if (vv != null) vv.setVisibility(vis);
                        if (tv != null) tv.setVisibility(vis);
                    }
                }
                break;

            case PROGRESS_DIALOG:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    String url = item.uri;
                    // Live streams: metadata is fetched only when the URI differs from
                    // lastErrorUrl; otherwise the dialog opens with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewErrorUrl(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                public void onDownloaded(DownloadResult result)
                                {
                                    showTrackInfo(item, result);
                                }

                                public void onError(String url, int code)
                                {
                                    // An unreachable server (-1) or a malformed URL (-3) is kept,
                                    // so that stream is not asked again; onDownloaded(null)
                                    // follows, which shows the empty result.
                                    if (code == Downloader.ERROR_URL || code == Downloader.ERROR_CONNECTION) {
                                        lastErrorUrl = url;
                                    }
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            infoTask = downloader;
                            downloader.execute(new String[] {url});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            public void onTrackInfo(TrackInfo info)
                            {
                                // Tags that could not be read come as null.
                                if (info == null) {
                                    handleTrackInfoDownloadError();
                                    return;
                                }
                                infoTask = null;
                                // pendingItem is preferred when still set. Otherwise the item
                                // captured when the fetch began is used.
                                final AudioItem infoItem = pendingItem != null ? pendingItem : item;
                                pendingItem = null;

                                final TrackInfo trackInfo = info;

                                if (handler != null) {
                                    // The listener may be called from the background task, so the
                                    // dialog update is posted to the main thread.
                                    handler.post(new Runnable() {
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            String title = infoItem.title;

                                            trackInfoTitle = title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            public void handleTrackInfoDownloadStarted()
                            {
                            }

                            public void handleTrackInfoDownloadProgress(int percent)
                            {
                            }

                            public void handleTrackInfoDownloadError()
                            {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and url "a.mp3" open "music/a.mp3", and a null or
                                // empty folder opens url unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(path);

                                task.execute(new AssetFileDescriptor[] {
                                    assetFileDescriptor
                                });
                            } catch(IOException ex) {
                                // An unopenable asset still ends in a dialog, with the item title
                                // and description and no tag sections.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run()
                                        {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {url});
                        }
                    }
                } else {
                    // Without an item nothing can be fetched, so the progress dialog is removed on
                    // the next main-loop pass and a toast explains why.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audio119322.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id, as set in
     * onCreateItemContextMenu. Group 6 opens track info through the progress dialog. Groups 1 to 3
     * set sounds, 4 shares, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops, 18 rewinds and 19 deletes a cached file. An item id of -1 or an unknown group goes
     * to super. Every other path reports the item handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int id = item.getItemId();

        if (id == -1) return super.onContextItemSelected(item);

        int grp = item.getGroupId();
        if (grp != 6) {
            switch (grp) {
                case 1:
                    // Ringtone.
                    if (canSetRingtone) {
                        // Write-settings access is asked for first, and setAsSound then handles
                        // the storage permission, so both grants are in place before
                        // SetRingtoneService starts.
                        if (canWriteSettings()) {
                            setAsSound(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2:
                    // Notifications.
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setAsSound(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3:
                    // Alarm.
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setAsSound(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4:
                    // Share.
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null) {
                                String message = describeTrack(currentItem);
                                if (message.length() == 0) {
                                    String title = ThemeResolver.getName(this, this.themeId);
                                    message = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                int err = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int err = R.string.error_no_playlist;
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep this PendingIntent and the load one
                            // distinct, since PendingIntents whose request code and intent match
                            // are shared by the platform.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.ElraRia.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", id);
                            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.ElraRia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119322_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ElraRia.extra.TITLE", title);
                            }
                            // The load intent rides along so that whatever starts playback after
                            // the download can reload this screen's playlist file first.
                            Intent loadIntent = Audio119322_PlaylistManager.buildLoadIntent(this, "Audio119322_playlist.json");
                            intent.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Without one, a
                                // DOWNLOAD command carries the same autoplay PendingIntent to the
                                // service.
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ElraRia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ElraRia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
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
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.ElraRia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElraRia.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is valid, so a tap on a row here cannot halt another list's playback.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // Rewind seeks the service to 0 when it plays this list, and in both
                        // branches resets the cached resume position of the row's URI to 0 when
                        // the cache service is bound. Rows are redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.getUri(id), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.getUri(id), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.ElraRia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElraRia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Track info.
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(id);
                if (currentItem != null) {
                    pendingItem = currentItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
        }
        return true;
    }

    /**
     * Stores the request, then asks for confirmation. Yes opens the system write-settings screen
     * for the package, whose return lands in onActivityResult. No or cancel clears the request.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ElraRia"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), yesListener, cancelListener);
    }

    /**
     * Codes 1 to 3 come from setAsSound. pendingPosition holds the track position at this
     * point. The pending values are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Kept apart from the permission request codes 1 to 3, which share this activity's result
     * callbacks.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The grant is decided by asking canWriteSettings again, not by resultCode. A granted request
     * goes back through setAsSound, which then checks the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setAsSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * False for a null or empty name or an unbound cache service. Otherwise the name is resolved
     * to a path by the cache service and checked on disk.
     */
    private boolean isCachedFilePresent(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with the player on a background thread,
     * and returns whether any record changed. onPostExecute redraws the rows only if something
     * changed and the task was not cancelled. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio119322 activity;


        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentList = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // and the isSameTrack results are acted on only together with currentList.
                    AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = list.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends a long
                    // pass early.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.matches(currentItem);
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The keep flag stays set only while the file is present.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started here only when the network state
                                // allows downloading and the track is a downloadable file, not a
                                // live stream.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentList || !isSameTrack)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's row mirrors the service: STREAMING or PLAYING
                            // while audio plays, and PAUSED while paused.
                            if (currentList && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run: a cached flag whose file
                    // is gone is cleared, and a DOWNLOADED record is flagged or reset by whether
                    // its file exists.
                    int cnt = list.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * seek bar, buttons, time flashing and title, then redraw the rows. Position changes move the
     * bar and label. Now-playing text replaces the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ElraRia.extra.STATE");
                intent.getIntExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf rejects
                // anything else.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateName);
                switch (status) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        // The title is blanked only when it is not already the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows pause and flashes the time at 0:00 while the track
                    // buffers.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerUi reads the new duration and restarts the one-second progress
                    // polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlinking();
                        break;
                        
                    // Paused keeps a steady time label at the paused position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.stop();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ElraRia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ElraRia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. Non-empty text is blanked while the
                // service is stopped and a real title is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState status = audioService.getState();
                        if (status == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ElraRia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ElraRia.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ElraRia.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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
     * Binds the audio service unless it is bound or a bind is pending, and binds the cache
     * service. It registers the three receivers with LocalBroadcastManager, so only in-app
     * broadcasts reach them. The player UI is drawn at once, and before the connection arrives
     * that means the idle state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindInProgress) {
            // Establish a connection with the service.
            bindInProgress = true;
            Intent intent = new Intent("com.ElraRia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.ElraRia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
            filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElraRia.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElraRia.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElraRia.Audio119322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElraRia.Audio119322.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlayerUi();

    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
     * Clearing seekBar stops progressUpdater at its next run.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio119322_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Detach our existing connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindInProgress = false;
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
        stopRefreshProgress();
    }

    /**
     * Returning to a stopped screen refreshes an expandable list: an EXPANDED status rebuilds it,
     * and a SAVED status reloads the saved file if it is older than one day (86400000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio119322_PlaylistManager.loadSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The paused-time blinker would otherwise keep ticking after the screen is gone.
        if (timeBlinker != null) timeBlinker.stop();
        // A fetch still running would call back into a destroyed activity, so it is cancelled and
        // the pending item is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Zeros the bar and the current time without touching the total time or the buttons.
     */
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
     * On connect it points the cache service at the shared cache file, merges this screen's own
     * file into it, and starts a new CacheSyncTask. A disconnect only clears the bound flag and
     * the loader reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio119322_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio119322.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Inflates the control bar and wires its buttons, sets up the list, and restores the saved
     * dialog, title and flags. It reads the autoplay request. If the manager is idle, it either
     * asks for the saved list (expandable tracks) or builds the playlist straight from resources.
     * If the manager is busy, it waits for the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtain a local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio119322_activity_title);
        
        // The control bar is inflated from a ViewStub. setInflatedId(View.NO_ID) keeps the id
        // from the inflated layout instead of overriding it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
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
        ImageButton ib;
        ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);

        boolean cancel = false;
        Intent intent;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog still open or a fetch still pending at save time means the screen was
            // recreated with work in progress, which sets the load age to 0 below.
            cancel = showingTrackInfo;
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) cancel = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before any service data arrives, so the bar does not flash
            // the no_track text.
            if (statusText != null) setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track is auto-started.
            // After recreation only a request not yet served comes back, from the saved state, so
            // a rotation does not start the track again.
            autoPlayTrack = (savedInstanceState != null) ? savedInstanceState.getInt("AutoPlayTrack", -1)
                    : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // The manager is idle, so this screen decides how to build the list.
        if (!Audio119322_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119322_track_types,
                    R.array.Audio119322_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long staleTime = 0;
                // staleTime is one day (86400000 ms), and it stays 0 when restoring an open dialog
                // or a pending fetch.
                if (!showingTrackInfo && !cancel) staleTime = 86400000L;
                loadPlaylistIfStale(staleTime);
            } else {
                // Tracks that cannot be expanded are built synchronously from the four resource
                // arrays and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio119322/playlist_74";
                expander = expander.fromResources(this,
                        R.array.Audio119322_track_files,
                        R.array.Audio119322_track_titles,
                        R.array.Audio119322_track_descriptions,
                        R.array.Audio119322_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, as after a rotation. The flags are recomputed only on a
            // fresh launch, because saved state has restored them otherwise. The spinner runs if
            // an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio119322_track_types,
                        R.array.Audio119322_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio119322_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies the theme's text colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    /**
     * The cache sync task currently running. It is set on cache connect and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
}
